/*
 * EPG programme entry with optional formatted and epoch times and a now-playing flag.
 */
package com.example.domain.model

data class EpgProgram(
    val id: String? = null,
    val title: String,
    val description: String? = null,
    val startTimeFormatted: String? = null,
    val endTimeFormatted: String? = null,
    val startTimestamp: Long? = null,
    val endTimestamp: Long? = null,
    val isNowPlaying: Boolean = false
) {
    /**
     * Both times give "start - end", start alone gives start, and anything else gives an empty
     * string.
     */
    fun getTimeRangeFormatted(): String {
        if (!startTimeFormatted.isNullOrBlank() && !endTimeFormatted.isNullOrBlank()) {
            return "$startTimeFormatted - $endTimeFormatted"
        }
        return if (!startTimeFormatted.isNullOrBlank()) startTimeFormatted else ""
    }
}
