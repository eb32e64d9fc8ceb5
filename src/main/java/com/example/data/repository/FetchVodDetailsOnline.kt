/*
 * Fetches the details of a single VOD item by id for an active device list via the VOD streams
 * client.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.VodDetailsLoadResult

internal suspend fun DeviceRepository.fetchVodDetailsOnline(
    list: DeviceListModel,
    vodId: String
): VodDetailsLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // The error holds just a message naming the list's status label.
        return VodDetailsLoadResult.Error("Lista ${list.status.label}. Consulta não permitida.")
    }
    return xtreamVodStreamsClient.fetchVodDetails(list.dns, list.username, list.password, vodId)
}
