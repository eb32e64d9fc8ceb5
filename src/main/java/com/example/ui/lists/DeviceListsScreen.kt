/*
 * Shows the device's saved lists from ActivationViewModel's uiState as a grid of cards, each with
 * a connection-test button below it. The refresh button and the test buttons only call into the
 * view model. Their results come back through uiState as isLoading, lastSyncMessage, savedLists
 * and connectionTestDialog, which this screen only draws. Picking a card calls selectList. The
 * test result dialog is drawn whenever connectionTestDialog is set and is closed through
 * dismissConnectionTest.
 */
package com.example.ui.lists

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.ui.activation.ActivationViewModel
import com.example.ui.components.AdaptiveContentGrid
import com.example.ui.components.AppListCard
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.TvBackground
import com.example.ui.theme.TvSecondaryBlue
import com.example.ui.theme.TvSurface
import com.example.ui.theme.TvTextPrimary
import com.example.ui.theme.TvTextSecondary

/**
 * Minhas listas: as listas do dispositivo vindas do painel, com status e validade. Escolher uma
 * abre as categorias dela; cada lista pode testar a conexão com o servidor Xtream.
 */
@Composable
fun DeviceListsScreen(viewModel: ActivationViewModel, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED, so a hidden screen does not
    // recompose on every state change.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(modifier = modifier.fillMaxSize().background(TvBackground)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.lbl_my_lists),
                style = MaterialTheme.typography.titleLarge,
                color = TvTextPrimary,
                modifier = Modifier.weight(1f)
            )
            // The button is disabled while isLoading is true, so this screen cannot start a second
            // refresh before the first one ends. During that time a small spinner replaces the
            // refresh icon.
            Button(
                onClick = viewModel::refreshDeviceLists,
                enabled = !uiState.isLoading,
                modifier = Modifier.testTag("btn_refresh_lists")
            ) {
                if (uiState.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                } else {
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                }
                Spacer(Modifier.width(AppSpacing.sm))
                Text(stringResource(R.string.btn_refresh))
            }
        }

        // A null message and a blank message are both skipped, so an empty sync text leaves no gap
        // under the header.
        uiState.lastSyncMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                text = message,
                color = TvTextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = AppSpacing.lg)
            )
        }

        // An empty savedLists shows only the centred notice. The refresh button above stays
        // usable, so the user can fetch the lists again from this state.
        if (uiState.savedLists.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(AppSpacing.xl), contentAlignment = Alignment.Center) {
                Text(
                    text = stringResource(R.string.msg_no_active_list),
                    color = TvTextSecondary,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            AdaptiveContentGrid(
                minCardWidth = 280.dp,
                contentPadding = PaddingValues(AppSpacing.lg)
            ) {
                // Keying items by list id ties each grid cell to its list, so a refresh that
                // reorders or removes lists does not move state onto the wrong card. Ids must be
                // unique within savedLists, because lazy grids reject duplicate keys.
                items(uiState.savedLists, key = { it.id }) { list ->
                    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xxs)) {
                        // The test tag embeds the list id, so UI tests can address one card among
                        // many.
                        AppListCard(
                            list = list,
                            onClick = { viewModel.selectList(list) },
                            modifier = Modifier.testTag("list_${list.id}")
                        )
                        // The test only asks the view model; its outcome shows up later as
                        // connectionTestDialog, not as a return value here.
                        TextButton(
                            onClick = { viewModel.testListConnection(list) },
                            modifier = Modifier.testTag("test_connection_${list.id}")
                        ) {
                            Icon(
                                Icons.Default.NetworkCheck,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = TvSecondaryBlue
                            )
                            Spacer(Modifier.width(AppSpacing.xs))
                            Text(stringResource(R.string.btn_test_connection), color = TvSecondaryBlue, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column, so it does not depend on whether the list is empty. A
    // tap outside, back and the close button all call the same dismissConnectionTest.
    uiState.connectionTestDialog?.let { dialog ->
        AlertDialog(
            onDismissRequest = viewModel::dismissConnectionTest,
            title = { Text(dialog.listTitle) },
            text = { Text(dialog.result.message) },
            confirmButton = {
                TextButton(onClick = viewModel::dismissConnectionTest) { Text(stringResource(R.string.cmn_close)) }
            },
            containerColor = TvSurface
        )
    }
}
