/*
 * Loads Xtream live channels with blocking GETs to player_api.php action get_live_streams, either
 * for one category or for the whole server. fetchLiveStreamsForCategory first asks for the
 * category directly and filters the reply locally; if that yields no channels or fails with a
 * network error, it requests the full list and filters it with channelMatchesCategory, while an
 * AuthError from the direct call ends the search. Both entry points share executeLiveRequest,
 * which maps HTTP status and exceptions into the private LiveFetchResponse, and parseLiveJson,
 * which reads a JSON array or an object of channel objects. fetchAllLiveStreams tags its results
 * with an empty category id.
 */
package com.example.data.remote

import android.os.SystemClock
import android.util.Log

import com.example.domain.model.LiveStreamChannel
import com.example.domain.model.LiveStreamsLoadResult

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Consulta os canais ao vivo de uma lista Xtream Codes,
 * usando OkHttp e a API `player_api.php`.
 */
class XtreamLiveStreamsClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
) {

    companion object {
        private const val TAG = "LCPlayer_LiveStreams"

        /**
         * Monta a URL exata da API Xtream para listar canais ao vivo.
         *
         * Quando [categoryId] é informado, a chamada é direta:
         * `[DNS]/player_api.php?username=[USER]&password=[PASS]&action=get_live_streams&category_id=[CATEGORY_ID]`
         *
         * Sem [categoryId], traz todos os canais do servidor (fallback e pesquisa).
         */
        @Throws(UnsupportedEncodingException::class)
        fun buildLiveStreamsUrl(dns: String, username: String, password: String, categoryId: String? = null): String {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            // Both passes share this base; the category filter is appended only when an id is
            // given, so null or blank yields the unfiltered list used by the fallback and
            // fetchAllLiveStreams.
            var url = "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=get_live_streams"
            if (!categoryId.isNullOrBlank()) {
                // The id is trimmed and encoded like the credentials; e.g. category 7 appends
                // &category_id=7.
                url += "&category_id=${URLEncoder.encode(categoryId.trim(), "UTF-8")}"
            }
            return url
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
     * Busca os canais de uma categoria. Prioriza a consulta direta com `category_id`; se ela
     * não trouxer canais ou falhar, filtra localmente o resultado do `get_live_streams` geral.
     */
    fun fetchLiveStreamsForCategory(
        dns: String,
        username: String,
        password: String,
        categoryId: String,
        categoryName: String
    ): LiveStreamsLoadResult {
        // Blank credentials end the call with AuthError before any request is made.
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return LiveStreamsLoadResult.AuthError("Credenciais não configuradas para esta lista", categoryId)
        }

        val safeHost = extractSafeHost(dns)
        val start = SystemClock.elapsedRealtime()

        Log.i(TAG, "Iniciando busca de canais: categoria='$categoryName' ($categoryId), host=$safeHost")

        // 1. Tentativa direta por category_id
        val directUrl = try {
            buildLiveStreamsUrl(dns, username, password, categoryId)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao construir URL direta para canais category_id=$categoryId", e)
            return LiveStreamsLoadResult.NetworkError("Não foi possível construir requisição para o servidor", categoryId)
        }

        // The direct call runs first because it can return just the category's channels and spare
        // the full download.
        val directResult = executeLiveRequest(directUrl, safeHost, isDirect = true)
        when (directResult) {
            is LiveFetchResponse.Success -> {
                val elapsed = SystemClock.elapsedRealtime() - start
                // Servidores que ignoram category_id devolvem todos os canais: filtra localmente
                val matchedChannels = directResult.channels.filter { channelMatchesCategory(it, categoryId) }

                Log.i(TAG, "Resposta de canais direta obtida em ${elapsed}ms: total recebido=${directResult.channels.size}, canais de '$categoryName'=${matchedChannels.size}")

                // Only a non-empty match returns here; an empty match falls through to the
                // fallback instead of reporting Empty.
                if (matchedChannels.isNotEmpty()) {
                    return LiveStreamsLoadResult.Success(matchedChannels, categoryId)
                }

                Log.d(TAG, "Consulta direta de canais retornou 0 canais. Tentando fallback (get_live_streams geral)...")
            }

            is LiveFetchResponse.AuthError -> {
                // Erro de autenticação não adianta tentar fallback
                return LiveStreamsLoadResult.AuthError(directResult.message, categoryId)
            }

            is LiveFetchResponse.NetworkError -> {
                // A network-level failure of the direct call is remembered in directResult and
                // still allows the fallback.
                Log.w(TAG, "Consulta direta de canais falhou (${directResult.message}). Tentando fallback...")
            }
        }

        // 2. Fallback: get_live_streams geral com filtragem local
        val fallbackUrl = try {
            buildLiveStreamsUrl(dns, username, password, null)
        } catch (e: Exception) {
            // A failure to build this URL is swallowed as null, which skips the fallback and
            // leaves the direct result to decide the outcome.
            null
        }

        if (fallbackUrl != null) {
            // Timing restarts so the log shows the fallback's own duration rather than the total.
            val fallbackStart = SystemClock.elapsedRealtime()
            val fallbackResult = executeLiveRequest(fallbackUrl, safeHost, isDirect = false)
            // A failed fallback, including an AuthError, is not returned; control falls to the
            // final decision below.
            if (fallbackResult is LiveFetchResponse.Success) {
                val elapsed = SystemClock.elapsedRealtime() - fallbackStart
                val matchedChannels = fallbackResult.channels.filter { channelMatchesCategory(it, categoryId) }

                Log.i(TAG, "Fallback de canais geral concluído em ${elapsed}ms: total=${fallbackResult.channels.size}, correspondentes para '$categoryName'=${matchedChannels.size}")

                // Here Empty means the full list arrived but no channel carried the category id.
                return if (matchedChannels.isNotEmpty()) {
                    LiveStreamsLoadResult.Success(matchedChannels, categoryId)
                } else {
                    LiveStreamsLoadResult.Empty("Nenhum canal encontrado nesta categoria", categoryId)
                }
            }
        }

        // Fallback sem resultado: mantém o erro de rede da consulta direta ou informa lista vazia
        return if (directResult is LiveFetchResponse.NetworkError) {
            // For example, a direct timeout followed by a failed fallback reports the direct
            // call's message; a direct success with no matches followed by a failed fallback
            // reports Empty instead.
            LiveStreamsLoadResult.NetworkError(directResult.message, categoryId)
        } else {
            LiveStreamsLoadResult.Empty("Nenhum canal encontrado nesta categoria", categoryId)
        }
    }

    /**
     * Busca todos os canais ao vivo da lista, sem filtro de categoria (catálogo da pesquisa).
     */
    fun fetchAllLiveStreams(dns: String, username: String, password: String): LiveStreamsLoadResult {
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            // The category slot holds "" because this list is not tied to a category.
            return LiveStreamsLoadResult.AuthError("Credenciais não configuradas para esta lista", "")
        }

        val safeHost = extractSafeHost(dns)
        val url = try {
            buildLiveStreamsUrl(dns, username, password, null)
        } catch (e: Exception) {
            return LiveStreamsLoadResult.NetworkError("Não foi possível construir a pesquisa de canais", "")
        }

        // The unfiltered reply is returned as received, without channelMatchesCategory.
        return when (val result = executeLiveRequest(url, safeHost, isDirect = false)) {
            is LiveFetchResponse.Success -> {
                // A blank 200 body parses to an empty list and ends as Empty here.
                if (result.channels.isEmpty()) {
                    LiveStreamsLoadResult.Empty("Nenhum canal encontrado", "")
                } else {
                    LiveStreamsLoadResult.Success(result.channels, "")
                }
            }
            is LiveFetchResponse.AuthError -> LiveStreamsLoadResult.AuthError(result.message, "")
            is LiveFetchResponse.NetworkError -> LiveStreamsLoadResult.NetworkError(result.message, "")
        }
    }

    /**
     * Valida se o canal pertence à categoria filtrada comparando os IDs de forma tolerante.
     */
    private fun channelMatchesCategory(channel: LiveStreamChannel, targetCategoryId: String): Boolean {
        // A blank target accepts every channel; otherwise ids are compared as trimmed text, so "
        // 7" matches "7" while "07" does not.
        if (targetCategoryId.isBlank()) return true
        // A channel with no category_id never matches a specific category.
        if (channel.categoryId.isBlank()) return false
        return channel.categoryId.trim() == targetCategoryId.trim()
    }

    /**
     * Outcome of one HTTP call, letting fetchLiveStreamsForCategory decide on the fallback before
     * mapping to LiveStreamsLoadResult; parse and format failures travel as NetworkError.
     */
    private sealed class LiveFetchResponse {
        data class Success(val channels: List<LiveStreamChannel>) : LiveFetchResponse()
        data class AuthError(val message: String) : LiveFetchResponse()
        data class NetworkError(val message: String) : LiveFetchResponse()
    }

    /**
     * isDirect only labels the log line; the request is built the same way for both passes.
     */
    private fun executeLiveRequest(url: String, safeHost: String, isDirect: Boolean): LiveFetchResponse {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "LCPlayer/1.0 (Android TV)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val statusCode = response.code
                // Content-Type is read only for the debug log; parsing goes by the body's first
                // character.
                val contentType = response.header("Content-Type").orEmpty()
                val bodyText = response.body?.string().orEmpty().trim()

                Log.d(TAG, "Resposta HTTP canais [${if (isDirect) "Direta" else "Fallback"}]: code=$statusCode, tipo=$contentType, bytes=${bodyText.length}, host=$safeHost")

                // 401 and 403 become AuthError, 5xx and other non-200 codes NetworkError, and only
                // 200 reaches parseLiveJson.
                when (statusCode) {
                    401, 403 -> LiveFetchResponse.AuthError("Não foi possível autenticar esta lista")
                    in 500..599 -> LiveFetchResponse.NetworkError("O servidor de conteúdo retornou erro interno ($statusCode)")
                    200 -> parseLiveJson(bodyText)
                    else -> LiveFetchResponse.NetworkError("Erro ao comunicar com o servidor ($statusCode)")
                }
            }
        } catch (e: SocketTimeoutException) {
            // The specific network exceptions must stay ahead of the IOException branch, since
            // they are its subtypes.
            Log.e(TAG, "Timeout ao consultar canais (host=$safeHost)", e)
            LiveFetchResponse.NetworkError("O servidor demorou para responder")
        } catch (e: UnknownHostException) {
            Log.e(TAG, "DNS / sem conexão ao consultar canais (host=$safeHost)", e)
            LiveFetchResponse.NetworkError("Sem conexão com a internet")
        } catch (e: ConnectException) {
            Log.e(TAG, "Conexão recusada ao consultar canais (host=$safeHost)", e)
            LiveFetchResponse.NetworkError("Não foi possível conectar ao servidor de conteúdo")
        } catch (e: IOException) {
            Log.e(TAG, "Erro I/O ao consultar canais (host=$safeHost)", e)
            LiveFetchResponse.NetworkError("Falha de rede ao carregar canais")
        } catch (e: Exception) {
            Log.e(TAG, "Exceção inesperada ao consultar canais", e)
            LiveFetchResponse.NetworkError("Erro inesperado ao consultar canais")
        }
    }

    private fun parseLiveJson(rawBody: String): LiveFetchResponse {
        // A blank 200 body counts as success with no channels, so the caller may still try the
        // fallback or report Empty.
        if (rawBody.isBlank()) return LiveFetchResponse.Success(emptyList())

        val list = mutableListOf<LiveStreamChannel>()

        try {
            // Array and keyed-object bodies are both accepted; elements that are not objects are
            // skipped.
            if (rawBody.startsWith("[")) {
                val arr = JSONArray(rawBody)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    parseSingleChannelObject(obj)?.let { list.add(it) }
                }
            } else if (rawBody.startsWith("{")) {
                val obj = JSONObject(rawBody)
                val iterator = obj.keys()
                while (iterator.hasNext()) {
                    val nestedObj = obj.optJSONObject(iterator.next()) ?: continue
                    parseSingleChannelObject(nestedObj)?.let { list.add(it) }
                }
            } else {
                // Text that is neither array nor object is reported as NetworkError, which after a
                // direct request lets the fallback run.
                Log.w(TAG, "Formato JSON de canais não reconhecido: ${rawBody.take(100)}")
                return LiveFetchResponse.NetworkError("Resposta do servidor em formato incompatível")
            }
        } catch (e: Exception) {
            // Malformed JSON also maps to NetworkError so it follows the same fallback path.
            Log.e(TAG, "Erro ao interpretar JSON de canais", e)
            return LiveFetchResponse.NetworkError("Erro ao processar dados dos canais")
        }

        return LiveFetchResponse.Success(list)
    }

    private fun parseSingleChannelObject(obj: JSONObject): LiveStreamChannel? {
        val streamId = obj.optString("stream_id").trim()
        // Entries without a stream_id are dropped; "null" is the text optString gives for a JSON
        // null.
        if (streamId.isBlank() || streamId == "null") return null

        // A missing name becomes a label from the id, e.g. "Canal 101".
        val name = obj.optString("name").trim().ifBlank { "Canal $streamId" }
        val icon = obj.optString("stream_icon").trim().takeIf { it.isNotBlank() && it != "null" }
        val epgChannelId = obj.optString("epg_channel_id").trim().takeIf { it.isNotBlank() && it != "null" }
        // A num that is missing or not an integer becomes null instead of dropping the channel;
        // e.g. "12" gives 12 and "12a" gives null.
        val num = obj.optString("num").trim().toIntOrNull()

        // categoryId is kept as trimmed text, possibly empty, and is what channelMatchesCategory
        // compares against the requested id.
        return LiveStreamChannel(
            streamId = streamId,
            name = name,
            categoryId = obj.optString("category_id").trim(),
            streamIcon = icon,
            epgChannelId = epgChannelId,
            num = num
        )
    }
}
