/*
 * Renders the device pairing panel from a PairingUiState, showing exactly one of four views chosen
 * in priority order: a loading spinner, a device status message, the QR code with its confirmation
 * code and countdown, or a prompt with a generate button. Whatever view is chosen, an error line
 * is added below it whenever errorCode is set. The only callback is onGenerate, so all state
 * changes happen outside this panel. The QR bitmap is cached per pairing URL across
 * recompositions.
 */
package com.example.ui.activation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.remote.PairingDeviceStatus

@Composable
internal fun PairingQrPanel(
    state: PairingUiState,
    onGenerate: () -> Unit,
) {
    // When isTvDevice returns true, the vertical spacing shrinks from 10 to 4 dp.
    val isTv = isTvDevice(LocalContext.current)
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (isTv) 4.dp else 10.dp),
    ) {
        // Null and NOT_REGISTERED both count as having no status, so the panel falls through to
        // the token or prompt branches.
        val hasDeviceStatus = state.deviceStatus != null && state.deviceStatus != PairingDeviceStatus.NOT_REGISTERED
        // Branch order matters: loading hides everything else, and a registered device status
        // hides the QR code even while the token is still valid.
        when {
            state.isLoading -> {
                CircularProgressIndicator()
                Text("Gerando código seguro...", color = Color.White)
            }
            hasDeviceStatus -> {
                // Here deviceStatus is non-null and not NOT_REGISTERED, so the else branch only
                // catches enum values not listed above.
                val message = when (state.deviceStatus) {
                    PairingDeviceStatus.PENDING -> "Dispositivo cadastrado. Aguardando ativação."
                    PairingDeviceStatus.ACTIVE -> "Dispositivo ativado com sucesso!"
                    PairingDeviceStatus.EXPIRED -> "A ativação do dispositivo está vencida."
                    PairingDeviceStatus.BLOCKED -> "Este dispositivo está bloqueado."
                    else -> "Aguardando cadastro do dispositivo."
                }
                // Only ACTIVE gets the green highlight; every other status stays white.
                val color = if (state.deviceStatus == PairingDeviceStatus.ACTIVE) Color(0xFF8FE0AC) else Color.White
                Text(
                    text = message,
                    color = color,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            state.hasValidToken -> {
                // A null URL becomes an empty string and still goes through generate, so any
                // exception it throws ends up in the runCatching result.
                val pairingUrl = state.pairingUrl.orEmpty()
                // The QR bitmap is regenerated only when the pairing URL changes
                val qrResult = remember(pairingUrl) { runCatching { PairingQrCode.generate(pairingUrl) } }
                // On failure no image is drawn and the message below takes its place; the code,
                // countdown and hint lines still show in both cases.
                qrResult.onSuccess { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "QR Code de pareamento",
                        modifier = Modifier
                            .size(196.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .padding(6.dp),
                    )
                }
                if (qrResult.isFailure) {
                    Text("Não foi possível exibir o QR Code.", color = Color.White, textAlign = TextAlign.Center)
                }
                // A null confirmation code leaves the label with nothing after it.
                Text(
                    text = "Código: ${state.confirmationCode ?: ""}",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Splits the countdown into minutes and seconds, so 125 seconds gives 2 and 5 and
                // shows as "02:05".
                val remainingMinutes = state.remainingSeconds / 60
                val remainingSeconds = state.remainingSeconds % 60
                Text(
                    text = "Expira em %02d:%02d".format(remainingMinutes, remainingSeconds),
                    color = Color(0xFF8CC5FF),
                    fontSize = 12.sp,
                )
                Text(
                    text = "Escaneie com o celular para cadastrar este dispositivo.",
                    color = Color(0xFFB0BED0),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
            else -> {
                // isExpired selects both this text and the button label, so the two always agree.
                Text(
                    text = if (state.isExpired) "Código expirado. Gere um novo para continuar." else "Cadastre este dispositivo pelo celular.",
                    color = Color(0xFFB0BED0),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The click only reports back to the caller; the panel changes only when a new
                // state arrives.
                Button(onClick = onGenerate) {
                    Text(if (state.isExpired) "Gerar novo QR Code" else "Gerar QR Code")
                }
            }
        }
        // Sits outside the when, so it also shows during loading and alongside a device status.
        state.errorCode?.let { errorCode ->
            Text(
                text = "Falha no pareamento: $errorCode",
                color = Color(0xFFFFADAD),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
