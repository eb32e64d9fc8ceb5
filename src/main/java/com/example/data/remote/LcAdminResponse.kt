package com.example.data.remote

import com.example.domain.model.ActivationStatus

/**
 * Parsed, UI-friendly outcome of an admin call.
 */
sealed class LcAdminResponse {

    /**
     * A usable response, carrying the raw status string, its mapped
     * [ActivationStatus] and the raw response body.
     */
    data class Success(
        val httpCode: Int,
        val statusString: String,
        val activationStatus: ActivationStatus,
        val displayMessage: String,
        val responseBody: String,
    ) : LcAdminResponse()

    /**
     * The call could not produce a usable response.
     */
    data class Error(
        val httpCode: Int?,
        val displayMessage: String,
        val responseBody: String? = null,
        val isNetworkOrTimeout: Boolean = false,
        val technicalException: Throwable? = null,
    ) : LcAdminResponse()
}
