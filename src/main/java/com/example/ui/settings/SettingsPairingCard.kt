/*
 * Shows a button that opens a dialog for pairing a phone, with the dialog body driven by the view
 * model's pairing state. Only while the dialog flag is set does the composable collect that state,
 * ask the view model for a QR code and register a disposal hook. Closing the dialog clears the
 * flag, so that branch leaves the composition and the hook stops the pairing session. Each
 * reopening therefore starts a fresh request and ends with a fresh stop.
 */
package com.example.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.ui.activation.ActivationViewModel
import com.example.ui.activation.PairingQrPanel
import com.example.ui.theme.TvSurface

@Composable
fun SettingsPairingCard(viewModel: ActivationViewModel) {
    // Plain remember keeps the flag across recompositions, but it is not saved across
    // configuration changes or process recreation.
    var showPairing by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { showPairing = true }, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.QrCode2, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.settings_pair_phone))
    }
    if (showPairing) {
        // Collection lives inside the branch, so the state is observed only while the dialog is up
        // and is paused by the lifecycle when the screen is below STARTED.
        val pairingState by viewModel.pairingState.collectAsStateWithLifecycle()
        // Ends the pairing session once the dialog leaves the composition.
        DisposableEffect(viewModel) {
            onDispose {
                viewModel.stopPairingSession()
            }
        }
        // Keyed on the view model, so the request runs once per entry into composition, not on
        // every recomposition.
        LaunchedEffect(viewModel) {
            viewModel.requestSettingsPairingQrCode()
        }
        // Both dismissal paths only clear the flag and leave the session cleanup to the disposal
        // effect.
        AlertDialog(
            onDismissRequest = { showPairing = false },
            title = { Text(stringResource(R.string.settings_pair_phone)) },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    // Passing the request method lets the panel ask for a new code itself without
                    // reopening the dialog.
                    PairingQrPanel(pairingState, viewModel::requestSettingsPairingQrCode)
                }
            },
            confirmButton = { TextButton(onClick = { showPairing = false }) { Text(stringResource(R.string.cmn_close)) } },
            containerColor = TvSurface,
        )
    }
}
