package com.example.domain.model

// ── EPG Result ────────────────────────────────────────────────────────────────

/**
 * Result of a short EPG fetch for a single channel.
 */
sealed class ShortEpgFetchResult {
    /**
     * Both programs are nullable, so a success can still carry no EPG data.
     */
    data class Success(
        val streamId: String,
        val currentProgram: EpgProgram?,
        val nextProgram: EpgProgram?
    ) : ShortEpgFetchResult()

    /**
     * Keeps the streamId so a failure maps to its channel.
     */
    data class Error(val streamId: String, val message: String) : ShortEpgFetchResult()
}
