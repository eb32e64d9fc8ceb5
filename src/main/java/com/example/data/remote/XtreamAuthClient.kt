/*
 * Checks Xtream Codes list credentials with one blocking GET to player_api.php and turns the
 * outcome into an XtreamAuthResult. testAuthentication rejects blank inputs, builds the URL
 * through buildAuthUrl, runs the call on the injected OkHttpClient and maps the HTTP status; only
 * a 200 body reaches parseAuthJson, which reads user_info. Exceptions thrown during the call are
 * caught from most specific to most general, each becoming a NetworkError with its own message.
 * Logs carry the host from extractSafeHost rather than the full URL. The call blocks, so callers
 * run it off the main thread.
 */
package com.example.data.remote

import android.os.SystemClock
import android.util.Log

import com.example.domain.model.XtreamAuthResult

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Testa a conexão de uma lista Xtream Codes: chamada `player_api.php` sem `action`,
 * que devolve `user_info` (auth, status, exp_date) quando as credenciais são aceitas.
 */
class XtreamAuthClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
) {

    companion object {
        private const val TAG = "LCPlayer_XtreamAuth"

        /**
         * Monta a URL de autenticação:
         * `[DNS]/player_api.php?username=[USER]&password=[PASS]`
         */
        @Throws(UnsupportedEncodingException::class)
        fun buildAuthUrl(dns: String, username: String, password: String): String {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            // Username and password are trimmed and form-encoded so characters such as & or spaces
            // cannot break the query string; for example a password a&b is sent as a%26b.
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            return "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass"
        }

        /** Extrai apenas o host/host:porta para logs seguros. */
        private fun extractSafeHost(dns: String): String {
            return try {
                dns.trim()
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore("/")
            } catch (_: Exception) {
                "servidor"
            }
        }
    }

    /**
     * Autentica a lista no servidor Xtream. `user_info.auth == 1` significa credenciais aceitas;
     * auth 0, HTTP 401 ou 403 significam usuário ou senha recusados.
     */
    fun testAuthentication(dns: String, username: String, password: String): XtreamAuthResult {
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return XtreamAuthResult.InvalidCredentials("Credenciais não configuradas para esta lista")
        }

        // Only the host part goes into the logs, leaving the query string with the credentials
        // out.
        val safeHost = extractSafeHost(dns)
        // Elapsed time uses a monotonic clock, so wall-clock changes do not skew the logged
        // duration.
        val start = SystemClock.elapsedRealtime()

        Log.i(TAG, "Iniciando teste de conexão, host=$safeHost")

        // An encoding failure returns a NetworkError early instead of throwing out of
        // testAuthentication.
        val url = try {
            buildAuthUrl(dns, username, password)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao construir URL de autenticação", e)
            return XtreamAuthResult.NetworkError("Não foi possível construir requisição para o servidor")
        }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "LCPlayer/1.0 (Android TV)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val elapsed = SystemClock.elapsedRealtime() - start
                val statusCode = response.code
                // A missing body becomes an empty string, which parseAuthJson reports as an empty
                // server response.
                val bodyText = response.body?.string().orEmpty().trim()

                Log.i(TAG, "Resposta de autenticação obtida em ${elapsed}ms: HTTP $statusCode, tamanho=${bodyText.length} bytes, host=$safeHost")

                // 401 and 403 mean refused credentials; 5xx and every other non-200 code, such as
                // 404, become ServerError with the code in the message.
                when (statusCode) {
                    401, 403 -> XtreamAuthResult.InvalidCredentials("Usuário ou senha inválidos")
                    in 500..599 -> XtreamAuthResult.ServerError("O servidor de conteúdo retornou erro interno ($statusCode)")
                    200 -> parseAuthJson(bodyText)
                    else -> XtreamAuthResult.ServerError("Erro ao comunicar com o servidor ($statusCode)")
                }
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException, UnknownHostException and ConnectException are IOException
            // subtypes, so they must be caught before the IOException branch or they would all get
            // its generic message.
            Log.e(TAG, "Timeout no teste de conexão (host=$safeHost)", e)
            XtreamAuthResult.NetworkError("O servidor demorou para responder")
        } catch (e: UnknownHostException) {
            Log.e(TAG, "DNS / sem conexão no teste de conexão (host=$safeHost)", e)
            XtreamAuthResult.NetworkError("Sem conexão com a internet")
        } catch (e: ConnectException) {
            Log.e(TAG, "Conexão recusada no teste de conexão (host=$safeHost)", e)
            XtreamAuthResult.NetworkError("Não foi possível conectar ao servidor de conteúdo")
        } catch (e: IOException) {
            Log.e(TAG, "Erro I/O no teste de conexão (host=$safeHost)", e)
            XtreamAuthResult.NetworkError("Falha de rede ao testar a conexão")
        } catch (e: Exception) {
            // Any other exception raised during the call or while reading the body becomes a
            // NetworkError as well.
            Log.e(TAG, "Exceção inesperada no teste de conexão", e)
            XtreamAuthResult.NetworkError("Erro inesperado ao testar a conexão")
        }
    }

    private fun parseAuthJson(rawBody: String): XtreamAuthResult {
        // A blank body is treated as a server fault, not as refused credentials.
        if (rawBody.isBlank()) return XtreamAuthResult.ServerError("Servidor retornou resposta vazia")

        return try {
            // JSONObject throws on a body that is not an object, such as an array or an HTML page;
            // the catch below turns that into a format error.
            val root = JSONObject(rawBody)
            // A JSON object with no user_info is reported as refused credentials.
            val userInfo = root.optJSONObject("user_info")
                ?: return XtreamAuthResult.InvalidCredentials("Usuário ou senha inválidos")

            // optInt accepts both 1 and "1"; a missing or non-numeric auth falls back to 0 and is
            // refused.
            if (userInfo.optInt("auth", 0) != 1) {
                Log.w(TAG, "Servidor recusou as credenciais (auth=${userInfo.optString("auth")})")
                return XtreamAuthResult.InvalidCredentials("Usuário ou senha inválidos")
            }

            // optString yields the text "null" for a JSON null, so that text is discarded along
            // with blanks; either way status becomes null.
            val status = userInfo.optString("status").trim().takeIf { it.isNotBlank() && it != "null" }
            val expDate = userInfo.optString("exp_date").trim().takeIf { it.isNotBlank() && it != "null" }

            Log.i(TAG, "Autenticação aceita: status=$status, exp_date=$expDate")

            XtreamAuthResult.Success(
                message = "Conexão realizada com sucesso",
                status = status,
                expDate = expDate
            )
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao interpretar JSON de autenticação", e)
            XtreamAuthResult.ServerError("Resposta do servidor em formato incompatível")
        }
    }
}
