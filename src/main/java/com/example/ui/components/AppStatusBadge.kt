package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.domain.model.ActivationStatus
import com.example.domain.model.ListStatus
import com.example.ui.theme.AppCorners
import com.example.ui.theme.AppSpacing
import com.example.ui.theme.AppStatusStyles
import com.example.ui.theme.StatusThemeStyle

/**
 * Status pill of one Xtream list: the list status picks the style and its label is the text.
 */
@Composable
fun AppStatusBadge(status: ListStatus, modifier: Modifier = Modifier) {
    val style = when (status) {
        ListStatus.ACTIVE -> AppStatusStyles.active
        ListStatus.INACTIVE -> AppStatusStyles.waiting
        ListStatus.EXPIRED -> AppStatusStyles.expired
        ListStatus.BLOCKED -> AppStatusStyles.blocked
    }
    StatusPill(text = status.label.uppercase(), style = style, modifier = modifier)
}

/**
 * Status pill of the device activation. A failed check ([connectionError]) wins over the stored
 * status, which is then only the last one known.
 */
@Composable
fun AppStatusBadge(status: ActivationStatus, modifier: Modifier = Modifier, connectionError: Boolean = false) {
    val (style, labelRes) = when {
        connectionError -> AppStatusStyles.error to R.string.status_connection_error
        status == ActivationStatus.ACTIVE -> AppStatusStyles.active to R.string.status_active
        status == ActivationStatus.BLOCKED -> AppStatusStyles.blocked to R.string.status_blocked
        status == ActivationStatus.EXPIRED -> AppStatusStyles.expired to R.string.status_expired
        // WAITING_ACTIVATION, NOT_REGISTERED and PENDING all wait for the panel to activate the device.
        else -> AppStatusStyles.waiting to R.string.status_waiting_activation
    }
    StatusPill(text = stringResource(labelRes), style = style, modifier = modifier)
}

@Composable
private fun StatusPill(text: String, style: StatusThemeStyle, modifier: Modifier) {
    Box(
        modifier = modifier
            .clip(AppCorners.pill)
            .background(style.backgroundColor)
            .border(1.dp, style.borderColor, AppCorners.pill)
            .padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xxs)
    ) {
        Text(
            text = text,
            color = style.textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
