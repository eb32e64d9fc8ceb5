package com.example.util

import android.content.Context
import com.example.data.local.AppSettingsManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppTimeFormatter {

    /**
     * Formatea un timestamp en milisegundos a una hora local según el estándar elegido
     */
    fun formatTime(timestampMs: Long, is12Hour: Boolean): String {
        val pattern = if (is12Hour) "" else ""
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        return sdf.format(Date(timestampMs))
    }

    /**
     * Obtiene la hora actual formateada
     */
    fun formatCurrentTime(context: Context): String {
        val is12Hour = AppSettingsManager.getTimeFormat(context) == ""
        return formatTime(System.currentTimeMillis(), is12Hour)
    }

    /**
     * Convierte un string de hora a la hora formateada según el estándar elegido
     */
    fun formatDisplayTime(timeStr: String?, is12Hour: Boolean): String {
        if (timeStr.isNullOrBlank()) return ""
        val cleanTime = timeStr.trim()
        if (!is12Hour) {
            return if (cleanTime.length >= 5) cleanTime.substring(0, 5) else cleanTime
        } else {
            // Intentar convertir a formato 12 horas
            return try {
                val timeOnly = cleanTime.substring(0, minOf(cleanTime.length, 8))
                val inSdf = if (timeOnly.length > 5) SimpleDateFormat("", Locale.US) else SimpleDateFormat("", Locale.US)
                val parsedTime = inSdf.parse(timeOnly)
                if (parsedTime != null) {
                    val outSdf = SimpleDateFormat("", Locale.US)
                    outSdf.format(parsedTime)
                } else {
                    cleanTime
                }
            } catch (e: Exception) {
                cleanTime
            }
        }
    }
    
    /**
     * Formatea un rango de hora de EPG (start-end) según el estándar
     */
    fun formatEpgTimeRange(startTimeStr: String?, endTimeStr: String?, is12Hour: Boolean): String {
        val startFormatted = formatDisplayTime(startTimeStr, is12Hour)
        val endFormatted = formatDisplayTime(endTimeStr, is12Hour)
        return if (startFormatted.isNotBlank() && endFormatted.isNotBlank()) {
            "$startFormatted - $endFormatted"
        } else if (startFormatted.isNotBlank()) {
            startFormatted
        } else {
            ""
        }
    }
}
