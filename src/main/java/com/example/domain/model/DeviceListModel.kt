/*
 * Admin-server list entries, plus a helper that turns raw expiration strings into display dates,
 * with "Ilimitado" for missing, unparseable or far-future values.
 */
package com.example.domain.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Example: "yyyy-MM-ddTHH:mm:ss" keeps only the date part and comes back as "dd/MM/yyyy" if it is
 * earlier than ten years from now.
 */
fun formatAppExpiration(rawDate: String?): String {
    if (rawDate.isNullOrBlank()) return "Ilimitado"
    return try {
        // Without a "T", the first ten characters, the length of "yyyy-MM-dd", are kept, so a
        // space-separated time is dropped.
        val datePart = if (rawDate.contains("T")) rawDate.substringBefore("T") else rawDate.take(10)
        val sdfInput = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdfInput.parse(datePart) ?: return "Ilimitado"
        
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.YEAR, 10) // Dates ten or more years ahead are shown as "Ilimitado"
        
        if (date.before(calendar.time)) {
            // Input parsing is fixed to Locale.US, while output follows the device locale.
            val sdfOutput = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            sdfOutput.format(date)
        } else {
            "Ilimitado"
        }
    } catch (e: Exception) {
        "Ilimitado"
    }
}

// Alias de formatAppExpiration
fun formatExpiresAt(rawDate: String?): String {
    return formatAppExpiration(rawDate)
}

/** One Xtream list of the device, as the admin server sends it. */
data class DeviceListModel(
    val id: String,
    val title: String,
    val sourceName: String,
    val status: ListStatus,
    val dns: String,
    val username: String,
    val password: String,
    val expiresAt: String? = null
) {
    /**
     * A custom getter, so it is recomputed against the current time on every access.
     */
    val formattedExpiration: String get() = formatAppExpiration(expiresAt)
}
