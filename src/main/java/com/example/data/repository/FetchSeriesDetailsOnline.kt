/*
 * Fetches the details of one series by id for a device list via the series client, returning an
 * error instead when the list is not active.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.SeriesDetailsLoadResult

internal suspend fun DeviceRepository.fetchSeriesDetailsOnline(
    list: DeviceListModel,
    seriesId: String
): SeriesDetailsLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // Unlike the list fetches, this error carries only a message with the status label.
        return SeriesDetailsLoadResult.Error("Lista ${list.status.label}. Consulta não permitida.")
    }
    return xtreamSeriesClient.fetchSeriesDetails(list.dns, list.username, list.password, seriesId)
}
