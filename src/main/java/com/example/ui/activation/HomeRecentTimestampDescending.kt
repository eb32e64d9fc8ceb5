/*
 * Orders home recent items newest first by swapping the operands when comparing their recent
 * timestamps.
 */
package com.example.ui.activation

import kotlin.comparisons.compareValues

internal class HomeRecentTimestampDescending : Comparator<HomeRecentItem> {
    override fun compare(a: HomeRecentItem, b: HomeRecentItem): Int {
        return compareValues(b.recentTimestamp, a.recentTimestamp)
    }
}
