/*
 * Stops the view model's pairing session when Compose disposes the effect that returns this
 * object.
 */
package com.example.ui.activation

import androidx.compose.runtime.DisposableEffectResult

class PairingSessionDisposable(
    private val viewModel: ActivationViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopPairingSession()
    }
}
