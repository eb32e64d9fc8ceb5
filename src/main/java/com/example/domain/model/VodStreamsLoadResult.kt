/*
 * Models each outcome of loading movies for one category as a closed set of cases, so a when over
 * it can be exhaustive; every case carries its category id.
 */
package com.example.domain.model

sealed class VodStreamsLoadResult {
    data class Success(
        val movies:             List<VodMovie>,
        val categoryId:         String,
        val filterStrategyUsed: String
    ) : VodStreamsLoadResult()

    /**
     * Unlike the three failure cases, Empty still records the filter strategy used.
     */
    data class Empty(
        val displayMessage:     String,
        val categoryId:         String,
        val filterStrategyUsed: String
    ) : VodStreamsLoadResult()

    data class Error(
        val displayMessage: String,
        val categoryId:     String
    ) : VodStreamsLoadResult()

    data class NetworkError(
        val displayMessage: String,
        val categoryId:     String
    ) : VodStreamsLoadResult()

    data class AuthError(
        val displayMessage: String,
        val categoryId:     String
    ) : VodStreamsLoadResult()
}
