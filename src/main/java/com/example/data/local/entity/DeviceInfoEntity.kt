package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The device's own credentials; the app keeps a single row, id 0. status holds an
 * ActivationStatus name (read back with ActivationStatus.fromStorage).
 */
@Entity(tableName = "device_info")
data class DeviceInfoEntity(
    @PrimaryKey val id: Int = 0,
    val deviceId: String,
    val activationKey: String,
    val status: String,
    val createdAt: Long = System.currentTimeMillis(),
    val lastCheckedAt: Long? = null,
    val serverUrl: String? = null,
    val dnsHost: String? = null,
    val username: String? = null,
    val password: String? = null,
    val expirationDateMillis: Long? = null
)
