/*
 * Loads the VOD streams of one category of a device list through the VOD streams client, once the
 * list is known to be active.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.VodStreamsLoadResult
import com.example.domain.model.XtreamCategory

internal suspend fun DeviceRepository.fetchVodStreamsForCategoryOnline(
    list: DeviceListModel,
    category: XtreamCategory
): VodStreamsLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // A non-active list returns an error tied to the category id, whose message includes the
        // status label.
        return VodStreamsLoadResult.Error(
            displayMessage = "Lista ${list.status.label}. Consulta não permitida.",
            categoryId = category.categoryId
        )
    }
    // The category name travels with its id to the client.
    return xtreamVodStreamsClient.fetchVodStreamsForCategory(
        list.dns,
        list.username,
        list.password,
        category.categoryId,
        category.categoryName
    )
}
