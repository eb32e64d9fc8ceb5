/*
 * Groups the status colors from Color.kt into one StatusThemeStyle per status, so a badge or chip
 * takes a single value for its fill, border and text. Each fill is its border's hue at low alpha,
 * letting the surface beneath show through.
 */
package com.example.ui.theme

object AppStatusStyles {
    /**
     * Border and text share one color here, unlike the other four statuses.
     */
    val active = StatusThemeStyle(
        backgroundColor = StatusActiveBg,
        borderColor = StatusActiveBorder,
        textColor = StatusActiveText
    )

    val waiting = StatusThemeStyle(
        backgroundColor = StatusWaitingBg,
        borderColor = StatusWaitingBorder,
        textColor = StatusWaitingText
    )

    val blocked = StatusThemeStyle(
        backgroundColor = StatusBlockedBg,
        borderColor = StatusBlockedBorder,
        textColor = StatusBlockedText
    )

    val expired = StatusThemeStyle(
        backgroundColor = StatusExpiredBg,
        borderColor = StatusExpiredBorder,
        textColor = StatusExpiredText
    )

    val error = StatusThemeStyle(
        backgroundColor = StatusErrorBg,
        borderColor = StatusErrorBorder,
        textColor = StatusErrorText
    )
}
