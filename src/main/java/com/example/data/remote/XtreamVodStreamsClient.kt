package com.example.data.remote

import android.os.SystemClock
import android.util.Log

import com.example.domain.model.VodDetails
import com.example.domain.model.VodDetailsLoadResult
import com.example.domain.model.VodMovie
import com.example.domain.model.VodStreamsLoadResult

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
 * Consulta filmes (VOD) e detalhes de filmes de uma lista Xtream Codes,
 * usando OkHttp e a API `player_api.php`.
 */
class XtreamVodStreamsClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
) {

    companion object {
        private const val TAG = "LCPlayer_VodStreams"

        /**
         * Monta a URL exata da API Xtream para listar filmes VOD.
         *
         * Quando [categoryId] é informado, a chamada é direta:
         * `[DNS]/player_api.php?username=[USER]&password=[PASS]&action=get_vod_streams&category_id=[CATEGORY_ID]`
         *
         * Sem [categoryId], traz todos os VOD do servidor (fallback).
         */
        @Throws(UnsupportedEncodingException::class)
        fun buildVodStreamsUrl(dns: String, username: String, password: String, categoryId: String? = null): String {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            var url = "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=get_vod_streams"
            if (!categoryId.isNullOrBlank()) {
                url += "&category_id=${URLEncoder.encode(categoryId.trim(), "UTF-8")}"
            }
            return url
        }

        /**
         * Monta a URL para buscar informações detalhadas de um VOD específico:
         * `[DNS]/player_api.php?username=[USER]&password=[PASS]&action=get_vod_info&vod_id=[VOD_ID]`
         */
        @Throws(UnsupportedEncodingException::class)
        fun buildVodInfoUrl(dns: String, username: String, password: String, vodId: String): String {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            val encodedVodId = URLEncoder.encode(vodId.trim(), "UTF-8")
            return "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=get_vod_info&vod_id=$encodedVodId"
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
     * Busca os filmes VOD de uma categoria específica da lista.
     * Prioriza consulta direta usando `category_id`. Se não encontrar nenhum resultado ou a consulta falhar,
     * aplica fallback local de filtragem a partir do endpoint geral `get_vod_streams`.
     */
    fun fetchVodStreamsForCategory(
        dns: String,
        username: String,
        password: String,
        categoryId: String,
        categoryName: String
    ): VodStreamsLoadResult {
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return VodStreamsLoadResult.AuthError(
                displayMessage = "Credenciais não configuradas para esta lista",
                categoryId = categoryId
            )
        }

        val safeHost = extractSafeHost(dns)
        val start = SystemClock.elapsedRealtime()

        Log.i(TAG, "Iniciando busca de filmes: categoria='$categoryName" + "" + "$categoryId), host=$safeHost")

        // 1. Tentativa direta por category_id
        val directUrl = try {
            buildVodStreamsUrl(dns, username, password, categoryId)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao construir URL direta para VOD category_id=$categoryId", e)
            return VodStreamsLoadResult.NetworkError(
                displayMessage = "Não foi possível construir requisição para o servidor",
                categoryId = categoryId
            )
        }

        val directResult = executeVodRequest(directUrl, safeHost, isDirect = true)
        when (directResult) {
            is VodFetchResponse.Success -> {
                val elapsed = SystemClock.elapsedRealtime() - start
                val allMovies = directResult.movies
                // Filtra localmente pela categoria atual
                val matchedMovies = allMovies.filter { movieMatchesCategory(it, categoryId) }

                Log.i(TAG, "Resposta VOD direta obtida em ${elapsed}ms: total recebido=${allMovies.size}, filmes correspondentes para '$categoryName'=${matchedMovies.size}")

                if (matchedMovies.isNotEmpty()) {
                    return VodStreamsLoadResult.Success(
                        movies = matchedMovies,
                        categoryId = categoryId,
                        filterStrategyUsed = if (allMovies.size == matchedMovies.size) "API direta VOD por category_id" else "API direta VOD com filtragem local por category_id"
                    )
                }

                Log.d(TAG, "Consulta direta VOD retornou 0 filmes. Tentando fallback (get_vod_streams geral)...")
            }

            is VodFetchResponse.AuthError -> {
                // Erro de autenticação não adianta tentar fallback
                return VodStreamsLoadResult.AuthError(
                    displayMessage = directResult.message,
                    categoryId = categoryId
                )
            }

            is VodFetchResponse.NetworkError -> {
                Log.w(TAG, "Consulta direta VOD falhou (${directResult.message}). Tentando fallback...")
            }
        }

        // 2. Fallback: Tenta o get_vod_streams geral e faz a busca local
        val fallbackUrl = try {
            buildVodStreamsUrl(dns, username, password, null)
        } catch (e: Exception) {
            null
        }

        if (fallbackUrl != null) {
            val fallbackStart = SystemClock.elapsedRealtime()
            val fallbackResult = executeVodRequest(fallbackUrl, safeHost, isDirect = false)
            if (fallbackResult is VodFetchResponse.Success) {
                val elapsed = SystemClock.elapsedRealtime() - fallbackStart
                val allMovies = fallbackResult.movies
                val matchedMovies = allMovies.filter { movieMatchesCategory(it, categoryId) }

                Log.i(TAG, "Fallback VOD geral concluído em ${elapsed}ms: total=${allMovies.size}, correspondentes para '$categoryName'=${matchedMovies.size}")

                if (matchedMovies.isNotEmpty()) {
                    return VodStreamsLoadResult.Success(
                        movies = matchedMovies,
                        categoryId = categoryId,
                        filterStrategyUsed = "Fallback get_vod_streams geral + filtro local"
                    )
                } else {
                    return VodStreamsLoadResult.Empty(
                        displayMessage = "Nenhum filme encontrado nesta categoria",
                        categoryId = categoryId,
                        filterStrategyUsed = "Fallback get_vod_streams geral (0 filmes)"
                    )
                }
            }
        }

        // Fallback sem resultado: mantém o erro de rede da consulta direta ou informa lista vazia
        return if (directResult is VodFetchResponse.NetworkError) {
            VodStreamsLoadResult.NetworkError(
                displayMessage = directResult.message,
                categoryId = categoryId
            )
        } else {
            VodStreamsLoadResult.Empty(
                displayMessage = "Nenhum filme encontrado nesta categoria",
                categoryId = categoryId,
                filterStrategyUsed = "API direta VOD (0 filmes encontrados)"
            )
        }
    }

    /**
     * Faz o fetch de todos os filmes VOD da lista, sem filtro de categoria.
     */
    fun fetchAllVodStreams(dns: String, username: String, password: String): VodStreamsLoadResult {
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return VodStreamsLoadResult.AuthError(
                displayMessage = "Credenciais não configuradas para esta lista",
                categoryId = ""
            )
        }

        val safeHost = extractSafeHost(dns)
        val url = try {
            buildVodStreamsUrl(dns, username, password, null)
        } catch (e: Exception) {
            return VodStreamsLoadResult.NetworkError(
                displayMessage = "Não foi possível construir a pesquisa de filmes",
                categoryId = ""
            )
        }

        val result = executeVodRequest(url, safeHost, isDirect = false)
        return when (result) {
            is VodFetchResponse.Success -> {
                if (result.movies.isEmpty()) {
                    VodStreamsLoadResult.Empty(
                        displayMessage = "Nenhum filme encontrado",
                        categoryId = "",
                        filterStrategyUsed = "Pesquisa geral VOD"
                    )
                } else {
                    VodStreamsLoadResult.Success(
                        movies = result.movies,
                        categoryId = "",
                        filterStrategyUsed = "Pesquisa geral VOD"
                    )
                }
            }
            is VodFetchResponse.AuthError -> {
                VodStreamsLoadResult.AuthError(result.message, "")
            }
            is VodFetchResponse.NetworkError -> {
                VodStreamsLoadResult.NetworkError(result.message, "")
            }
        }
    }

    /**
     * Valida se o filme pertence à categoria filtrada comparando os IDs de forma tolerante.
     */
    private fun movieMatchesCategory(movie: VodMovie, targetCategoryId: String): Boolean {
        if (targetCategoryId.isBlank()) return true
        if (movie.categoryId.isBlank()) return false
        return movie.categoryId.trim() == targetCategoryId.trim()
    }

    private sealed class VodFetchResponse {
        data class Success(val movies: List<VodMovie>) : VodFetchResponse()
        data class AuthError(val message: String) : VodFetchResponse()
        data class NetworkError(val message: String) : VodFetchResponse()
    }

    private fun executeVodRequest(url: String, safeHost: String, isDirect: Boolean): VodFetchResponse {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "LCPlayer/1.0 (Android TV)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val statusCode = response.code
                val contentType = response.header("Content-Type").orEmpty()
                val bodyText = response.body?.string().orEmpty().trim()

                Log.d(TAG, "Resposta HTTP VOD [${if (isDirect) "Direta" else "Fallback"}]: code=$statusCode, tipo=$contentType, bytes=${bodyText.length}, host=$safeHost")

                when (statusCode) {
                    401, 403 -> VodFetchResponse.AuthError("Não foi possível autenticar esta lista")
                    in 500..599 -> VodFetchResponse.NetworkError("O servidor de conteúdo retornou erro interno ($statusCode)")
                    200 -> parseVodJson(bodyText)
                    else -> VodFetchResponse.NetworkError("Erro ao comunicar com o servidor ($statusCode)")
                }
            }
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Timeout ao consultar filmes VOD (host=$safeHost)", e)
            VodFetchResponse.NetworkError("O servidor demorou para responder")
        } catch (e: UnknownHostException) {
            Log.e(TAG, "DNS / sem conexão ao consultar filmes VOD (host=$safeHost)", e)
            VodFetchResponse.NetworkError("Sem conexão com a internet")
        } catch (e: ConnectException) {
            Log.e(TAG, "Conexão recusada ao consultar filmes VOD (host=$safeHost)", e)
            VodFetchResponse.NetworkError("Não foi possível conectar ao servidor de conteúdo")
        } catch (e: IOException) {
            Log.e(TAG, "Erro I/O ao consultar filmes VOD (host=$safeHost)", e)
            VodFetchResponse.NetworkError("Falha de rede ao carregar filmes")
        } catch (e: Exception) {
            Log.e(TAG, "Exceção inesperada ao consultar filmes VOD", e)
            VodFetchResponse.NetworkError("Erro inesperado ao consultar filmes")
        }
    }

    private fun parseVodJson(rawBody: String): VodFetchResponse {
        if (rawBody.isBlank()) return VodFetchResponse.Success(emptyList())

        val list = mutableListOf<VodMovie>()

        try {
            if (rawBody.startsWith("[")) {
                val arr = JSONArray(rawBody)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    parseSingleMovieObject(obj)?.let { list.add(it) }
                }
            } else if (rawBody.startsWith("{")) {
                val obj = JSONObject(rawBody)
                val iterator = obj.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val nestedObj = obj.optJSONObject(key)
                    if (nestedObj != null) {
                        parseSingleMovieObject(nestedObj)?.let { list.add(it) }
                    }
                }
            } else {
                Log.w(TAG, "Formato JSON de VOD não reconhecido: ${rawBody.take(100)}")
                return VodFetchResponse.NetworkError("Resposta do servidor em formato incompatível")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao interpretar JSON de filmes VOD", e)
            return VodFetchResponse.NetworkError("Erro ao processar dados dos filmes")
        }

        return VodFetchResponse.Success(list)
    }

    private fun parseSingleMovieObject(obj: JSONObject): VodMovie? {
        val streamId = obj.optString("stream_id").ifBlank { obj.optString("") }.trim()
        if (streamId.isBlank()) return null

        val name = obj.optString("name").ifBlank { obj.optString("title") }.trim().ifBlank { "Filme $streamId" }
        val icon = obj.optString("stream_icon").ifBlank { obj.optString("cover") }.trim().takeIf { it.isNotBlank() && it != "null" }
        val rating = obj.optString("rating").trim().takeIf { it.isNotBlank() }
        val rating5 = if (obj.has("")) obj.optDouble("", -1.0).takeIf { it >= 0.0 } else null
        val containerExt = obj.optString("container_extension").ifBlank { obj.optString("extension") }.trim().removePrefix(".").ifBlank { "" }
        val catId = obj.optString("category_id").trim()
        val added = obj.optString("added").trim().takeIf { it.isNotBlank() }
        val directSource = obj.optString("direct_source").trim().takeIf { it.isNotBlank() }

        return VodMovie(
            streamId = streamId,
            name = name,
            streamIcon = icon,
            rating = rating,
            rating5based = rating5,
            containerExtension = containerExt,
            categoryId = catId,
            added = added,
            directSource = directSource
        )
    }

    /**
     * Faz o fetch e processa o JSON da API Xtream Codes 'get_vod_info' para extrair
     * os metadados do filme selecionado.
     */
    fun fetchVodDetails(
        dns: String,
        username: String,
        password: String,
        vodId: String
    ): VodDetailsLoadResult {
        if (dns.isBlank() || username.isBlank() || password.isBlank() || vodId.isBlank()) {
            return VodDetailsLoadResult.Error("Credenciais ou identificador do filme inválidos")
        }

        val safeHost = extractSafeHost(dns)
        val start = SystemClock.elapsedRealtime()

        Log.i(TAG, "Iniciando consulta de detalhes do filme vod_id='$vodId', host=$safeHost")

        val url = try {
            buildVodInfoUrl(dns, username, password, vodId)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao construir URL para get_vod_info vod_id=$vodId", e)
            return VodDetailsLoadResult.Error("Não foi possível construir requisição para o servidor")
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
                val bodyText = response.body?.string().orEmpty().trim()

                Log.i(TAG, "Resposta get_vod_info obtida em ${elapsed}ms: HTTP $statusCode, tamanho=${bodyText.length} bytes")

                when (statusCode) {
                    401, 403 -> VodDetailsLoadResult.Error("Acesso não autorizado pelo servidor ($statusCode)")
                    in 500..599 -> VodDetailsLoadResult.Error("O servidor de conteúdo retornou erro interno ($statusCode)")
                    200 -> {
                        if (bodyText.isBlank()) {
                            VodDetailsLoadResult.Error("Servidor retornou resposta vazia")
                        } else {
                            parseVodDetailsJson(bodyText, vodId)
                        }
                    }
                    else -> VodDetailsLoadResult.Error("Erro ao comunicar com o servidor ($statusCode)")
                }
            }
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Timeout ao consultar detalhes do filme (host=$safeHost)", e)
            VodDetailsLoadResult.Error("O servidor demorou para responder")
        } catch (e: UnknownHostException) {
            Log.e(TAG, "DNS / sem conexão ao consultar detalhes do filme (host=$safeHost)", e)
            VodDetailsLoadResult.Error("Sem conexão com a internet")
        } catch (e: ConnectException) {
            Log.e(TAG, "Conexão recusada ao consultar detalhes do filme (host=$safeHost)", e)
            VodDetailsLoadResult.Error("Não foi possível conectar ao servidor de conteúdo")
        } catch (e: IOException) {
            Log.e(TAG, "Erro I/O ao consultar detalhes do filme (host=$safeHost)", e)
            VodDetailsLoadResult.Error("Falha de rede ao carregar detalhes do filme")
        } catch (e: Exception) {
            Log.e(TAG, "Exceção inesperada ao consultar detalhes do filme", e)
            VodDetailsLoadResult.Error("Erro inesperado ao consultar detalhes do filme")
        }
    }

    private fun parseVodDetailsJson(rawBody: String, vodId: String): VodDetailsLoadResult {
        return try {
            val root = JSONObject(rawBody)
            val movieDataObj = root.optJSONObject("movie_data")
            val infoObj = root.optJSONObject("info") ?: movieDataObj ?: root

            val fallbackTitle = "Filme $vodId"

            val name = getSafeString(infoObj, movieDataObj, root, "name", "title") ?: fallbackTitle
            val movieImage = getSafeString(infoObj, movieDataObj, root, "movie_image", "stream_icon", "cover")
            val backdropPath = parseBackdropFromObject(infoObj) ?: movieDataObj?.let { parseBackdropFromObject(it) } ?: parseBackdropFromObject(root)
            val plot = getSafeString(infoObj, movieDataObj, root, "plot", "description")
            val cast = getSafeString(infoObj, movieDataObj, root, "cast", "actors")
            val director = getSafeString(infoObj, movieDataObj, root, "director")
            val genre = getSafeString(infoObj, movieDataObj, root, "genre")
            val releaseDate = getSafeString(infoObj, movieDataObj, root, "releaseDate", "release_date", "releasedate")
            val duration = getSafeString(infoObj, movieDataObj, root, "duration", "duration_secs")
            val rating = getSafeString(infoObj, movieDataObj, root, "rating")
            val mpaaRating = getSafeString(infoObj, movieDataObj, root, "mpaa", "age_rating")
            val containerExtension = getSafeString(infoObj, movieDataObj, root, "container_extension", "containerExtension", "extension")

            VodDetailsLoadResult.Success(
                VodDetails(
                    streamId = vodId,
                    title = name,
                    movieImage = movieImage,
                    backdrop = backdropPath,
                    plot = plot,
                    cast = cast,
                    director = director,
                    genre = genre,
                    releaseDate = releaseDate,
                    duration = duration,
                    rating = rating,
                    ageRating = mpaaRating,
                    containerExtension = containerExtension?.removePrefix(".")
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao interpretar JSON de get_vod_info para vod_id=$vodId", e)
            VodDetailsLoadResult.Error("Erro ao processar detalhes do filme")
        }
    }

    private fun getSafeString(
        infoObj: JSONObject?,
        movieDataObj: JSONObject?,
        rootObj: JSONObject?,
        vararg keys: String
    ): String? {
        val sources = listOfNotNull(infoObj, movieDataObj, rootObj)
        for (key in keys) {
            for (source in sources) {
                if (source.has(key) && !source.isNull(key)) {
                    val valStr = source.optString(key).trim()
                    if (valStr.isNotBlank() && valStr != "null") {
                        return valStr
                    }
                }
            }
        }
        return null
    }

    private fun parseBackdropFromObject(obj: JSONObject): String? {
        val possibleBackdropKeys = listOf("backdrop_path", "backdrop", "backdrops")
        for (key in possibleBackdropKeys) {
            if (obj.has(key) && !obj.isNull(key)) {
                val arr = obj.optJSONArray(key)
                if (arr != null && arr.length() > 0) {
                    val firstStr = arr.optString(0).trim()
                    if (firstStr.isNotBlank() && firstStr != "null") {
                        return firstStr
                    }
                }
                // Um array sem item utilizável não deve ser lido como texto
                if (arr != null) continue
                val singleStr = obj.optString(key).trim()
                if (singleStr.isNotBlank() && singleStr != "null") {
                    return singleStr
                }
            }
        }
        return null
    }
}
