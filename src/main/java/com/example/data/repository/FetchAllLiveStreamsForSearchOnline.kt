/*
 * Fetches all live streams of a device list for online search, but only while the list is active.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.LiveStreamsLoadResult

internal suspend fun DeviceRepository.fetchAllLiveStreamsForSearchOnline(
    list: DeviceListModel
): LiveStreamsLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // Any other status returns an error here, so the client is never contacted.
        return LiveStreamsLoadResult.Error("Lista inativa. Pesquisa não permitida.", "")
    }
    return xtreamLiveStreamsClient.fetchAllLiveStreams(list.dns, list.username, list.password)
}
