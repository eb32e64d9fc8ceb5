package com.example.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.example.data.local.dao.DeviceInfoDao
import com.example.data.local.dao.FavoriteDao
import com.example.data.local.dao.ParentalProtectionDao
import com.example.data.local.dao.SeriesProgressDao
import com.example.data.local.entity.DeviceInfoEntity
import com.example.data.local.entity.FavoriteEntity
import com.example.data.local.entity.ParentalProtectionEntity
import com.example.data.local.entity.SeriesProgressEntity

/**
 * The app's Room database. There is no annotation processor in the build: Room.databaseBuilder
 * loads the committed AppDatabase_Impl by name (same package, class name + "_Impl").
 */
@Database(
    entities = [
        DeviceInfoEntity::class,
        SeriesProgressEntity::class,
        FavoriteEntity::class,
        ParentalProtectionEntity::class
    ],
    version = 5,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun deviceInfoDao(): DeviceInfoDao
    abstract fun seriesProgressDao(): SeriesProgressDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun parentalProtectionDao(): ParentalProtectionDao

    companion object {
        private const val DATABASE_NAME = "lc_player.db"

        @Volatile
        private var instance: AppDatabase? = null

        /** One instance for the whole app, built on first use. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                ).build().also { instance = it }
            }
    }
}
