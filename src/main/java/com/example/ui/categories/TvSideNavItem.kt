/*
 * Six TV side navigation entries: the five mobile sections plus REFRESH.
 */
package com.example.ui.categories

enum class TvSideNavItem {
    HOME,
    LIVE,
    VOD,
    SERIES,
    REFRESH,
    SETTINGS
}
