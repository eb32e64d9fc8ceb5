/*
 * Implements the SeriesProgressDao interface on top of a Room database, reading and writing
 * per-episode playback progress rows in the series_progress table. Every method runs against the
 * one RoomDatabase passed to the constructor: writes and deletes through performSuspending with a
 * writable transaction, reads through performSuspending in read-only mode, and one query through
 * createFlow so it re-emits when the table changes. Each read prepares a statement, binds its
 * arguments, resolves every column index by name, steps through the rows, and builds one
 * SeriesProgressEntity per row before closing the statement in a finally block. Saving goes
 * through a single insert adapter built once in init, whose INSERT OR REPLACE swaps out any
 * existing row that clashes on a unique or primary key.
 */
package com.example.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.local.entity.SeriesProgressEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Holds the database handle and a prebuilt insert adapter, both assigned once in init and never
 * reassigned, so every method shares the same database and the same insert SQL.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class SeriesProgressDao_Impl(
  __db: RoomDatabase,
) : SeriesProgressDao {
  /**
   * The database every method in this class uses; performSuspending and createFlow take it to
   * obtain a connection for each call.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every saveProgress call, so the insert SQL and its binding logic
   * live in one place.
   */
  private val __insertAdapterOfSeriesProgressEntity: EntityInsertAdapter<SeriesProgressEntity>
  init {
    this.__db = __db
    // The adapter pairs the SQL from createQuery with the bind method below; the fourteen columns
    // listed in the SQL must stay in the same order as the bind indices 1 to 14, or values would
    // land in the wrong columns.
    this.__insertAdapterOfSeriesProgressEntity = object : EntityInsertAdapter<SeriesProgressEntity>() {
      // OR REPLACE means a row that clashes with an existing row on a unique or primary key
      // replaces that row instead of making the insert fail, so saving the same progress twice
      // overwrites the first save rather than throwing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `series_progress` (`episodeId`,`seriesId`,`seasonNum`,`episodeNum`,`positionMs`,`durationMs`,`completed`,`updatedAt`,`progressKey`,`listId`,`contentType`,`contentId`,`contentTitle`,`contentImage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indices are 1-based and follow the column list in createQuery: episodeId is 1,
      // seriesId is 2, and so on up to contentImage at 14.
      protected override fun bind(statement: SQLiteStatement, entity: SeriesProgressEntity) {
        statement.bindText(1, entity.episodeId)
        statement.bindText(2, entity.seriesId)
        // The Int season and episode numbers are widened to Long because SQLite binds integers as
        // Long; the readers narrow them back with toInt().
        statement.bindLong(3, entity.seasonNum.toLong())
        statement.bindLong(4, entity.episodeNum.toLong())
        // positionMs and durationMs are already Long and bind as-is; getRecentInProgressForList
        // depends on both being greater than zero to treat a row as in progress.
        statement.bindLong(5, entity.positionMs)
        statement.bindLong(6, entity.durationMs)
        // SQLite has no boolean type, so completed is stored as 1 for true and 0 for false; the
        // readers treat any nonzero value as true, and getRecentInProgressForList filters on
        // completed = 0.
        val _tmp: Int = if (entity.completed) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.updatedAt)
        statement.bindText(9, entity.progressKey)
        // Nullable columns bind an explicit SQL NULL when the value is null, because bindText
        // accepts only a non-null String; a NULL listId is what the legacy queries match with
        // listId IS NULL.
        val _tmpListId: String? = entity.listId
        if (_tmpListId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpListId)
        }
        // contentType is matched as the literal text 'SERIES', or 'VOD' and 'SERIES', by the list
        // queries, so the stored string must match those spellings exactly for a row to be found.
        val _tmpContentType: String? = entity.contentType
        if (_tmpContentType == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpContentType)
        }
        // contentId is what the list-scoped queries compare against their seriesId argument, not
        // the seriesId column bound at index 2.
        val _tmpContentId: String? = entity.contentId
        if (_tmpContentId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpContentId)
        }
        val _tmpContentTitle: String? = entity.contentTitle
        if (_tmpContentTitle == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpContentTitle)
        }
        val _tmpContentImage: String? = entity.contentImage
        if (_tmpContentImage == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpContentImage)
        }
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction; saving returns nothing, and any
   * observer of getProgressFlowForSeries is notified because series_progress changed.
   */
  public override suspend fun saveProgress(progress: SeriesProgressEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSeriesProgressEntity.insert(_connection, progress)
  }

  /**
   * Returns every row whose seriesId column matches, across all lists including rows with a NULL
   * listId and any contentType, newest updatedAt first; an unmatched id gives an empty list, not
   * null.
   */
  public override suspend fun getProgressForSeries(seriesId: String): List<SeriesProgressEntity> {
    val _sql: String = "SELECT * FROM series_progress WHERE seriesId = ? ORDER BY updatedAt DESC"
    // The flags request a read-only connection with no transaction, since this query only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the series id to the single ? placeholder; index 1 is the first placeholder, as
        // SQLite counts from one.
        _stmt.bindText(_argIndex, seriesId)
        // Columns are looked up by name on the SELECT * result, so the physical column order in
        // the table does not matter; the lookup throws if a named column is absent, which stops
        // mapping before any row is read.
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeasonNum: Int = getColumnIndexOrThrow(_stmt, "seasonNum")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProgressKey: Int = getColumnIndexOrThrow(_stmt, "progressKey")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfContentImage: Int = getColumnIndexOrThrow(_stmt, "contentImage")
        // Starts empty so a query with no matches returns an empty list.
        val _result: MutableList<SeriesProgressEntity> = mutableListOf()
        // step advances to the next result row and returns false once the rows are exhausted,
        // ending the loop.
        while (_stmt.step()) {
          val _item: SeriesProgressEntity
          val _tmpEpisodeId: String
          // Columns mapped to non-null Kotlin types are read without an isNull check, so these
          // columns are expected to hold values in every row.
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeasonNum: Int
          // Narrows the stored Long back to the entity's Int, mirroring the widening done in bind.
          _tmpSeasonNum = _stmt.getLong(_columnIndexOfSeasonNum).toInt()
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCompleted: Boolean
          val _tmp: Int
          // Reads the 0 or 1 stored by bind; for example a stored 1 becomes true and a stored 0
          // becomes false.
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProgressKey: String
          _tmpProgressKey = _stmt.getText(_columnIndexOfProgressKey)
          // Nullable text columns check isNull first so a SQL NULL becomes a Kotlin null rather
          // than being read as text.
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpContentTitle: String?
          if (_stmt.isNull(_columnIndexOfContentTitle)) {
            _tmpContentTitle = null
          } else {
            _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          }
          val _tmpContentImage: String?
          if (_stmt.isNull(_columnIndexOfContentImage)) {
            _tmpContentImage = null
          } else {
            _tmpContentImage = _stmt.getText(_columnIndexOfContentImage)
          }
          // Arguments are positional and must follow the entity constructor's parameter order;
          // swapping two String columns here would compile but put values into the wrong fields.
          _item = SeriesProgressEntity(_tmpEpisodeId,_tmpSeriesId,_tmpSeasonNum,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpCompleted,_tmpUpdatedAt,_tmpProgressKey,_tmpListId,_tmpContentType,_tmpContentId,_tmpContentTitle,_tmpContentImage)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Finds rows for one list whose contentType is exactly 'SERIES' and whose contentId equals the
   * seriesId argument, newest first; rows with a NULL listId never match because listId = ? is not
   * true for NULL.
   */
  public override suspend fun getProgressForListSeries(listId: String, seriesId: String):
      List<SeriesProgressEntity> {
    val _sql: String =
        "SELECT * FROM series_progress WHERE listId = ? AND contentType = 'SERIES' AND contentId = ? ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The list id fills the first placeholder (listId) and the series id the second
        // (contentId); reversing these two binds would silently match the wrong rows.
        _stmt.bindText(_argIndex, listId)
        _argIndex = 2
        _stmt.bindText(_argIndex, seriesId)
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeasonNum: Int = getColumnIndexOrThrow(_stmt, "seasonNum")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProgressKey: Int = getColumnIndexOrThrow(_stmt, "progressKey")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfContentImage: Int = getColumnIndexOrThrow(_stmt, "contentImage")
        val _result: MutableList<SeriesProgressEntity> = mutableListOf()
        // Same row mapping as the other list queries: one entity per row, in the updatedAt DESC
        // order the SQL produced.
        while (_stmt.step()) {
          val _item: SeriesProgressEntity
          val _tmpEpisodeId: String
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeasonNum: Int
          _tmpSeasonNum = _stmt.getLong(_columnIndexOfSeasonNum).toInt()
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProgressKey: String
          _tmpProgressKey = _stmt.getText(_columnIndexOfProgressKey)
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpContentTitle: String?
          if (_stmt.isNull(_columnIndexOfContentTitle)) {
            _tmpContentTitle = null
          } else {
            _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          }
          val _tmpContentImage: String?
          if (_stmt.isNull(_columnIndexOfContentImage)) {
            _tmpContentImage = null
          } else {
            _tmpContentImage = _stmt.getText(_columnIndexOfContentImage)
          }
          _item = SeriesProgressEntity(_tmpEpisodeId,_tmpSeriesId,_tmpSeasonNum,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpCompleted,_tmpUpdatedAt,_tmpProgressKey,_tmpListId,_tmpContentType,_tmpContentId,_tmpContentTitle,_tmpContentImage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only rows that have no list attached, matched by seriesId and newest first; IS NULL is
   * needed because a comparison such as listId = NULL is never true in SQL.
   */
  public override suspend fun getLegacyProgressForSeries(seriesId: String):
      List<SeriesProgressEntity> {
    val _sql: String =
        "SELECT * FROM series_progress WHERE listId IS NULL AND seriesId = ? ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the single series id placeholder; there is no list argument because the listId
        // condition is fixed in the SQL.
        _stmt.bindText(_argIndex, seriesId)
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeasonNum: Int = getColumnIndexOrThrow(_stmt, "seasonNum")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProgressKey: Int = getColumnIndexOrThrow(_stmt, "progressKey")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfContentImage: Int = getColumnIndexOrThrow(_stmt, "contentImage")
        val _result: MutableList<SeriesProgressEntity> = mutableListOf()
        // Iterates every matching row; the result holds as many entities as there are rows with a
        // NULL listId for this series.
        while (_stmt.step()) {
          val _item: SeriesProgressEntity
          val _tmpEpisodeId: String
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeasonNum: Int
          _tmpSeasonNum = _stmt.getLong(_columnIndexOfSeasonNum).toInt()
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProgressKey: String
          _tmpProgressKey = _stmt.getText(_columnIndexOfProgressKey)
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpContentTitle: String?
          if (_stmt.isNull(_columnIndexOfContentTitle)) {
            _tmpContentTitle = null
          } else {
            _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          }
          val _tmpContentImage: String?
          if (_stmt.isNull(_columnIndexOfContentImage)) {
            _tmpContentImage = null
          } else {
            _tmpContentImage = _stmt.getText(_columnIndexOfContentImage)
          }
          _item = SeriesProgressEntity(_tmpEpisodeId,_tmpSeriesId,_tmpSeasonNum,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpCompleted,_tmpUpdatedAt,_tmpProgressKey,_tmpListId,_tmpContentType,_tmpContentId,_tmpContentTitle,_tmpContentImage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function: it returns a cold Flow that runs the same query as
   * getProgressForSeries and runs it again, emitting a new list, whenever series_progress is
   * reported as changed, such as after saveProgress or any of the clear methods.
   */
  public override fun getProgressFlowForSeries(seriesId: String): Flow<List<SeriesProgressEntity>> {
    val _sql: String = "SELECT * FROM series_progress WHERE seriesId = ? ORDER BY updatedAt DESC"
    // The false flag runs the query outside a transaction, and the table array names
    // series_progress as the only table whose changes trigger a fresh query.
    return createFlow(__db, false, arrayOf("series_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The series id is captured when the Flow is built, so each re-run uses the same argument.
        _stmt.bindText(_argIndex, seriesId)
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeasonNum: Int = getColumnIndexOrThrow(_stmt, "seasonNum")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProgressKey: Int = getColumnIndexOrThrow(_stmt, "progressKey")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfContentImage: Int = getColumnIndexOrThrow(_stmt, "contentImage")
        // Each emission builds a fresh list rather than reusing the previous one.
        val _result: MutableList<SeriesProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SeriesProgressEntity
          val _tmpEpisodeId: String
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeasonNum: Int
          _tmpSeasonNum = _stmt.getLong(_columnIndexOfSeasonNum).toInt()
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProgressKey: String
          _tmpProgressKey = _stmt.getText(_columnIndexOfProgressKey)
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpContentTitle: String?
          if (_stmt.isNull(_columnIndexOfContentTitle)) {
            _tmpContentTitle = null
          } else {
            _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          }
          val _tmpContentImage: String?
          if (_stmt.isNull(_columnIndexOfContentImage)) {
            _tmpContentImage = null
          } else {
            _tmpContentImage = _stmt.getText(_columnIndexOfContentImage)
          }
          _item = SeriesProgressEntity(_tmpEpisodeId,_tmpSeriesId,_tmpSeasonNum,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpCompleted,_tmpUpdatedAt,_tmpProgressKey,_tmpListId,_tmpContentType,_tmpContentId,_tmpContentTitle,_tmpContentImage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up the row with the given progressKey and returns it, or null when no row matches; LIMIT
   * 1 stops after the first match.
   */
  public override suspend fun getProgressByKey(progressKey: String): SeriesProgressEntity? {
    val _sql: String = "SELECT * FROM series_progress WHERE progressKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the key to the single placeholder; the match is exact text equality.
        _stmt.bindText(_argIndex, progressKey)
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeasonNum: Int = getColumnIndexOrThrow(_stmt, "seasonNum")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProgressKey: Int = getColumnIndexOrThrow(_stmt, "progressKey")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfContentImage: Int = getColumnIndexOrThrow(_stmt, "contentImage")
        // Declared without a value and assigned on exactly one of the two branches below, either
        // the mapped row or null.
        val _result: SeriesProgressEntity?
        if (_stmt.step()) {
          val _tmpEpisodeId: String
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeasonNum: Int
          _tmpSeasonNum = _stmt.getLong(_columnIndexOfSeasonNum).toInt()
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProgressKey: String
          _tmpProgressKey = _stmt.getText(_columnIndexOfProgressKey)
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpContentTitle: String?
          if (_stmt.isNull(_columnIndexOfContentTitle)) {
            _tmpContentTitle = null
          } else {
            _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          }
          val _tmpContentImage: String?
          if (_stmt.isNull(_columnIndexOfContentImage)) {
            _tmpContentImage = null
          } else {
            _tmpContentImage = _stmt.getText(_columnIndexOfContentImage)
          }
          // Builds the only entity this method can return from the single row just read.
          _result = SeriesProgressEntity(_tmpEpisodeId,_tmpSeriesId,_tmpSeasonNum,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpCompleted,_tmpUpdatedAt,_tmpProgressKey,_tmpListId,_tmpContentType,_tmpContentId,_tmpContentTitle,_tmpContentImage)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one row for the episode id or null; with no ORDER BY, if more than one row shares this
   * episodeId the one returned is whichever SQLite yields first, regardless of list or updatedAt.
   */
  public override suspend fun getProgressForEpisode(episodeId: String): SeriesProgressEntity? {
    val _sql: String = "SELECT * FROM series_progress WHERE episodeId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the episode id to the single placeholder; the match is on the episodeId column
        // only, with no list or contentType condition.
        _stmt.bindText(_argIndex, episodeId)
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeasonNum: Int = getColumnIndexOrThrow(_stmt, "seasonNum")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProgressKey: Int = getColumnIndexOrThrow(_stmt, "progressKey")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfContentImage: Int = getColumnIndexOrThrow(_stmt, "contentImage")
        val _result: SeriesProgressEntity?
        if (_stmt.step()) {
          val _tmpEpisodeId: String
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeasonNum: Int
          _tmpSeasonNum = _stmt.getLong(_columnIndexOfSeasonNum).toInt()
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProgressKey: String
          _tmpProgressKey = _stmt.getText(_columnIndexOfProgressKey)
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpContentTitle: String?
          if (_stmt.isNull(_columnIndexOfContentTitle)) {
            _tmpContentTitle = null
          } else {
            _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          }
          val _tmpContentImage: String?
          if (_stmt.isNull(_columnIndexOfContentImage)) {
            _tmpContentImage = null
          } else {
            _tmpContentImage = _stmt.getText(_columnIndexOfContentImage)
          }
          _result = SeriesProgressEntity(_tmpEpisodeId,_tmpSeriesId,_tmpSeasonNum,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpCompleted,_tmpUpdatedAt,_tmpProgressKey,_tmpListId,_tmpContentType,_tmpContentId,_tmpContentTitle,_tmpContentImage)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit rows for one list that are neither completed nor at their start:
   * completed must be 0, positionMs and durationMs must both be above 0, and contentType must be
   * 'VOD' or 'SERIES'; newest updatedAt first.
   */
  public override suspend fun getRecentInProgressForList(listId: String, limit: Int):
      List<SeriesProgressEntity> {
    val _sql: String =
        "SELECT * FROM series_progress WHERE listId = ? AND completed = 0 AND positionMs > 0 AND durationMs > 0 AND contentType IN ('VOD', 'SERIES') ORDER BY updatedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The list id fills the first placeholder and the limit the second, matching the order of
        // the ? marks in the SQL.
        _stmt.bindText(_argIndex, listId)
        _argIndex = 2
        // The Int limit is widened to Long for binding, like the other integer values.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfSeasonNum: Int = getColumnIndexOrThrow(_stmt, "seasonNum")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfProgressKey: Int = getColumnIndexOrThrow(_stmt, "progressKey")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfContentId: Int = getColumnIndexOrThrow(_stmt, "contentId")
        val _columnIndexOfContentTitle: Int = getColumnIndexOrThrow(_stmt, "contentTitle")
        val _columnIndexOfContentImage: Int = getColumnIndexOrThrow(_stmt, "contentImage")
        val _result: MutableList<SeriesProgressEntity> = mutableListOf()
        // Because LIMIT is applied in SQL after ORDER BY, the loop receives only the newest rows
        // up to the limit.
        while (_stmt.step()) {
          val _item: SeriesProgressEntity
          val _tmpEpisodeId: String
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpSeriesId: String
          _tmpSeriesId = _stmt.getText(_columnIndexOfSeriesId)
          val _tmpSeasonNum: Int
          _tmpSeasonNum = _stmt.getLong(_columnIndexOfSeasonNum).toInt()
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpProgressKey: String
          _tmpProgressKey = _stmt.getText(_columnIndexOfProgressKey)
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpContentType: String?
          if (_stmt.isNull(_columnIndexOfContentType)) {
            _tmpContentType = null
          } else {
            _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          }
          val _tmpContentId: String?
          if (_stmt.isNull(_columnIndexOfContentId)) {
            _tmpContentId = null
          } else {
            _tmpContentId = _stmt.getText(_columnIndexOfContentId)
          }
          val _tmpContentTitle: String?
          if (_stmt.isNull(_columnIndexOfContentTitle)) {
            _tmpContentTitle = null
          } else {
            _tmpContentTitle = _stmt.getText(_columnIndexOfContentTitle)
          }
          val _tmpContentImage: String?
          if (_stmt.isNull(_columnIndexOfContentImage)) {
            _tmpContentImage = null
          } else {
            _tmpContentImage = _stmt.getText(_columnIndexOfContentImage)
          }
          _item = SeriesProgressEntity(_tmpEpisodeId,_tmpSeriesId,_tmpSeasonNum,_tmpEpisodeNum,_tmpPositionMs,_tmpDurationMs,_tmpCompleted,_tmpUpdatedAt,_tmpProgressKey,_tmpListId,_tmpContentType,_tmpContentId,_tmpContentTitle,_tmpContentImage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row whose seriesId column matches, across all lists and rows with a NULL listId;
   * it runs in a writable transaction and matching no rows is not an error.
   */
  public override suspend fun clearProgressForSeries(seriesId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM series_progress WHERE seriesId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, seriesId)
      // A single step runs the DELETE; it yields no rows, so the return value is not used.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes exactly the rows getProgressForListSeries would return: the given list, contentType
   * 'SERIES', and contentId equal to the seriesId argument; rows in other lists and rows with a
   * NULL listId are left alone.
   */
  public override suspend fun clearSeriesProgressForList(listId: String, seriesId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM series_progress WHERE listId = ? AND contentType = 'SERIES' AND contentId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The list id goes to the first placeholder and the series id to the second, compared
      // against contentId, in the same order as the matching read query.
      _stmt.bindText(_argIndex, listId)
      _argIndex = 2
      _stmt.bindText(_argIndex, seriesId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only rows with no list attached for this series, the same set
   * getLegacyProgressForSeries reads; rows tied to any list stay in place.
   */
  public override suspend fun clearLegacySeriesProgress(seriesId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM series_progress WHERE listId IS NULL AND seriesId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, seriesId)
      // Runs the delete in one step; the finally below still closes the statement if the step
      // throws.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Room asks the companion for the type converters the DAO needs; the list is empty because every
   * column here is a plain String, number or Boolean mapped inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
