package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.example.data.local.entity.DeviceInfoEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceInfoDao {
    /**
     * Returns null until the device's row has been created.
     */
    @Query("SELECT * FROM device_info WHERE id = :id LIMIT 1")
    suspend fun getDeviceInfo(id: Int = 0): DeviceInfoEntity?

    @Query("SELECT * FROM device_info WHERE id = :id LIMIT 1")
    fun observeDeviceInfo(id: Int = 0): Flow<DeviceInfoEntity?>

    /**
     * Saving a row with the same id replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDeviceInfo(entity: DeviceInfoEntity)

    @Query("UPDATE device_info SET status = :status, lastCheckedAt = :lastCheckedAt WHERE id = :id")
    suspend fun updateStatus(id: Int, status: String, lastCheckedAt: Long)
}
