package com.example.domain.model

/**
 * Result of loading VOD details: either the details or a message to display.
 */
sealed class VodDetailsLoadResult {
    data class Success(val details: VodDetails) : VodDetailsLoadResult()
    /**
     * Holds user-facing text rather than an exception, so callers show it unchanged.
     */
    data class Error(val displayMessage: String) : VodDetailsLoadResult()
}
