/*
 * Persists player preferences as strings and booleans in one private SharedPreferences file, and
 * each getter falls back to a fixed default when its key is absent. Setters write with apply(), so
 * a later read in the same process sees the new value from memory while the disk write finishes in
 * the background. Two settings also act on the running app: setLanguage stores the code and then
 * calls applyLanguage to switch locales, and applyOrientation requests a given orientation value
 * from an Activity. Callers pass a Context on every call, and the object keeps no state of its
 * own.
 */
package com.example.data.local

import android.content.Context
import android.content.SharedPreferences

object AppSettingsManager {
    /**
     * All keys below live in this single file, so renaming the file or a key leaves earlier saved
     * values unreachable and the getters return their defaults.
     */
    private const val PREFS_NAME = "lc_player_settings"
    private const val KEY_ORIENTATION = "pref_orientation"
    private const val KEY_TIME_FORMAT = "pref_time_format"
    private const val KEY_LANGUAGE = "pref_language"
    private const val KEY_PLAYER_ENGINE = "pref_player_engine"
    private const val KEY_LIVE_STREAM_FORMAT = "pref_live_stream_format"
    private const val KEY_PARENTAL_PIN = "pref_parental_pin"
    private const val KEY_PARENTAL_ENABLED = "pref_parental_enabled"
    private const val KEY_AUTO_NEXT_EPISODE = "pref_auto_next_episode"
    private const val KEY_ADMIN_BASE_URL = "pref_admin_base_url"
    private const val DEFAULT_ADMIN_BASE_URL = "https://pairing-panel.example"

    /**
     * Looks the preferences up on every call instead of caching them, and MODE_PRIVATE limits the
     * file to this app.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getOrientation(context: Context): String {
        // The elvis only covers the nullable return type of getString, and the stored value is not
        // validated, so any string a setter wrote comes back unchanged.
        return getPrefs(context).getString(KEY_ORIENTATION, "AUTO") ?: "AUTO"
    }

    fun setOrientation(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_ORIENTATION, value).apply()
    }

    /**
     * Aplica a preferência de orientação imediatamente na janela da Activity.
     * - PORTRAIT  → força retrato e prende o dispositivo nele
     * - LANDSCAPE → força paisagem e prende o dispositivo nela
     * - AUTO      → libera o sensor para que o Android decida
     */
    fun applyOrientation(activity: android.app.Activity, orientationValue: String) {
        // Only the exact uppercase strings match, so "AUTO", a lowercase variant or any unknown
        // value maps to UNSPECIFIED. Landscape uses the sensor variant, which allows either
        // landscape rotation, while portrait is fixed.
        val requestedOrientation = when (orientationValue) {
            "LANDSCAPE" -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "PORTRAIT"  -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else        -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        android.util.Log.i("LCPlayer_Orientation", "DISPLAY_ORIENTATION_REQUEST=$orientationValue (requestedOrientation=$requestedOrientation)")
        // Any exception from the request is caught and logged as a warning, so a rejected
        // orientation does not propagate to the caller.
        try {
            activity.requestedOrientation = requestedOrientation
            // This is read right after the request, so it shows the configuration the resources
            // hold at that moment, which may not yet reflect the requested orientation.
            val actual = activity.resources.configuration.orientation
            val actualName = when (actual) {
                android.content.res.Configuration.ORIENTATION_LANDSCAPE -> "LANDSCAPE"
                android.content.res.Configuration.ORIENTATION_PORTRAIT  -> "PORTRAIT"
                else -> "UNDEFINED"
            }
            android.util.Log.i("LCPlayer_Orientation", "DISPLAY_ORIENTATION_OBSERVED=$actualName ($actual)")
        } catch (e: Exception) {
            android.util.Log.w("LCPlayer_Orientation", "Falha ao aplicar orientação $orientationValue no dispositivo: ${e.message}")
        }
    }

    fun getTimeFormat(context: Context): String {
        return getPrefs(context).getString(KEY_TIME_FORMAT, "24H") ?: "24H"
    }

    fun setTimeFormat(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_TIME_FORMAT, value).apply()
    }

    fun getLanguage(context: Context): String {
        return getPrefs(context).getString(KEY_LANGUAGE, "PT_BR") ?: "PT_BR"
    }

    fun setLanguage(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_LANGUAGE, value).apply()
        // Applies the language right after queuing the write, so this context's resources change
        // without a restart.
        applyLanguage(context, value)
    }

    fun applyLanguage(context: Context, languageCode: String) {
        // Only "EN" and "ES" are recognized, and every other code falls back to Brazilian
        // Portuguese.
        val locale = when (languageCode) {
            "EN" -> java.util.Locale.forLanguageTag("en")
            "ES" -> java.util.Locale.forLanguageTag("es")
            else -> java.util.Locale.forLanguageTag("pt-BR")
        }
        // Sets the JVM default locale so that Locale.getDefault-based formatting follows the
        // choice. It then rewrites the configuration of the given context's resources only.
        java.util.Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        configuration.setLocales(android.os.LocaleList(locale))
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    fun getPlayerEngine(context: Context): String {
        return getPrefs(context).getString(KEY_PLAYER_ENGINE, "EXOPLAYER") ?: "EXOPLAYER"
    }

    fun setPlayerEngine(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_PLAYER_ENGINE, value).apply()
    }

    fun getLiveStreamFormat(context: Context): String {
        return getPrefs(context).getString(KEY_LIVE_STREAM_FORMAT, "HLS") ?: "HLS"
    }

    fun setLiveStreamFormat(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_LIVE_STREAM_FORMAT, value).apply()
    }

    /** Retorna a extensão correspondente ao formato de stream selecionado. */
    fun getLiveStreamExtension(context: Context): String {
        // Only the exact value "TS" yields "ts", while "HLS" or anything else yields "m3u8".
        return if (getLiveStreamFormat(context) == "TS") "ts" else "m3u8"
    }

    fun getParentalPin(context: Context): String {
        // The PIN is stored exactly as given, with no format check, and the fallback applies until
        // one is set.
        return getPrefs(context).getString(KEY_PARENTAL_PIN, "0000") ?: "0000"
    }

    fun setParentalPin(context: Context, newPin: String) {
        getPrefs(context).edit().putString(KEY_PARENTAL_PIN, newPin).apply()
    }

    fun isParentalControlEnabled(context: Context): Boolean {
        // Parental control and auto-next episode both default to enabled when never set.
        return getPrefs(context).getBoolean(KEY_PARENTAL_ENABLED, true)
    }

    fun setParentalControlEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_PARENTAL_ENABLED, enabled).apply()
    }

    fun isAutoNextEpisodeEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_AUTO_NEXT_EPISODE, true)
    }

    fun setAutoNextEpisodeEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_AUTO_NEXT_EPISODE, enabled).apply()
    }

    /** Base URL of the admin / pairing server (lists, pairing token, device status). */
    fun getAdminBaseUrl(context: Context): String {
        // Returns the built-in default until a value is saved, and the setter below accepts any
        // string without checking that it is a URL.
        return getPrefs(context).getString(KEY_ADMIN_BASE_URL, DEFAULT_ADMIN_BASE_URL) ?: DEFAULT_ADMIN_BASE_URL
    }

    fun setAdminBaseUrl(context: Context, value: String) {
        getPrefs(context).edit().putString(KEY_ADMIN_BASE_URL, value).apply()
    }
}
