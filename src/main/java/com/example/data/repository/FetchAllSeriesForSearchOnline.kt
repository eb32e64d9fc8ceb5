/*
 * Fetches every series of a device list for online search, passing its dns and credentials to the
 * series client.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.SeriesLoadResult

internal suspend fun DeviceRepository.fetchAllSeriesForSearchOnline(
    list: DeviceListModel
): SeriesLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // Non-active lists get this error with a fixed message, whatever their status is.
        return SeriesLoadResult.Error("Lista inativa. Pesquisa não permitida.", "")
    }
    return xtreamSeriesClient.fetchAllSeries(list.dns, list.username, list.password)
}
