/*
 * Ties the local SQLite schema to Room at version 5, with four tables: device_info,
 * series_progress, favorites and parental_protection. createOpenDelegate returns a
 * RoomOpenDelegate that Room calls to create, drop, migrate and validate the tables.
 * createInvalidationTracker and clearAllTables both rely on the same four table names, so a table
 * rename must be made in the SQL, in the validation block and in both of those lists. Each of the
 * four DAOs is built lazily around this database, and getRequiredTypeConverterClasses lists the
 * converters each DAO needs.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.example.data.local.dao.DeviceInfoDao
import com.example.data.local.dao.DeviceInfoDao_Impl
import com.example.data.local.dao.FavoriteDao
import com.example.data.local.dao.FavoriteDao_Impl
import com.example.data.local.dao.ParentalProtectionDao
import com.example.data.local.dao.ParentalProtectionDao_Impl
import com.example.data.local.dao.SeriesProgressDao
import com.example.data.local.dao.SeriesProgressDao_Impl

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so each DAO is built once, on first access, and is then
   * shared. Passing this lets the DAO run its queries through this database's connections.
   */
  private val _deviceInfoDao: Lazy<DeviceInfoDao> = lazy {
    DeviceInfoDao_Impl(this)
  }

  private val _seriesProgressDao: Lazy<SeriesProgressDao> = lazy {
    SeriesProgressDao_Impl(this)
  }

  private val _favoriteDao: Lazy<FavoriteDao> = lazy {
    FavoriteDao_Impl(this)
  }

  /**
   * Same lazy pattern as the other three DAOs, and handed out by parentalProtectionDao().
   */
  private val _parentalProtectionDao: Lazy<ParentalProtectionDao> = lazy {
    ParentalProtectionDao_Impl(this)
  }

  /**
   * Room calls this when the database is opened. The object returned decides how tables are
   * created, dropped and checked against the schema this class expects.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 5 is the schema version. The first hash string must equal the identity_hash value
    // written into room_master_table in createAllTables, or Room sees the stored schema as
    // different.
    val _openDelegate = object : RoomOpenDelegate(5,
        "ab55dbfad4753af3d105330c27d1efbd", "ebe0b01679f38ad70838e9e50e6b0c1f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS makes a repeated call harmless. id is a plain INTEGER primary key, and the
        // columns from lastCheckedAt onward have no NOT NULL, so they accept null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `device_info` (`id` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `activationKey` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastCheckedAt` INTEGER, `serverUrl` TEXT, `dnsHost` TEXT, `username` TEXT, `password` TEXT, `expirationDateMillis` INTEGER, PRIMARY KEY(`id`))")
        // The primary key is progressKey, not episodeId. Two rows with the same episodeId but
        // different progressKey values (for example "a" and "b") are both kept.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series_progress` (`episodeId` TEXT NOT NULL, `seriesId` TEXT NOT NULL, `seasonNum` INTEGER NOT NULL, `episodeNum` INTEGER NOT NULL, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `progressKey` TEXT NOT NULL, `listId` TEXT, `contentType` TEXT, `contentId` TEXT, `contentTitle` TEXT, `contentImage` TEXT, PRIMARY KEY(`progressKey`))")
        // The id is TEXT and there is no unique constraint on listId plus contentId, so the same
        // content can be stored twice under different ids.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`id` TEXT NOT NULL, `listId` TEXT NOT NULL, `contentType` TEXT NOT NULL, `contentId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parental_protection` (`id` TEXT NOT NULL, `listId` TEXT NOT NULL, `protectionType` TEXT NOT NULL, `contentType` TEXT NOT NULL, `targetId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room reads this table on later opens to compare the stored identity hash with the one in
        // the delegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites the row with the same id, so the table keeps a single hash
        // row instead of adding one on each create.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ab55dbfad4753af3d105330c27d1efbd')")
      }

      // room_master_table is left in place. When this is used for a destructive reset,
      // createAllTables recreates the four tables and rewrites the hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `device_info`")
        connection.execSQL("DROP TABLE IF EXISTS `series_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `parental_protection`")
      }

      // No rows are seeded on creation, so all four tables start empty.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // This must run on every open. Without it, observers registered through the invalidation
      // tracker would not hear about writes.
      public override fun onOpen(connection: SQLiteConnection): Unit {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration SQL. Per createInvalidationTracker's empty shadow-table map,
      // none of these tables uses full-text search.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected TableInfo for each table and compares it with the live schema. The
      // first table that differs returns false, with an Expected/Found message naming the table
      // and its entity class.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsDeviceInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the name, the SQL type, notNull, the primary-key position (1 means the
        // first key column, 0 means not a key), the default value and where the column was
        // declared.
        _columnsDeviceInfo.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsDeviceInfo.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, 1))
        _columnsDeviceInfo.put("activationKey", TableInfo.Column("activationKey", "TEXT", true, 0,
            null, 1))
        _columnsDeviceInfo.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsDeviceInfo.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        _columnsDeviceInfo.put("lastCheckedAt", TableInfo.Column("lastCheckedAt", "INTEGER", false,
            0, null, 1))
        _columnsDeviceInfo.put("serverUrl", TableInfo.Column("serverUrl", "TEXT", false, 0, null, 1))
        _columnsDeviceInfo.put("dnsHost", TableInfo.Column("dnsHost", "TEXT", false, 0, null, 1))
        _columnsDeviceInfo.put("username", TableInfo.Column("username", "TEXT", false, 0, null, 1))
        _columnsDeviceInfo.put("password", TableInfo.Column("password", "TEXT", false, 0, null, 1))
        _columnsDeviceInfo.put("expirationDateMillis", TableInfo.Column("expirationDateMillis",
            "INTEGER", false, 0, null, 1))
        // No foreign keys or indices are expected for any table, so adding an index in SQL alone
        // would make validation fail.
        val _foreignKeysDeviceInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDeviceInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDeviceInfo: TableInfo = TableInfo("device_info", _columnsDeviceInfo,
            _foreignKeysDeviceInfo, _indicesDeviceInfo)
        // read() gets the live schema from the connection, so a table missing from the file comes
        // back without the expected columns and fails the equality check.
        val _existingDeviceInfo: TableInfo = read(connection, "device_info")
        if (!_infoDeviceInfo.equals(_existingDeviceInfo)) {
          return RoomOpenDelegate.ValidationResult(false,
              "device_info(com.example.data.local.entity.DeviceInfoEntity).\n Expected:\n" +
              _infoDeviceInfo + "\n Found:\n" + _existingDeviceInfo)
        }
        val _columnsSeriesProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeriesProgress.put("episodeId", TableInfo.Column("episodeId", "TEXT", true, 0, null,
            1))
        _columnsSeriesProgress.put("seriesId", TableInfo.Column("seriesId", "TEXT", true, 0, null,
            1))
        _columnsSeriesProgress.put("seasonNum", TableInfo.Column("seasonNum", "INTEGER", true, 0,
            null, 1))
        _columnsSeriesProgress.put("episodeNum", TableInfo.Column("episodeNum", "INTEGER", true, 0,
            null, 1))
        _columnsSeriesProgress.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0,
            null, 1))
        _columnsSeriesProgress.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, 1))
        _columnsSeriesProgress.put("completed", TableInfo.Column("completed", "INTEGER", true, 0,
            null, 1))
        _columnsSeriesProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        // Primary-key position 1 here matches PRIMARY KEY(progressKey) in the create SQL, and
        // every other column in this table has 0.
        _columnsSeriesProgress.put("progressKey", TableInfo.Column("progressKey", "TEXT", true, 1,
            null, 1))
        _columnsSeriesProgress.put("listId", TableInfo.Column("listId", "TEXT", false, 0, null, 1))
        _columnsSeriesProgress.put("contentType", TableInfo.Column("contentType", "TEXT", false, 0,
            null, 1))
        _columnsSeriesProgress.put("contentId", TableInfo.Column("contentId", "TEXT", false, 0,
            null, 1))
        _columnsSeriesProgress.put("contentTitle", TableInfo.Column("contentTitle", "TEXT", false,
            0, null, 1))
        _columnsSeriesProgress.put("contentImage", TableInfo.Column("contentImage", "TEXT", false,
            0, null, 1))
        val _foreignKeysSeriesProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeriesProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeriesProgress: TableInfo = TableInfo("series_progress", _columnsSeriesProgress,
            _foreignKeysSeriesProgress, _indicesSeriesProgress)
        val _existingSeriesProgress: TableInfo = read(connection, "series_progress")
        if (!_infoSeriesProgress.equals(_existingSeriesProgress)) {
          return RoomOpenDelegate.ValidationResult(false,
              "series_progress(com.example.data.local.entity.SeriesProgressEntity).\n Expected:\n" +
              _infoSeriesProgress + "\n Found:\n" + _existingSeriesProgress)
        }
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorites.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsFavorites.put("listId", TableInfo.Column("listId", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null,
            1))
        _columnsFavorites.put("contentId", TableInfo.Column("contentId", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites,
            _foreignKeysFavorites, _indicesFavorites)
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return RoomOpenDelegate.ValidationResult(false,
              "favorites(com.example.data.local.entity.FavoriteEntity).\n Expected:\n" +
              _infoFavorites + "\n Found:\n" + _existingFavorites)
        }
        val _columnsParentalProtection: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsParentalProtection.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsParentalProtection.put("listId", TableInfo.Column("listId", "TEXT", true, 0, null,
            1))
        _columnsParentalProtection.put("protectionType", TableInfo.Column("protectionType", "TEXT",
            true, 0, null, 1))
        _columnsParentalProtection.put("contentType", TableInfo.Column("contentType", "TEXT", true,
            0, null, 1))
        _columnsParentalProtection.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0,
            null, 1))
        _columnsParentalProtection.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, 1))
        val _foreignKeysParentalProtection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParentalProtection: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoParentalProtection: TableInfo = TableInfo("parental_protection",
            _columnsParentalProtection, _foreignKeysParentalProtection, _indicesParentalProtection)
        val _existingParentalProtection: TableInfo = read(connection, "parental_protection")
        if (!_infoParentalProtection.equals(_existingParentalProtection)) {
          return RoomOpenDelegate.ValidationResult(false,
              "parental_protection(com.example.data.local.entity.ParentalProtectionEntity).\n Expected:\n" +
              _infoParentalProtection + "\n Found:\n" + _existingParentalProtection)
        }
        // Reached only when all four tables matched. The null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps are empty because there are no FTS tables and no views. The
   * names listed are the tables observers can watch, and they must match the created table names.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_info", "series_progress",
        "favorites", "parental_protection")
  }

  /**
   * The false argument says there are no foreign keys to handle while clearing, which fits the
   * empty foreign-key sets in onValidateSchema. The schema is kept and only the rows are removed.
   */
  public override fun clearAllTables() {
    super.performClear(false, "device_info", "series_progress", "favorites", "parental_protection")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * that those converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DeviceInfoDao::class, DeviceInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SeriesProgressDao::class, SeriesProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ParentalProtectionDao::class, ParentalProtectionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no AutoMigrationSpec instances are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations, so any upgrade to version 5 has to come from Migration
   * objects provided outside this class.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily built instance, so repeated calls hand back the same
   * DAO object.
   */
  public override fun deviceInfoDao(): DeviceInfoDao = _deviceInfoDao.value

  public override fun seriesProgressDao(): SeriesProgressDao = _seriesProgressDao.value

  public override fun favoriteDao(): FavoriteDao = _favoriteDao.value

  public override fun parentalProtectionDao(): ParentalProtectionDao = _parentalProtectionDao.value
}
