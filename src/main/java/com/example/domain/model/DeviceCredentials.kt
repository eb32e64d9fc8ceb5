/*
 * Device identity and key, with activation status and creation/last-check timestamps in epoch
 * milliseconds.
 */
package com.example.domain.model

data class DeviceCredentials(
    val deviceId: String,
    val key: String,
    val status: ActivationStatus = ActivationStatus.WAITING_ACTIVATION,
    val createdAt: Long = System.currentTimeMillis(),
    val lastCheckedAt: Long? = null
)
