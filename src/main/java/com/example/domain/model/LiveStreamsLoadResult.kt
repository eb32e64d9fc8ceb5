package com.example.domain.model

/** Outcome of loading live channels; each variant keeps the category it was asked for. */
sealed class LiveStreamsLoadResult {
    data class Success(val channels: List<LiveStreamChannel>, val categoryId: String) : LiveStreamsLoadResult()
    data class Empty(val displayMessage: String, val categoryId: String) : LiveStreamsLoadResult()
    data class AuthError(val displayMessage: String, val categoryId: String) : LiveStreamsLoadResult()
    data class NetworkError(val displayMessage: String, val categoryId: String) : LiveStreamsLoadResult()
    data class Error(val displayMessage: String, val categoryId: String) : LiveStreamsLoadResult()
}
