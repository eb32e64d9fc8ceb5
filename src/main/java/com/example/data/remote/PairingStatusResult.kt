/*
 * Result of a device status check, either a known status or an error code with an optional HTTP
 * code.
 */
package com.example.data.remote

sealed class PairingStatusResult {
    data class Success(val status: PairingDeviceStatus) : PairingStatusResult()
    data class Error(
        val httpCode: Int?,
        val errorCode: String,
        val networkError: Boolean = false,
    ) : PairingStatusResult()
}
