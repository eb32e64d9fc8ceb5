/*
 * Runs a device pairing flow and publishes its progress as one state flow. A token request is made
 * on the IO dispatcher and yields a pairing URL, a confirmation code and an expiry, and a
 * once-a-second countdown then runs until that expiry. Once a valid token is held, callers may
 * start polling for device status every ten seconds until a final status, expiry or certain
 * errors. The request, countdown and polling jobs share a generation counter: requestToken and
 * stop bump it, and every job drops its work once it no longer matches.
 */
package com.example.ui.activation

import com.example.data.remote.LcPairingApiClient
import com.example.data.remote.PairingDeviceStatus
import com.example.data.remote.PairingStatusResult
import com.example.data.remote.PairingTokenResult

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PairingController(
    private val scope: CoroutineScope,
    private val apiClient: LcPairingApiClient = LcPairingApiClient(),
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    // Whole-state replacement starts a fresh attempt, while copy-based updates change only the
    // named fields.
    private val _state = MutableStateFlow(PairingUiState())
    val state: StateFlow<PairingUiState> = _state.asStateFlow()

    // Bumped whenever running jobs must stop touching the state.
    private var generation = 0L
    private var requestJob: Job? = null
    private var countdownJob: Job? = null
    private var pollingJob: Job? = null

    fun requestToken(
        deviceId: String,
        key: String,
        platform: String,
        installId: String
    ) {
        // Calls are ignored while a request is in flight or a token is still held, and blank
        // identifiers are dropped without touching the state.
        if (_state.value.isLoading || _state.value.hasValidToken) return
        if (deviceId.isBlank() || key.isBlank() || installId.isBlank()) return
        // The generation is bumped before cancelling, so a job that resumes after a suspension
        // sees the mismatch and writes nothing.
        generation += 1
        val currentGeneration = generation
        pollingJob?.cancel()
        countdownJob?.cancel()
        requestJob?.cancel()
        // Replacing the state clears any earlier error, device status and expiry flag from a
        // previous attempt.
        _state.value = PairingUiState(isLoading = true)
        requestJob = scope.launch {
            val result = withContext(Dispatchers.IO) {
                apiClient.requestPairingToken(deviceId, key, platform, installId)
            }
            // This check runs after the IO call returns, so a result that arrives after stop or a
            // newer request is thrown away.
            if (!isActive || currentGeneration != generation) return@launch
            when (result) {
                is PairingTokenResult.Success -> {
                    val expiresAt = parseExpiration(result.expiresAt)
                    // The expiry must parse and still be in the future; otherwise an error is
                    // shown and no countdown starts.
                    if (expiresAt == null || expiresAt <= nowMillis()) {
                        _state.value = PairingUiState(errorCode = "invalid_expiration")
                        return@launch
                    }
                    _state.value = PairingUiState(
                        pairingUrl = result.pairingUrl,
                        confirmationCode = result.code,
                        expiresAtMillis = expiresAt,
                        remainingSeconds = secondsLeft(expiresAt)
                    )
                    startCountdown(expiresAt, currentGeneration)
                }
                is PairingTokenResult.Error -> {
                    _state.value = PairingUiState(errorCode = result.errorCode)
                }
            }
        }
    }

    fun startPolling(deviceId: String, key: String) {
        // Polling needs a held token and a status that is not final, and a second call while a
        // poll job is active does nothing.
        if (!_state.value.hasValidToken) return
        if (deviceId.isBlank() || key.isBlank()) return
        val currentStatus = _state.value.deviceStatus
        if (
            currentStatus == PairingDeviceStatus.ACTIVE ||
            currentStatus == PairingDeviceStatus.BLOCKED ||
            currentStatus == PairingDeviceStatus.EXPIRED
        ) {
            return
        }
        if (pollingJob?.isActive == true) return
        // The captured generation ends the loop once requestToken or stop runs again.
        val currentGeneration = generation
        val expiresAt = _state.value.expiresAtMillis ?: return
        pollingJob = scope.launch {
            try {
                _state.update { it.copy(isPolling = true) }
                while (
                    isActive &&
                    currentGeneration == generation &&
                    nowMillis() < expiresAt &&
                    _state.value.hasValidToken
                ) {
                    val result = withContext(Dispatchers.IO) {
                        apiClient.checkPairingDeviceStatus(deviceId, key)
                    }
                    if (!isActive || currentGeneration != generation) break
                    when (result) {
                        is PairingStatusResult.Success -> {
                            _state.update {
                                it.copy(
                                    deviceStatus =
                                        if (result.status == PairingDeviceStatus.NOT_REGISTERED) {
                                            null
                                        } else {
                                            result.status
                                        },
                                    errorCode = null
                                )
                            }
                            if (
                                result.status == PairingDeviceStatus.ACTIVE ||
                                result.status == PairingDeviceStatus.BLOCKED ||
                                result.status == PairingDeviceStatus.EXPIRED
                            ) {
                                break
                            }
                        }
                        is PairingStatusResult.Error -> {
                            _state.update { it.copy(errorCode = result.errorCode) }
                            // Only 429 and 401 end polling; any other error is shown and retried
                            // after the usual delay.
                            if (result.httpCode == 429 || result.httpCode == 401) break
                        }
                    }
                    // Checking expiry here avoids sleeping ten more seconds once the token has
                    // already lapsed.
                    if (nowMillis() >= expiresAt) break
                    delay(10_000L)
                }
            } finally {
                // The flag is cleared only for the current generation, so a finished stale job
                // cannot overwrite the state of a newer attempt.
                if (currentGeneration == generation) {
                    _state.update { it.copy(isPolling = false) }
                }
            }
        }
    }

    // The generation is not bumped, so the token and countdown keep running, and isPolling is
    // cleared at once instead of waiting for the job's finally block.
    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
        _state.update { it.copy(isPolling = false) }
    }

    private fun startCountdown(expiresAt: Long, tokenGeneration: Long) {
        countdownJob?.cancel()
        countdownJob = scope.launch {
            while (isActive && tokenGeneration == generation) {
                val seconds = secondsLeft(expiresAt)
                if (seconds > 0L) {
                    _state.update { it.copy(remainingSeconds = seconds) }
                    delay(1_000L)
                } else {
                    // When the countdown hits zero, polling stops and the URL and code are cleared
                    // so the expired code is no longer shown.
                    stopPolling()
                    _state.update {
                        it.copy(
                            pairingUrl = null,
                            confirmationCode = null,
                            isExpired = true,
                            remainingSeconds = 0L
                        )
                    }
                    break
                }
            }
        }
    }

    private fun secondsLeft(expiresAt: Long): Long {
        val millis = expiresAt - nowMillis()
        // Rounds up, so 1,500 ms gives (1500 + 999) / 1000 = 2 and 1 ms gives 1; the count shows
        // zero only once expiry is reached.
        return if (millis <= 0L) 0L else (millis + 999L) / 1_000L
    }

    // Only an exact millisecond timestamp ending in a literal Z, read as UTC, is accepted, and the
    // non-lenient parser rejects out-of-range fields. Any failure yields null.
    private fun parseExpiration(value: String): Long? = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }.parse(value)?.time
    } catch (e: Exception) {
        null
    }

    // Bumping the generation first makes any job still finishing skip its writes before the state
    // is reset to its defaults.
    fun stop() {
        generation += 1
        requestJob?.cancel()
        countdownJob?.cancel()
        pollingJob?.cancel()
        requestJob = null
        countdownJob = null
        pollingJob = null
        _state.value = PairingUiState()
    }
}
