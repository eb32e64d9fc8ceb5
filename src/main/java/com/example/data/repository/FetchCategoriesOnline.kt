/*
 * Fetches the categories of one type for a device list, refusing any list whose status is not
 * active.
 */
package com.example.data.repository

import com.example.domain.model.CategoryLoadResult
import com.example.domain.model.CategoryType
import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus

internal suspend fun DeviceRepository.fetchCategoriesOnline(
    list: DeviceListModel,
    type: CategoryType
): CategoryLoadResult {
    if (list.status != ListStatus.ACTIVE) {
        // The error carries the requested type and embeds the status label, so the message names
        // whichever status blocked the query.
        return CategoryLoadResult.Error(
            "Lista ${list.status.label}. Consulta de categorias não permitida.",
            type
        )
    }
    return xtreamCategoryClient.fetchCategories(list.dns, list.username, list.password, type)
}
