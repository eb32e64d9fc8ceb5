package com.example.data.remote

sealed class PairingTokenResult {
    /**
     * expiresAt is the server's UTC timestamp text (yyyy-MM-ddTHH:mm:ss.SSSZ).
     */
    data class Success(
        val pairingUrl: String,
        val code: String,
        val expiresAt: String,
    ) : PairingTokenResult()

    /**
     * errorCode holds the server's error or a local code such as invalid_response.
     */
    data class Error(
        val httpCode: Int?,
        val errorCode: String,
        val networkError: Boolean = false,
    ) : PairingTokenResult()
}
