/*
 * Loads the live streams of one category for a device list from the live streams client, after
 * checking that the list is active.
 */
package com.example.data.repository

import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.LiveStreamsLoadResult
import com.example.domain.model.XtreamCategory

internal suspend fun DeviceRepository.fetchLiveStreamsForCategoryOnline(
    list: DeviceListModel,
    category: XtreamCategory
): LiveStreamsLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // The error keeps the category id, and its message names the list's status label.
        return LiveStreamsLoadResult.Error(
            displayMessage = "Lista ${list.status.label}. Consulta não permitida.",
            categoryId = category.categoryId
        )
    }
    // The category's id and name are both forwarded, along with the dns and credentials.
    return xtreamLiveStreamsClient.fetchLiveStreamsForCategory(
        list.dns, list.username, list.password, category.categoryId, category.categoryName
    )
}
