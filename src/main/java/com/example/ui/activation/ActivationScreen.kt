/*
 * Shows the device's id and key, its activation status and server messages, a button that
 * re-queries the admin server, and a pairing QR code. ActivationScreen collects two state flows
 * from ActivationViewModel, requests a QR code once on entry and ends the pairing session when it
 * leaves composition. It places the same two panes side by side on a TV, as isTvDevice decides, or
 * stacks them in one scrolling column elsewhere. ActivationInfo renders the credentials through
 * CredentialRow, whose copy button puts the value on the clipboard and shows a toast.
 */
package com.example.ui.activation

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.ui.components.AdaptiveTwoPane
import com.example.ui.components.AppStatusBadge
import com.example.ui.theme.AppCorners
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.StatusErrorText
import com.example.ui.theme.TvBackground
import com.example.ui.theme.TvCardBackground
import com.example.ui.theme.TvSecondaryBlue
import com.example.ui.theme.TvSurface
import com.example.ui.theme.TvTextMuted
import com.example.ui.theme.TvTextPrimary
import com.example.ui.theme.TvTextSecondary

/**
 * TV when the system declares leanback or runs in television UI mode; everything else is a
 * phone or tablet.
 */
fun isTvDevice(context: Context): Boolean {
    // Leanback is checked first and returns at once; the UI mode is consulted only when that
    // feature is absent.
    if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
    // Masking keeps just the type bits of uiMode and drops bits such as night mode, so a TV in
    // night mode still compares equal to UI_MODE_TYPE_TELEVISION.
    val modeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
    return modeType == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * Ativação do dispositivo: ID e chave para o painel, status atual, mensagem do servidor, botão de
 * verificar status e o QR Code de pareamento. Celular: uma coluna rolável; TV: dois painéis.
 */
@Composable
fun ActivationScreen(viewModel: ActivationViewModel, modifier: Modifier = Modifier) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // recomposes on each new value.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Pairing state is a second flow that only the QR panel receives.
    val pairingState by viewModel.pairingState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembered per context, so the package manager query does not rerun on every recomposition.
    val isTv = remember(context) { isTvDevice(context) }

    // Ends the pairing session (countdown and status polling) once the screen leaves composition.
    DisposableEffect(viewModel) { PairingSessionDisposable(viewModel) }
    // Asks for a QR code once when the screen opens, as the Settings pairing dialog does.
    LaunchedEffect(viewModel) { viewModel.requestActivationPairingQrCode() }

    // Both panes are lambdas, so the same content can be placed in either layout below without
    // duplicating it.
    val infoPane: @Composable () -> Unit = {
        ActivationInfo(uiState = uiState, onRefresh = viewModel::refreshDeviceLists)
    }
    val pairingPane: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppCorners.lg)
                .background(TvSurface)
                .padding(AppSpacing.lg)
        ) {
            // The panel gets the same QR request function as the launch effect, so a retry asks
            // exactly as the first request did.
            PairingQrPanel(pairingState, viewModel::requestActivationPairingQrCode)
        }
    }

    Box(modifier = modifier.fillMaxSize().background(TvBackground)) {
        // On TV each pane scrolls on its own with its own scroll state, and the pairing pane is
        // centered vertically.
        if (isTv) {
            AdaptiveTwoPane(
                primaryPane = {
                    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { infoPane() }
                },
                secondaryPane = {
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Center
                    ) { pairingPane() }
                },
                modifier = Modifier.padding(AppSpacing.xxl),
                spacing = AppSpacing.xxl
            )
        } else {
            // Elsewhere one scroll state covers both panes; padding comes after verticalScroll, so
            // it scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(AppSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.lg)
            ) {
                infoPane()
                pairingPane()
            }
        }
    }
}

@Composable
private fun ActivationInfo(uiState: ActivationUiState, onRefresh: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fit scales the logo to fit inside 200 by 68 dp without cropping.
        Image(
            painter = painterResource(R.drawable.lc_player_logo),
            contentDescription = "LC Player",
            modifier = Modifier.width(200.dp).height(68.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = stringResource(R.string.activation_title),
            style = MaterialTheme.typography.titleLarge,
            color = TvTextPrimary,
            textAlign = TextAlign.Center
        )
        Text(
            text = stringResource(R.string.activation_instructions),
            style = MaterialTheme.typography.bodyMedium,
            color = TvTextSecondary,
            textAlign = TextAlign.Center
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppCorners.lg)
                .background(TvCardBackground)
                .padding(AppSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
        ) {
            // The tags device_id and device_key go on the value texts, so tests can read the exact
            // id and key shown.
            CredentialRow(
                label = stringResource(R.string.device_id_label),
                value = uiState.deviceId,
                tag = "device_id",
                copiedMessage = R.string.msg_device_id_copied
            )
            CredentialRow(
                label = stringResource(R.string.device_key_label),
                value = uiState.deviceKey,
                tag = "device_key",
                copiedMessage = R.string.msg_key_copied
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)
            ) {
                Text(
                    text = "${stringResource(R.string.status_label)}:",
                    color = TvTextSecondary,
                    fontSize = 13.sp
                )
                // The badge receives the connection-error flag alongside the status, as the server
                // message color below does.
                AppStatusBadge(
                    status = uiState.deviceStatus,
                    modifier = Modifier.testTag("activation_status"),
                    connectionError = uiState.isConnectionError
                )
            }
        }

        // The server's own words first; the sync line only when it says something else.
        val serverMessage = uiState.lastCoreStatusMessage?.takeIf { it.isNotBlank() }
        // Example: a server message "Ativo" and a sync message "Ativo" show one line; a blank
        // server message and a sync message "2 listas" show only the muted sync line.
        val syncMessage = uiState.lastSyncMessage?.takeIf { it.isNotBlank() && it != serverMessage }
        serverMessage?.let {
            // Red text only when the last check failed to connect; otherwise secondary blue.
            Text(
                text = it,
                color = if (uiState.isConnectionError) StatusErrorText else TvSecondaryBlue,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("server_message")
            )
        }
        syncMessage?.let {
            Text(text = it, color = TvTextMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        }

        // Disabled while loading, so a second refresh cannot start before the first one ends.
        Button(
            onClick = onRefresh,
            enabled = !uiState.isLoading,
            modifier = Modifier.fillMaxWidth().testTag("btn_refresh_status")
        ) {
            // The spinner and the checking text replace the label only while isLoading is true.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.width(AppSpacing.sm))
                Text(stringResource(R.string.checking_status))
            } else {
                Text(stringResource(R.string.btn_refresh_status))
            }
        }

        Text(
            text = stringResource(R.string.activation_notice),
            color = TvTextMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * copiedMessage is a string resource id, which Toast.makeText accepts directly, so each row names
 * what was copied.
 */
@Composable
private fun CredentialRow(label: String, value: String, tag: String, copiedMessage: Int) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts all the width left after the icon, keeping the copy button at
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = TvTextMuted, fontSize = 12.sp)
            Text(
                text = value,
                color = TvTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.testTag(tag)
            )
        }
        // Copies the full value as shown, then confirms with a short toast in the current context.
        IconButton(
            onClick = {
                clipboard.setText(AnnotatedString(value))
                Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
            }
        ) {
            // contentDescription reuses the row label, so accessibility services announce which
            // value the button copies.
            Icon(Icons.Default.ContentCopy, contentDescription = label, tint = TvSecondaryBlue)
        }
    }
}
