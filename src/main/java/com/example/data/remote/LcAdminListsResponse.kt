package com.example.data.remote

import com.example.domain.model.ActivationStatus
import com.example.domain.model.DeviceListModel

/**
 * Outcome of the admin server's device-lists call.
 */
sealed class LcAdminListsResponse {

    data class Success(
        val lists: List<DeviceListModel>,
        val deviceStatus: ActivationStatus,
        val displayMessage: String,
    ) : LcAdminListsResponse()

    /**
     * deviceStatus is set when the server named the device's status in its refusal.
     */
    data class Error(
        val displayMessage: String,
        val httpCode: Int? = null,
        val deviceStatus: ActivationStatus? = null,
    ) : LcAdminListsResponse()
}
