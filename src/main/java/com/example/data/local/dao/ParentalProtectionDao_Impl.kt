/*
 * Implements ParentalProtectionDao on a RoomDatabase and works on the parental_protection table.
 * Inserts go through one adapter built in init, which replaces any conflicting row. Reads and
 * deletes each prepare a statement on a connection, bind the id or listId, step through the
 * results and close the statement in finally. Every method suspends and runs once per call, and
 * none of them observes later changes to the table.
 */
package com.example.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.local.entity.ParentalProtectionEntity

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ParentalProtectionDao_Impl(
  __db: RoomDatabase,
) : ParentalProtectionDao {
  private val __db: RoomDatabase

  /**
   * Reused by each addProtection call, and its six placeholders are bound in the column order of
   * its INSERT.
   */
  private val __insertAdapterOfParentalProtectionEntity: EntityInsertAdapter<ParentalProtectionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfParentalProtectionEntity = object : EntityInsertAdapter<ParentalProtectionEntity>() {
      // INSERT OR REPLACE removes a row that conflicts on a unique key before inserting, so saving
      // the same id twice keeps a single row with the newer values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `parental_protection` (`id`,`listId`,`protectionType`,`contentType`,`targetId`,`createdAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ParentalProtectionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.listId)
        statement.bindText(3, entity.protectionType)
        statement.bindText(4, entity.contentType)
        statement.bindText(5, entity.targetId)
        // createdAt is the only integer column, and the other five bind as text.
        statement.bindLong(6, entity.createdAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction, with false for read-only and true for transaction.
   */
  public override suspend fun addProtection(entity: ParentalProtectionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfParentalProtectionEntity.insert(_connection, entity)
  }

  public override suspend fun getProtectionsForList(listId: String): List<ParentalProtectionEntity> {
    // There is no ORDER BY, so the order of rows is whatever SQLite returns and callers should not
    // rely on it.
    val _sql: String = "SELECT * FROM parental_protection WHERE listId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, listId)
        // Throws if the result has no column with this name.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfProtectionType: Int = getColumnIndexOrThrow(_stmt, "protectionType")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ParentalProtectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ParentalProtectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          val _tmpProtectionType: String
          _tmpProtectionType = _stmt.getText(_columnIndexOfProtectionType)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments follow the constructor order id, listId, protectionType, contentType,
          // targetId, createdAt.
          _item = ParentalProtectionEntity(_tmpId,_tmpListId,_tmpProtectionType,_tmpContentType,_tmpTargetId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isProtected(id: String): Boolean {
    // EXISTS yields one row holding 1 when any row has this id and 0 otherwise.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM parental_protection WHERE id = ? LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // A query that returns no row at all is read as not protected.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removeProtectionById(id: String): Unit {
    val _sql: String = "DELETE FROM parental_protection WHERE id = ?"
    // Removing an id that has no row deletes nothing and raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are listed, since every column binds as text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
