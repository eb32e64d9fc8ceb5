/*
 * Defines the settings sections, each pairing a title string resource with an icon. Declaration
 * order fixes each entry's ordinal and the order returned by entries.
 */
package com.example.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.R

/**
 * The title is stored as a resource id, so callers must resolve it to text, for example with
 * stringResource.
 */
enum class SettingsSection(val titleResId: Int, val icon: ImageVector) {
    GENERAL(R.string.settings_section_general, Icons.Filled.Language),
    PLAYBACK(R.string.settings_section_playback, Icons.Filled.Settings),
    ACCOUNT(R.string.settings_section_account, Icons.Filled.FormatListBulleted),
    PARENTAL(R.string.settings_section_parental, Icons.Filled.Lock),
    DEVICE(R.string.settings_section_device, Icons.Filled.PhoneAndroid),
    ABOUT(R.string.settings_section_about, Icons.Filled.Info),
}
