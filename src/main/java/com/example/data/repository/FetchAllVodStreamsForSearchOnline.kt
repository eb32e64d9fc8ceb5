/*
 * Fetches every VOD stream of a device list for online search through the VOD streams client, once
 * the list is confirmed active.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.VodStreamsLoadResult

internal suspend fun DeviceRepository.fetchAllVodStreamsForSearchOnline(
    list: DeviceListModel
): VodStreamsLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // The message is fixed and does not name the status, unlike the per-category fetches.
        return VodStreamsLoadResult.Error("Lista inativa. Pesquisa não permitida.", "")
    }
    return xtreamVodStreamsClient.fetchAllVodStreams(list.dns, list.username, list.password)
}
