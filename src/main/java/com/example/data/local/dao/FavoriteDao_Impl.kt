/*
 * Implements FavoriteDao on a RoomDatabase by storing favorites as rows of the favorites table and
 * reading them back. Writes go through one reusable insert adapter that replaces any row sharing a
 * key. Reads prepare a statement, bind the list and content-type filters, map each result row into
 * a FavoriteEntity and close the statement in a finally block. Suspending methods run their query
 * once per call, while the flow methods watch the favorites table and run their query again
 * whenever it changes. The existence check and the deletion both match on id.
 */
package com.example.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.local.entity.FavoriteEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class FavoriteDao_Impl(
  __db: RoomDatabase,
) : FavoriteDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every addFavorite call, so its SQL and its bind positions
   * must stay in step.
   */
  private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFavoriteEntity = object : EntityInsertAdapter<FavoriteEntity>() {
      // INSERT OR REPLACE deletes any row that conflicts on a unique key before inserting. Adding
      // a favorite twice with the same id leaves one row holding the newer values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorites` (`id`,`listId`,`contentType`,`contentId`,`createdAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        // Placeholders are 1-based and follow the column order in createQuery, so id is 1 and
        // createdAt is 5.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.listId)
        statement.bindText(3, entity.contentType)
        statement.bindText(4, entity.contentId)
        statement.bindLong(5, entity.createdAt)
      }
    }
  }

  /**
   * Passes false for read-only and true for transaction, so the insert runs as a write inside a
   * transaction.
   */
  public override suspend fun addFavorite(favorite: FavoriteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteEntity.insert(_connection, favorite)
  }

  public override suspend fun getFavorites(listId: String, contentType: String): List<FavoriteEntity> {
    // Newest first: a favorite created at 2000 comes before one created at 1000.
    val _sql: String = "SELECT * FROM favorites WHERE listId = ? AND contentType = ? ORDER BY createdAt DESC"
    // Uses a read-only connection without a transaction and builds the whole list before returning
    // it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, listId)
        _argIndex = 2
        _stmt.bindText(_argIndex, contentType)
        // Each column index is looked up by name once, before stepping. The lookup throws if the
        // result lacks a column such as createdAt.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        // Each step moves to the next row. With no matches the loop never runs and an empty list
        // is returned.
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FavoriteEntity(_tmpId,_tmpListId,_tmpContentType,_tmpContentId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun getFavoritesFlow(listId: String, contentType: String): Flow<List<FavoriteEntity>> {
    val _sql: String = "SELECT * FROM favorites WHERE listId = ? AND contentType = ? ORDER BY createdAt DESC"
    // Unlike getFavorites, nothing runs until the flow is collected. It then emits the current
    // list and emits again after each change to the favorites table, such as from addFavorite or
    // removeFavoriteById.
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, listId)
        _argIndex = 2
        _stmt.bindText(_argIndex, contentType)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpListId: String
          _tmpListId = _stmt.getText(_columnIndexOfListId)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpContentId: String
          _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FavoriteEntity(_tmpId,_tmpListId,_tmpContentType,_tmpContentId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isFavorite(id: String): Boolean {
    // EXISTS returns a single row holding 1 or 0, and the LIMIT stops the inner scan at the first
    // match.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorites WHERE id = ? LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // The 0 or 1 integer becomes the Boolean, so 1 gives true.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // Reached only if the query returns no row, which is treated as not a favorite.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun isFavoriteFlow(id: String): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorites WHERE id = ? LIMIT 1)"
    // Emits again whenever the favorites table changes, so a favorite added or removed shows up
    // without a new call.
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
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
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun removeFavoriteById(id: String): Unit {
    // Deleting an id that has no row matches nothing and raises no error.
    val _sql: String = "DELETE FROM favorites WHERE id = ?"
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
     * No type converters are listed, since every column binds as plain text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
