/*
 * Builds the settings tab as a lazy column of cards, one per SettingsSection, each filled by a
 * private composable. Most options are read from AppSettingsManager when their section is first
 * composed and written back the moment they change. A remembered local copy of each value makes
 * the chip or switch update at once. The account and device sections read ActivationViewModel's
 * uiState instead and send actions back to it. The parental section requires the stored PIN both
 * to turn the control off and to change the PIN.
 */
package com.example.ui.settings

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.BuildConfig
import com.example.R
import com.example.data.local.AppSettingsManager
import com.example.ui.activation.ActivationViewModel
import com.example.ui.categories.ParentalPinDialog
import com.example.ui.theme.AppCorners
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.TvCardBackground
import com.example.ui.theme.TvSecondaryBlue
import com.example.ui.theme.TvTextSecondary

/**
 * In each pair, the first string is the value stored in AppSettingsManager and the second is the
 * label shown on the chip. The language labels are fixed, not translated.
 */
private val LANGUAGES = listOf("PT_BR" to "Português", "EN" to "English", "ES" to "Español")
/**
 * The stored values are "24H" and "12H"; the labels are the shorter forms.
 */
private val TIME_FORMATS = listOf("24H" to "24h", "12H" to "12h")
// The player is built on ExoPlayer alone, so that is the one engine offered.
private val PLAYER_ENGINES = listOf("EXOPLAYER" to "ExoPlayer")
/**
 * The stored values are "HLS" and "TS".
 */
private val LIVE_FORMATS = listOf("HLS" to "HLS (.m3u8)", "TS" to "MPEG-TS (.ts)")

/**
 * The SETTINGS tab: one card per SettingsSection. Every choice goes straight to AppSettingsManager
 * and is read back from it on composition, so it holds after a restart.
 */
@Composable
fun SettingsScreen(viewModel: ActivationViewModel, modifier: Modifier = Modifier) {
    // A lazy column composes only the cards on screen, so a section's remembered state is read
    // again from AppSettingsManager when it scrolls back into view.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        // The cards follow the declaration order of SettingsSection. The when below is exhaustive,
        // so a new section also needs a branch there.
        items(SettingsSection.entries) { section ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_${section.name.lowercase()}")
                    .background(TvCardBackground, AppCorners.md)
                    .padding(AppSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
            ) {
                // The header of each card takes its icon and title resource from the section.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    Icon(section.icon, contentDescription = null, tint = TvSecondaryBlue)
                    Text(stringResource(section.titleResId), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // Each branch adds its rows to the card's Column, so their spacing comes from that
                // Column.
                when (section) {
                    // GENERAL covers language, orientation and time format.
                    SettingsSection.GENERAL -> GeneralSettings()
                    // PLAYBACK covers the player engine, the live stream format and automatic next
                    // episode.
                    SettingsSection.PLAYBACK -> PlaybackSettings()
                    // ACCOUNT and DEVICE need the view model; the other sections need only
                    // AppSettingsManager.
                    SettingsSection.ACCOUNT -> AccountSettings(viewModel)
                    // PARENTAL holds the on and off switch and the PIN change.
                    SettingsSection.PARENTAL -> ParentalSettings()
                    // DEVICE shows the device identifiers and status and the pairing card.
                    SettingsSection.DEVICE -> DeviceSettings(viewModel)
                    // ABOUT has no private composable; its two texts sit inline.
                    SettingsSection.ABOUT -> {
                        // The version comes from BuildConfig.VERSION_NAME, with a "v" in front.
                        Text("v${BuildConfig.VERSION_NAME}", color = Color.White)
                        // The description under the version is a plain resource string.
                        Text(stringResource(R.string.settings_about_desc), color = TvTextSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/** A labelled row of choices; the selected one is what AppSettingsManager holds. */
@Composable
private fun OptionRow(title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // The title is a plain label above the chips.
    Text(title, color = TvTextSecondary, fontSize = 13.sp)
    // The chips sit in a single Row.
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        // A chip is selected when its stored value equals selected. If the stored value matches
        // none of the options, no chip is selected. Each chip's test tag carries its value, for
        // example option_24H.
        options.forEach { (value, label) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label) },
                modifier = Modifier.testTag("option_$value")
            )
        }
    }
}

/**
 * The language chip reads AppSettingsManager on each composition, while orientation and time
 * format keep remembered copies that are updated after each write.
 */
@Composable
private fun GeneralSettings() {
    // LocalContext provides the context for AppSettingsManager and the Activity casts below.
    val context = LocalContext.current
    // timeFormat is copied once when the section is composed; later changes made elsewhere are not
    // seen until it is composed again.
    var timeFormat by remember { mutableStateOf(AppSettingsManager.getTimeFormat(context)) }
    // The language row needs no local state, because a change recreates the activity and every
    // value is read again.
    OptionRow(stringResource(R.string.settings_language_title), LANGUAGES, AppSettingsManager.getLanguage(context)) { lang ->
        if (lang != AppSettingsManager.getLanguage(context)) {
            // The language is saved before recreate, so the new activity reads the new value.
            AppSettingsManager.setLanguage(context, lang)
            // Recreating reloads every string in the new locale (MainActivity applies it in onCreate).
            (context as? Activity)?.recreate()
        }
    }
    // orientation is copied once from AppSettingsManager, like timeFormat.
    var orientation by remember { mutableStateOf(AppSettingsManager.getOrientation(context)) }
    // These labels are resolved through stringResource, unlike the fixed lists above, so they
    // follow the current locale.
    val orientations = listOf(
        "AUTO" to stringResource(R.string.settings_orientation_auto),
        "LANDSCAPE" to stringResource(R.string.settings_orientation_landscape),
        "PORTRAIT" to stringResource(R.string.settings_orientation_portrait)
    )
    // The choice is stored, applied to the running activity at once, and mirrored locally so the
    // chip moves.
    OptionRow(stringResource(R.string.settings_orientation_title), orientations, orientation) {
        // The value is saved first, so it holds after a restart even if the context is not an
        // Activity and nothing can be applied now.
        AppSettingsManager.setOrientation(context, it)
        (context as? Activity)?.let { activity -> AppSettingsManager.applyOrientation(activity, it) }
        // Updating the local copy last is what moves the selected chip.
        orientation = it
    }
    // The time format is only stored and mirrored; nothing is re-rendered here beyond the chip.
    OptionRow(stringResource(R.string.settings_time_format_title), TIME_FORMATS, timeFormat) {
        // Saving and updating the copy together keeps the chip and the stored value the same.
        AppSettingsManager.setTimeFormat(context, it)
        // Without this update, the chip would still show the old format.
        timeFormat = it
    }
}

/**
 * Each playback option is remembered from AppSettingsManager and follows the same pattern: write,
 * then update the copy.
 */
@Composable
private fun PlaybackSettings() {
    // LocalContext provides the context for AppSettingsManager.
    val context = LocalContext.current
    // engine can only be set to "EXOPLAYER" from this row, since that is the only option listed.
    var engine by remember { mutableStateOf(AppSettingsManager.getPlayerEngine(context)) }
    // liveFormat holds "HLS" or "TS" when it was chosen here.
    var liveFormat by remember { mutableStateOf(AppSettingsManager.getLiveStreamFormat(context)) }
    // autoNext mirrors the stored flag for the switch.
    var autoNext by remember { mutableStateOf(AppSettingsManager.isAutoNextEpisodeEnabled(context)) }
    // The engine is saved, then mirrored so its chip stays selected.
    OptionRow(stringResource(R.string.settings_player_title), PLAYER_ENGINES, engine) {
        // The engine is written to AppSettingsManager at once.
        AppSettingsManager.setPlayerEngine(context, it)
        // Updating the copy keeps the chip in step with the stored value.
        engine = it
    }
    // The live format is saved and mirrored the same way as the engine.
    OptionRow(stringResource(R.string.settings_live_format_title), LIVE_FORMATS, liveFormat) {
        // The live format is written to AppSettingsManager at once.
        AppSettingsManager.setLiveStreamFormat(context, it)
        // Updating the copy moves the selected chip.
        liveFormat = it
    }
    // The test tag is passed as the modifier, which SwitchRow puts on the Switch itself.
    SwitchRow(stringResource(R.string.settings_auto_next_episode), autoNext, Modifier.testTag("switch_auto_next")) {
        // The flag is written at once, so it holds after a restart.
        AppSettingsManager.setAutoNextEpisodeEnabled(context, it)
        // Updating the copy moves the switch.
        autoNext = it
    }
}

/**
 * A label that fills the row, with a switch at the end.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) {
    // The row's own modifier is fixed; the caller's modifier goes to the Switch.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Only the Switch responds to taps; the label text is not clickable.
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        // The caller's onChange receives the requested new state. The switch moves only when the
        // caller changes checked.
        Switch(checked = checked, onCheckedChange = onChange, modifier = modifier)
    }
}

/**
 * Shows the selected list's details and two buttons that only call the view model.
 */
@Composable
private fun AccountSettings(viewModel: ActivationViewModel) {
    // uiState is collected here, apart from the one in DeviceSettings.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The list whose categories are open wins over the selected list id.
    val listId = uiState.contentCategoriesState?.listId ?: uiState.selectedListId
    // firstOrNull yields null when neither id matches a saved list.
    val list = uiState.savedLists.firstOrNull { it.id == listId }
    // When no list matches, the details are hidden but both buttons stay.
    if (list != null) {
        // The list title is shown in bold.
        Text(list.title, color = Color.White, fontWeight = FontWeight.Bold)
        // The source name of the list.
        Text(list.sourceName, color = TvTextSecondary, fontSize = 13.sp)
        // The validity line uses the list's formattedExpiration as it is.
        Text("${stringResource(R.string.settings_account_validity)}: ${list.formattedExpiration}", color = TvTextSecondary, fontSize = 13.sp)
    }
    // The two buttons sit side by side and only call the view model.
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        // Switching the list calls openMyLists.
        OutlinedButton(onClick = { viewModel.openMyLists() }, modifier = Modifier.testTag("btn_switch_list")) {
            Text(stringResource(R.string.settings_switch_list))
        }
        // Refreshing here calls the same refreshDeviceLists as the button on the lists screen, and
        // this button carries the same test tag.
        OutlinedButton(onClick = { viewModel.refreshDeviceLists() }, modifier = Modifier.testTag("btn_refresh_lists")) {
            Text(stringResource(R.string.settings_refresh_lists))
        }
    }
}

/**
 * Holds the parental switch, the PIN dialog for turning it off and the PIN change form.
 */
@Composable
private fun ParentalSettings() {
    // LocalContext provides the context for AppSettingsManager.
    val context = LocalContext.current
    // enabled mirrors the stored flag and changes only after a write.
    var enabled by remember { mutableStateOf(AppSettingsManager.isParentalControlEnabled(context)) }
    // askPinToDisable controls whether the PIN dialog is shown.
    var askPinToDisable by remember { mutableStateOf(false) }
    // currentPin and newPin hold what is typed in the two fields.
    var currentPin by remember { mutableStateOf("") }
    // newPin is checked only when Confirm is pressed.
    var newPin by remember { mutableStateOf("") }
    // message holds a string resource id for the last result of a PIN change; null shows nothing.
    var message by remember { mutableStateOf<Int?>(null) }

    // Turning the control off takes the PIN; turning it on does not.
    SwitchRow(stringResource(R.string.settings_parental_control), enabled, Modifier.testTag("switch_parental")) { on ->
        if (on) {
            // Turning the control on is written at once, with no PIN.
            AppSettingsManager.setParentalControlEnabled(context, true)
            // Updating enabled moves the switch to on.
            enabled = true
        } else {
            // Turning it off only opens the dialog, and enabled stays true, so the switch stays on
            // until the right PIN is entered.
            askPinToDisable = true
        }
    }
    // The dialog is composed only while askPinToDisable is true.
    if (askPinToDisable) {
        // onPinEntered returns whether the entered PIN matched the stored one. A wrong PIN changes
        // nothing here.
        ParentalPinDialog(
            onDismiss = { askPinToDisable = false },
            onPinEntered = { pin ->
                val right = pin == AppSettingsManager.getParentalPin(context)
                if (right) {
                    // The control is turned off only after the PIN matched.
                    AppSettingsManager.setParentalControlEnabled(context, false)
                    // Updating enabled then moves the switch to off.
                    enabled = false
                }
                right
            }
        )
    }

    // The PIN change form starts under this label.
    Text(stringResource(R.string.settings_parental_change_pin), color = TvTextSecondary, fontSize = 13.sp)
    // Typing in either field clears the last message, so an old result does not stay next to new
    // input.
    PinField(currentPin, stringResource(R.string.settings_parental_current_pin), Modifier.testTag("pin_current")) { currentPin = it; message = null }
    // The new PIN field also clears the message on each change.
    PinField(newPin, stringResource(R.string.settings_parental_new_pin), Modifier.testTag("pin_new")) { newPin = it; message = null }
    // Confirm sets message to the result of the checks below.
    Button(
        onClick = {
            message = when {
                // The current PIN is checked first, so a wrong current PIN reports
                // msg_pin_incorrect even when the new PIN is also malformed.
                currentPin != AppSettingsManager.getParentalPin(context) -> R.string.msg_pin_incorrect
                // The new PIN must be exactly four digits. For example, "123" and "12a4" both give
                // msg_pin_format_error.
                newPin.length != 4 || !newPin.all { it.isDigit() } -> R.string.msg_pin_format_error
                else -> {
                    // Only after both checks pass is the new PIN stored.
                    AppSettingsManager.setParentalPin(context, newPin)
                    // Both fields are emptied after a successful change.
                    currentPin = ""
                    // Clearing newPin as well means the next change starts from an empty form.
                    newPin = ""
                    // The success message is the value of this branch.
                    R.string.msg_pin_changed
                }
            }
        },
        modifier = Modifier.testTag("btn_change_pin")
    ) { Text(stringResource(R.string.settings_btn_confirm)) }
    // The message text is resolved from the stored resource id.
    message?.let { Text(stringResource(it), color = TvSecondaryBlue, fontSize = 13.sp, modifier = Modifier.testTag("pin_message")) }
}

/**
 * A single-line field for a PIN.
 */
@Composable
private fun PinField(value: String, label: String, modifier: Modifier, onChange: (String) -> Unit) {
    // The input is masked and uses a numeric password keyboard. The field sets no length limit;
    // length is checked only when Confirm is pressed.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = modifier.fillMaxWidth()
    )
}

/**
 * Shows the device's identifiers and status from uiState, followed by the pairing card.
 */
@Composable
private fun DeviceSettings(viewModel: ActivationViewModel) {
    // uiState is collected here for the device values.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The device id is shown as it is in uiState.
    Text("${stringResource(R.string.device_id_label)}: ${uiState.deviceId}", color = Color.White)
    // The device key is shown in plain text next to its label.
    Text("${stringResource(R.string.device_key_label)}: ${uiState.deviceKey}", color = Color.White)
    // The status shows the raw enum name, not the translated label used by AppStatusBadge.
    Text("${stringResource(R.string.status_label)}: ${uiState.deviceStatus.name}", color = TvTextSecondary, fontSize = 13.sp)
    // The pairing card receives the same view model.
    SettingsPairingCard(viewModel)
}
