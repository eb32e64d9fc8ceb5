/*
 * Implements DeviceInfoDao with Room's connection API and explicit SQL statements. The constructor
 * keeps the database and builds one insert adapter, which insertDeviceInfo reuses for every save.
 * getDeviceInfo and observeDeviceInfo prepare the same SELECT, bind the id and pass the statement
 * to _readDeviceInfo, so both map rows the same way; the flow variant re-runs that block whenever
 * device_info changes. updateStatus prepares its own UPDATE. Each method closes its prepared
 * statement in a finally block, so a failed bind or step still releases it.
 */
package com.example.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.local.entity.DeviceInfoEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * device_info table access. Reads run read-only outside a transaction. The insert and the status
 * update run as writes inside a transaction.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class DeviceInfoDao_Impl(
  __db: RoomDatabase,
) : DeviceInfoDao {
  /**
   * Database that every method runs its block against through performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by all inserts; it holds the INSERT text and the mapping from
   * entity fields to bind positions.
   */
  private val __insertAdapterOfDeviceInfoEntity: EntityInsertAdapter<DeviceInfoEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDeviceInfoEntity = object : EntityInsertAdapter<DeviceInfoEntity>() {
      // With OR REPLACE, saving a row whose id is already stored deletes the old row first.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `device_info` (`id`,`deviceId`,`activationKey`,`status`,`createdAt`,`lastCheckedAt`,`serverUrl`,`dnsHost`,`username`,`password`,`expirationDateMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions are 1-based and must follow the column order in the INSERT above.
      protected override fun bind(statement: SQLiteStatement, entity: DeviceInfoEntity) {
        // The Int id binds as a SQLite integer (Long); _readDeviceInfo narrows it back with toInt.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.deviceId)
        statement.bindText(3, entity.activationKey)
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.createdAt)
        // Nullable columns bind SQL NULL explicitly because bindLong and bindText take non-null
        // values; a null lastCheckedAt is read back as null by _readDeviceInfo.
        val _tmpLastCheckedAt: Long? = entity.lastCheckedAt
        if (_tmpLastCheckedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpLastCheckedAt)
        }
        val _tmpServerUrl: String? = entity.serverUrl
        if (_tmpServerUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpServerUrl)
        }
        val _tmpDnsHost: String? = entity.dnsHost
        if (_tmpDnsHost == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDnsHost)
        }
        val _tmpUsername: String? = entity.username
        if (_tmpUsername == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUsername)
        }
        val _tmpPassword: String? = entity.password
        if (_tmpPassword == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPassword)
        }
        val _tmpExpirationDateMillis: Long? = entity.expirationDateMillis
        if (_tmpExpirationDateMillis == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpExpirationDateMillis)
        }
      }
    }
  }

  /**
   * The false/true flags make this a writing call inside a transaction, matching the class
   * comment; the adapter binds the entity and runs the INSERT OR REPLACE on that connection.
   */
  public override suspend fun insertDeviceInfo(entity: DeviceInfoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceInfoEntity.insert(_connection, entity)
  }

  /**
   * Returns null when no row has this id.
   */
  public override suspend fun getDeviceInfo(id: Int): DeviceInfoEntity? {
    // Same SQL as observeDeviceInfo; callers going through the interface get id 0 by default, the
    // single device row.
    val _sql: String = "SELECT * FROM device_info WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Index 1 is the only ? in the WHERE clause.
        _stmt.bindLong(_argIndex, id.toLong())
        _readDeviceInfo(_stmt)
      } finally {
        // Closing in finally releases the statement even when getColumnIndexOrThrow throws on a
        // missing column.
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs the query and emits again whenever the device_info table is written.
   */
  public override fun observeDeviceInfo(id: Int): Flow<DeviceInfoEntity?> {
    val _sql: String = "SELECT * FROM device_info WHERE id = ? LIMIT 1"
    // Only device_info is named as the observed table, so writes from insertDeviceInfo or
    // updateStatus trigger a new emission while writes to other tables do not; the false flag
    // keeps each query run outside a transaction.
    return createFlow(__db, false, arrayOf("device_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _readDeviceInfo(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updating an id that is not stored changes nothing and does not throw.
   */
  public override suspend fun updateStatus(id: Int, status: String, lastCheckedAt: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE device_info SET status = ?, lastCheckedAt = ? WHERE id = ?"
    // Prepared on the block's connection, so the update runs inside the transaction opened by
    // performSuspending.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Bind order follows the ? order in the SQL: status 1, lastCheckedAt 2, id 3; swapping them
      // would write values into the wrong column or match the wrong row.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, lastCheckedAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id.toLong())
      // A single step executes the UPDATE; no changed-row count is read, so the caller cannot tell
      // whether any row matched.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  // Reads the first row of a SELECT * on device_info, or null when there is none.
  private fun _readDeviceInfo(_stmt: SQLiteStatement): DeviceInfoEntity? {
    // Column positions are looked up by name rather than assumed from SELECT * order; a missing
    // column throws here before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
    val _columnIndexOfActivationKey: Int = getColumnIndexOrThrow(_stmt, "activationKey")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfLastCheckedAt: Int = getColumnIndexOrThrow(_stmt, "lastCheckedAt")
    val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
    val _columnIndexOfDnsHost: Int = getColumnIndexOrThrow(_stmt, "dnsHost")
    val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
    val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
    val _columnIndexOfExpirationDateMillis: Int = getColumnIndexOrThrow(_stmt, "expirationDateMillis")
    val _result: DeviceInfoEntity?
    if (_stmt.step()) {
      val _tmpId: Int
      // The column is read as Long and narrowed with toInt to fit the entity's Int id.
      _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
      val _tmpDeviceId: String
      _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
      val _tmpActivationKey: String
      _tmpActivationKey = _stmt.getText(_columnIndexOfActivationKey)
      val _tmpStatus: String
      _tmpStatus = _stmt.getText(_columnIndexOfStatus)
      val _tmpCreatedAt: Long
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpLastCheckedAt: Long?
      if (_stmt.isNull(_columnIndexOfLastCheckedAt)) {
        _tmpLastCheckedAt = null
      } else {
        _tmpLastCheckedAt = _stmt.getLong(_columnIndexOfLastCheckedAt)
      }
      val _tmpServerUrl: String?
      if (_stmt.isNull(_columnIndexOfServerUrl)) {
        _tmpServerUrl = null
      } else {
        _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
      }
      val _tmpDnsHost: String?
      if (_stmt.isNull(_columnIndexOfDnsHost)) {
        _tmpDnsHost = null
      } else {
        _tmpDnsHost = _stmt.getText(_columnIndexOfDnsHost)
      }
      val _tmpUsername: String?
      if (_stmt.isNull(_columnIndexOfUsername)) {
        _tmpUsername = null
      } else {
        _tmpUsername = _stmt.getText(_columnIndexOfUsername)
      }
      val _tmpPassword: String?
      if (_stmt.isNull(_columnIndexOfPassword)) {
        _tmpPassword = null
      } else {
        _tmpPassword = _stmt.getText(_columnIndexOfPassword)
      }
      val _tmpExpirationDateMillis: Long?
      if (_stmt.isNull(_columnIndexOfExpirationDateMillis)) {
        _tmpExpirationDateMillis = null
      } else {
        _tmpExpirationDateMillis = _stmt.getLong(_columnIndexOfExpirationDateMillis)
      }
      // Arguments are positional and must follow the DeviceInfoEntity constructor order: id,
      // deviceId, activationKey, status, createdAt, then the six nullable fields.
      _result = DeviceInfoEntity(_tmpId,_tmpDeviceId,_tmpActivationKey,_tmpStatus,_tmpCreatedAt,_tmpLastCheckedAt,_tmpServerUrl,_tmpDnsHost,_tmpUsername,_tmpPassword,_tmpExpirationDateMillis)
    } else {
      _result = null
    }
    return _result
  }

  public companion object {
    /**
     * Empty because every column maps directly to Int, Long or String without a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
