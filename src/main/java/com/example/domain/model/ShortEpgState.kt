package com.example.domain.model

// ── UI State ──────────────────────────────────────────────────────────────────

/**
 * UI state for the short EPG display of a single channel.
 */
data class ShortEpgState(
    val streamId: String,
    val currentProgram: EpgProgram? = null,
    val nextProgram: EpgProgram? = null,
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val errorMessage: String? = null
) {
    /** True if any usable EPG data is available */
    val hasEpg: Boolean get() = currentProgram != null || nextProgram != null
}
