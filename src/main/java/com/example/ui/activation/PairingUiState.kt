/*
 * Immutable snapshot of a device pairing screen: loading and polling flags, pairing link and code,
 * expiry timing, remote device status and an error code.
 */
package com.example.ui.activation

import com.example.data.remote.PairingDeviceStatus

data class PairingUiState(
    val isLoading: Boolean = false,
    val pairingUrl: String? = null,
    val confirmationCode: String? = null,
    val expiresAtMillis: Long? = null,
    val remainingSeconds: Long = 0L,
    val isExpired: Boolean = false,
    val deviceStatus: PairingDeviceStatus? = null,
    val errorCode: String? = null,
    val isPolling: Boolean = false
) {
    /**
     * True only when not expired, link and code are non-blank, and at least one second remains.
     */
    val hasValidToken: Boolean get() =
        !isExpired && !pairingUrl.isNullOrBlank() && !confirmationCode.isNullOrBlank() && remainingSeconds > 0
}
