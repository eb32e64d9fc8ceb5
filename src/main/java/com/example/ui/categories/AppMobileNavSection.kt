/*
 * Five sections a mobile navigation can select, from home to settings.
 */
package com.example.ui.categories

enum class AppMobileNavSection {
    HOME,
    LIVE,
    VOD,
    SERIES,
    SETTINGS
}
