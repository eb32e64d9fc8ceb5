/*
 * Sealed result of a list connection test. Every variant carries a message readable without
 * matching on the type, and only Success adds the returned account status and expiry date.
 */
package com.example.domain.model

/** Outcome of a list's connection test (player_api.php authentication). */
sealed class XtreamAuthResult {
    abstract val message: String

    data class Success(override val message: String, val status: String?, val expDate: String?) : XtreamAuthResult()
    data class InvalidCredentials(override val message: String) : XtreamAuthResult()
    data class NetworkError(override val message: String) : XtreamAuthResult()
    data class ServerError(override val message: String) : XtreamAuthResult()
    data class NotAllowed(override val message: String) : XtreamAuthResult()
}
