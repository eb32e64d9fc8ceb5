/*
 * Keeps one random UUID per installation in private shared preferences, saving it on the first
 * call and returning the stored value afterwards.
 */
package com.example.data.local

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class InstallIdStorage(
    context: Context,
) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "lc_player_identity",
        Context.MODE_PRIVATE,
    )

    /**
     * Locking this instance stops two threads from both finding no ID and saving different ones.
     */
    @Synchronized
    fun getOrCreateInstallId(): String {
        val existingInstallId = preferences.getString(KEY_INSTALL_ID, null)
        // A blank stored value counts as missing and gets replaced.
        if (!existingInstallId.isNullOrBlank()) {
            return existingInstallId
        }

        val generatedInstallId = UUID.randomUUID().toString()
        // A failed write makes check throw IllegalStateException, so an unsaved ID is never
        // returned.
        val persisted = preferences.edit()
            .putString(KEY_INSTALL_ID, generatedInstallId)
            .commit()

        check(persisted) { "Não foi possível persistir o install_id" }
        return generatedInstallId
    }

    companion object {
        private const val KEY_INSTALL_ID = "install_id"
    }
}
