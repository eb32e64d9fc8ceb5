/*
 * Loads the series in one category of a device list through the series client, only for active
 * lists.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.SeriesLoadResult
import com.example.domain.model.XtreamCategory

internal suspend fun DeviceRepository.fetchSeriesForCategoryOnline(
    list: DeviceListModel,
    category: XtreamCategory
): SeriesLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // The error keeps the category id and puts the status label in the message, without
        // calling the client.
        return SeriesLoadResult.Error(
            displayMessage = "Lista ${list.status.label}. Consulta não permitida.",
            categoryId = category.categoryId
        )
    }
    return xtreamSeriesClient.fetchSeriesForCategory(
        list.dns, list.username, list.password, category.categoryId, category.categoryName
    )
}
