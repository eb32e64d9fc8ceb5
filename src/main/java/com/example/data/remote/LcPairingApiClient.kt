/*
 * Sends JSON POST requests to a pairing server, one asking for a pairing token and one reading a
 * device's status, and turns each reply into a typed result. Both public methods build a payload
 * and pass it to postJson, which adds the apikey header, limits payload size and maps HTTP and
 * network failures to an error string. The body is parsed and validated only when postJson reports
 * no error.
 */
package com.example.data.remote

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The default client allows 12 seconds for each of connect, read and write, and disables OkHttp's
 * retry on connection failure, so a failed call is not silently repeated.
 */
class LcPairingApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build(),
    private val baseUrl: String = DEFAULT_BASE_URL,
) {

    fun requestPairingToken(
        deviceId: String,
        key: String,
        platform: String,
        installId: String,
        requestId: String? = null,
    ): PairingTokenResult {
        val payload = JSONObject().apply {
            put("device_id", deviceId)
            put("key", key)
            put("platform", platform)
            put("install_id", installId)
            // A null or blank request_id is left out of the payload rather than sent.
            if (!requestId.isNullOrBlank()) put("request_id", requestId)
        }

        val result = postJson("$baseUrl/api/public/pairing-token", payload)
        result.error?.let {
            return PairingTokenResult.Error(result.httpCode, it, networkError = result.networkError)
        }

        return try {
            val json = JSONObject(result.body.orEmpty())
            val pairingUrl = json.getString("pairing_url")
            val code = json.getString("code")
            val expiresAt = json.getString("expires_at")
            // All four checks must pass, so a code of "482913" passes but "48291" fails on length;
            // any failed check gives invalid_response with the HTTP code kept.
            if (
                json.optString("status") == "ok" &&
                pairingUrl.startsWith("https://pairing-panel.example/parear#t=") &&
                code.length == 6 &&
                expiresAt.isNotBlank()
            ) {
                PairingTokenResult.Success(pairingUrl, code, expiresAt)
            } else {
                PairingTokenResult.Error(result.httpCode, "invalid_response")
            }
        } catch (_: Exception) {
            // A missing field makes getString throw and an unparsable body makes JSONObject throw,
            // and both end here as invalid_response.
            PairingTokenResult.Error(result.httpCode, "invalid_response")
        }
    }

    fun checkPairingDeviceStatus(deviceId: String, key: String): PairingStatusResult {
        val payload = JSONObject().apply {
            put("device_id", deviceId)
            put("key", key)
        }
        val result = postJson("$baseUrl/api/public/device-status", payload)
        result.error?.let {
            return PairingStatusResult.Error(result.httpCode, it, networkError = result.networkError)
        }
        return try {
            val json = JSONObject(result.body.orEmpty())
            // An unrecognised status returns unknown_status straight out of the function, and as a
            // plain return it bypasses the catch below.
            val status = when (json.getString("status")) {
                "active" -> PairingDeviceStatus.ACTIVE
                "not_registered" -> PairingDeviceStatus.NOT_REGISTERED
                "pending" -> PairingDeviceStatus.PENDING
                "expired" -> PairingDeviceStatus.EXPIRED
                "blocked" -> PairingDeviceStatus.BLOCKED
                else -> return PairingStatusResult.Error(result.httpCode, "unknown_status")
            }
            PairingStatusResult.Success(status)
        } catch (_: Exception) {
            PairingStatusResult.Error(result.httpCode, "invalid_response")
        }
    }

    // Posts the payload as JSON; non-2xx responses yield the server's "error" field when present.
    private fun postJson(url: String, payload: JSONObject): HttpResult {
        val apiKey = "YOUR_PUBLISHABLE_API_KEY"
        if (apiKey.isBlank()) return HttpResult(null, null, "missing_api_key")
        val bodyStr = payload.toString()
        // The limit counts UTF-8 bytes rather than characters, so non-ASCII text fills it faster;
        // a 2049-byte payload gets payload_too_large and no request is sent.
        if (bodyStr.toByteArray(Charsets.UTF_8).size > 2048) {
            return HttpResult(null, null, "payload_too_large")
        }
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("apikey", apiKey)
            .post(bodyStr.toRequestBody(JSON_TYPE))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A non-2xx body of {"error":"device_unknown"} yields "device_unknown", while
                    // a non-JSON body or one without that field yields "http_error".
                    val parsedError = try { JSONObject(bodyStr).optString("error", "http_error") } catch (_: Exception) { "http_error" }
                    HttpResult(response.code, null, parsedError)
                } else {
                    HttpResult(response.code, bodyStr)
                }
            }
        } catch (e: IOException) {
            // Only IOException, which includes timeouts, is caught and flagged networkError; other
            // exceptions reach the caller.
            HttpResult(null, null, "network_error", networkError = true)
        }
    }

    /**
     * A non-null error means failure, and httpCode is null when no response arrived.
     */
    private data class HttpResult(
        val httpCode: Int?,
        val body: String?,
        val error: String? = null,
        val networkError: Boolean = false,
    )

    companion object {
        private const val DEFAULT_BASE_URL = "https://pairing-panel.example"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
