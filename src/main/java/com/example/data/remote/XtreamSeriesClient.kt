package com.example.data.remote

import android.os.SystemClock
import android.util.Log
import com.example.domain.model.EpisodeItem
import com.example.domain.model.SeasonItem
import com.example.domain.model.SeriesDetails
import com.example.domain.model.SeriesDetailsLoadResult
import com.example.domain.model.SeriesItem
import com.example.domain.model.SeriesLoadResult
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assistente responsável por consultar as listas de séries e detalhes de episódios nas APIs Xtream.
 */
class XtreamSeriesClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
) {
    companion object {
        private const val TAG = "LCPlayer_Series"

        fun buildSeriesUrl(dns: String, username: String, password: String, categoryId: String? = null): String {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            
            // Se categoryId for null ou vazio, não passamos o filtro de category_id (será uma carga geral)
            val categoryParam = if (!categoryId.isNullOrBlank()) {
                "&category_id=${URLEncoder.encode(categoryId.trim(), "UTF-8")}"
            } else {
                ""
            }
            return "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=get_series$categoryParam"
        }

        fun buildSeriesInfoUrl(dns: String, username: String, password: String, seriesId: String): String {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            val encodedSeries = URLEncoder.encode(seriesId.trim(), "UTF-8")
            return "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=get_series_info&series_id=$encodedSeries"
        }

        private fun extractSafeHost(dns: String): String {
            return try {
                dns.trim()
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore("/")
            } catch (e: Exception) {
                "servidor"
            }
        }
    }

    private sealed class SeriesFetchResponse {
        data class Success(val series: List<SeriesItem>) : SeriesFetchResponse()
        data class AuthError(val message: String) : SeriesFetchResponse()
        data class NetworkError(val message: String) : SeriesFetchResponse()
    }

    fun fetchSeriesForCategory(
        dns: String,
        username: String,
        password: String,
        categoryId: String,
        categoryName: String
    ): SeriesLoadResult {
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return SeriesLoadResult.AuthError("Credenciais não configuradas para esta lista", categoryId)
        }

        val safeHost = extractSafeHost(dns)
        val startMs = SystemClock.elapsedRealtime()
        Log.i(TAG, "Iniciando busca de séries: categoria='$categoryName" + "" + "$categoryId), host=$safeHost")

        // 1. Executa consulta direta otimizada filtrando por category_id no servidor
        val directUrl = try {
            buildSeriesUrl(dns, username, password, categoryId)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao construir URL para get_series category_id=$categoryId", e)
            return SeriesLoadResult.NetworkError("Não foi possível construir requisição para o servidor", categoryId)
        }

        val directResponse = executeSeriesListRequest(
            url = directUrl,
            safeHost = safeHost,
            isDirect = true
        )

        when (directResponse) {
            is SeriesFetchResponse.Success -> {
                val loadTimeMs = SystemClock.elapsedRealtime() - startMs
                val filteredSeries = directResponse.series.filter { it.matchesCategory(categoryId) }

                Log.i(TAG, "Resposta get_series obtida em ${loadTimeMs}ms: total=${directResponse.series.size}, séries da categoria '$categoryName'=${filteredSeries.size}")

                if (filteredSeries.isNotEmpty()) {
                    return SeriesLoadResult.Success(
                        series = filteredSeries,
                        categoryId = categoryId,
                        filterStrategyUsed = if (directResponse.series.size == filteredSeries.size) {
                            "API direta get_series por category_id"
                        } else {
                            "API direta get_series com filtragem local"
                        }
                    )
                }

                // Tentamos automaticamente a carga geral get_series e filtramos manualmente
                Log.d(TAG, "Consulta direta get_series retornou 0 séries. Tentando fallback...")
                return executeFallbackSeries(dns, username, password, safeHost, categoryId, categoryName)
                    ?: SeriesLoadResult.Empty(
                        "Nenhuma série encontrada nesta categoria",
                        categoryId,
                        "API direta get_series (0 séries encontradas)"
                    )
            }
            is SeriesFetchResponse.AuthError -> {
                return SeriesLoadResult.AuthError(directResponse.message, categoryId)
            }
            is SeriesFetchResponse.NetworkError -> {
                Log.w(TAG, "Consulta direta get_series falhou (${directResponse.message}). Tentando fallback...")
                return executeFallbackSeries(dns, username, password, safeHost, categoryId, categoryName)
                    ?: SeriesLoadResult.NetworkError(directResponse.message, categoryId)
            }
        }
    }

    fun fetchAllSeries(
        dns: String,
        username: String,
        password: String
    ): SeriesLoadResult {
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return SeriesLoadResult.AuthError("Credenciais não configuradas para esta lista", "")
        }

        val safeHost = extractSafeHost(dns)
        val url = try {
            buildSeriesUrl(dns, username, password)
        } catch (e: Exception) {
            return SeriesLoadResult.NetworkError("Não foi possível construir a pesquisa de séries", "")
        }

        val response = executeSeriesListRequest(url, safeHost, isDirect = false)
        return when (response) {
            is SeriesFetchResponse.Success -> {
                if (response.series.isEmpty()) {
                    SeriesLoadResult.Empty("Nenhuma série encontrada", "", "Pesquisa geral de Séries")
                } else {
                    SeriesLoadResult.Success(response.series, "", "Pesquisa geral de Séries")
                }
            }
            is SeriesFetchResponse.AuthError -> SeriesLoadResult.AuthError(response.message, "")
            is SeriesFetchResponse.NetworkError -> SeriesLoadResult.NetworkError(response.message, "")
        }
    }

    private fun executeFallbackSeries(
        dns: String,
        username: String,
        password: String,
        safeHost: String,
        categoryId: String,
        categoryName: String
    ): SeriesLoadResult? {
        val url = try {
            buildSeriesUrl(dns, username, password, categoryId = null)
        } catch (e: Exception) {
            return null
        }

        val fallbackStart = SystemClock.elapsedRealtime()
        val response = executeSeriesListRequest(url, safeHost, isDirect = false)

        if (response is SeriesFetchResponse.Success) {
            val fallbackLoadTime = SystemClock.elapsedRealtime() - fallbackStart
            // Filtra manualmente de acordo com o category_id
            val filteredFallback = response.series.filter { it.matchesCategory(categoryId) }
            Log.i(TAG, "Fallback get_series geral concluído em ${fallbackLoadTime}ms: total=${response.series.size}, correspondentes para '$categoryName'=${filteredFallback.size}")

            return if (filteredFallback.isNotEmpty()) {
                SeriesLoadResult.Success(filteredFallback, categoryId, "Fallback get_series geral + filtro local")
            } else {
                SeriesLoadResult.Empty("Nenhuma série encontrada nesta categoria", categoryId, "Fallback get_series geral (0 séries)")
            }
        }

        return null
    }

    private fun SeriesItem.matchesCategory(targetCategoryId: String): Boolean {
        if (targetCategoryId.isBlank()) return true
        if (this.categoryId.isBlank()) return false
        return this.categoryId.trim() == targetCategoryId.trim()
    }

    private fun executeSeriesListRequest(
        url: String,
        safeHost: String,
        isDirect: Boolean
    ): SeriesFetchResponse {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "LCPlayer/1.0 (Android TV)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val code = response.code
                val rawBody = response.body?.string()?.trim().orEmpty()

                Log.d(
                    TAG,
                    "Resposta HTTP get_series [${if (isDirect) "Direta" else "Fallback"}]: code=$code, bytes=${rawBody.length}, host=$safeHost"
                )

                when {
                    code == 401 || code == 403 -> SeriesFetchResponse.AuthError("Não foi possível autenticar esta lista")
                    code in 500..599 -> SeriesFetchResponse.NetworkError("O servidor de conteúdo retornou erro interno ($code)")
                    code != 200 -> SeriesFetchResponse.NetworkError("Erro ao comunicar com o servidor ($code)")
                    else -> parseSeriesListJson(rawBody)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exceção ao consultar lista de séries (host=$safeHost)", e)
            SeriesFetchResponse.NetworkError("Falha ao comunicar com o servidor de séries")
        }
    }

    private fun parseSeriesListJson(rawBody: String): SeriesFetchResponse {
        if (rawBody.isBlank()) {
            return SeriesFetchResponse.Success(emptyList())
        }

        val parsedList = mutableListOf<SeriesItem>()
        try {
            if (rawBody.startsWith("[")) {
                val rootArray = JSONArray(rawBody)
                for (i in 0 until rootArray.length()) {
                    val obj = rootArray.optJSONObject(i) ?: continue
                    parseSingleSeriesObject(obj)?.let { parsedList.add(it) }
                }
            } else if (rawBody.startsWith("{")) {
                val rootObj = JSONObject(rawBody)
                val keys = rootObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val obj = rootObj.optJSONObject(key) ?: continue
                    parseSingleSeriesObject(obj)?.let { parsedList.add(it) }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao interpretar JSON de séries", e)
            return SeriesFetchResponse.NetworkError("Erro ao processar dados de séries")
        }

        return SeriesFetchResponse.Success(parsedList)
    }

    private fun parseSingleSeriesObject(obj: JSONObject): SeriesItem? {
        val seriesId = obj.optString("series_id").ifBlank { obj.optString("") }.trim()
        if (seriesId.isBlank()) return null

        val name = obj.optString("name").ifBlank { obj.optString("title") }.trim().ifBlank { "Série $seriesId" }
        val coverRaw = obj.optString("cover").ifBlank { obj.optString("stream_icon") }.trim()
        val cover = coverRaw.takeIf { it.isNotBlank() && it != "null" }
        val plot = obj.optString("plot").trim().takeIf { it.isNotBlank() }
        val rating = obj.optString("rating").trim().takeIf { it.isNotBlank() }
        val rating5based = if (obj.has("")) obj.optDouble("", -1.0).takeIf { it >= 0.0 } else null
        val genre = obj.optString("genre").trim().takeIf { it.isNotBlank() }
        val releaseDate = obj.optString("releaseDate").ifBlank { obj.optString("release_date") }.trim().takeIf { it.isNotBlank() }
        val categoryId = obj.optString("category_id").trim()
        val episodeRunTime = obj.optString("episode_run_time").trim().takeIf { it.isNotBlank() }
        val added = obj.optString("added").trim().takeIf { it.isNotBlank() }
        val lastModified = obj.optString("last_modified").trim().takeIf { it.isNotBlank() }

        return SeriesItem(
            seriesId = seriesId,
            name = name,
            cover = cover,
            plot = plot,
            rating = rating,
            rating5based = rating5based,
            genre = genre,
            releaseDate = releaseDate,
            categoryId = categoryId,
            episodeRunTime = episodeRunTime,
            added = added,
            lastModified = lastModified
        )
    }

    fun fetchSeriesDetails(
        dns: String,
        username: String,
        password: String,
        seriesId: String
    ): SeriesDetailsLoadResult {
        if (dns.isBlank() || username.isBlank() || password.isBlank() || seriesId.isBlank()) {
            return SeriesDetailsLoadResult.Error("Credenciais ou ID da série inválidos")
        }

        val safeHost = extractSafeHost(dns)
        val startMs = SystemClock.elapsedRealtime()
        Log.i(TAG, "Buscando detalhes da série: series_id=$seriesId, host=$safeHost")

        val url = try {
            buildSeriesInfoUrl(dns, username, password, seriesId)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao construir URL de get_series_info para series_id=$seriesId", e)
            return SeriesDetailsLoadResult.Error("Não foi possível criar requisição para os detalhes da série")
        }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "LCPlayer/1.0 (Android TV)")
            .get()
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val loadTimeMs = SystemClock.elapsedRealtime() - startMs
                val code = response.code
                val rawBody = response.body?.string()?.trim().orEmpty()

                Log.d(TAG, "Resposta HTTP get_series_info: code=$code, bytes=${rawBody.length}, duration=${loadTimeMs}ms, host=$safeHost")

                if (code != 200 || rawBody.isBlank()) {
                    return SeriesDetailsLoadResult.Error("Servidor retornou erro $code ao buscar detalhes da série")
                }

                parseSeriesDetailsJson(rawBody, seriesId)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exceção ao consultar detalhes da série series_id=$seriesId", e)
            SeriesDetailsLoadResult.Error("Falha de comunicação ao carregar episódios da série")
        }
    }

    private fun parseSeriesDetailsJson(rawBody: String, seriesId: String): SeriesDetailsLoadResult {
        try {
            if (!rawBody.startsWith("{")) {
                return SeriesDetailsLoadResult.Error("Resposta de detalhes em formato incompatível")
            }

            val rootObj = JSONObject(rawBody)
            
            // 1. Lê dados de info da série
            val infoObj = rootObj.optJSONObject("info")
            val title = infoObj?.let { it.optString("name").ifBlank { it.optString("title") }.trim() }?.ifBlank { "Série $seriesId" } ?: "Série $seriesId"
            val coverRaw = infoObj?.let { it.optString("cover").ifBlank { it.optString("stream_icon") }.trim() } ?: ""
            val cover = coverRaw.takeIf { it.isNotBlank() && it != "null" }
            val plot = infoObj?.let { it.optString("plot").trim().takeIf { p -> p.isNotBlank() } }
            val rating = infoObj?.let { it.optString("rating").trim().takeIf { r -> r.isNotBlank() } }
            val genre = infoObj?.let { it.optString("genre").trim().takeIf { g -> g.isNotBlank() } }
            val releaseDate = infoObj?.let { it.optString("releaseDate").ifBlank { it.optString("release_date") }.trim().takeIf { rd -> rd.isNotBlank() } }

            // 2. Lê episódios agrupados por temporada (chaves do objeto episodes)
            val episodesBySeason = mutableMapOf<Int, MutableList<EpisodeItem>>()
            
            val episodesObj = rootObj.optJSONObject("episodes")
            if (episodesObj != null) {
                val keysIterator = episodesObj.keys()
                while (keysIterator.hasNext()) {
                    val seasonKeyStr = keysIterator.next()
                    val seasonNum = seasonKeyStr.toIntOrNull() ?: continue
                    val episodeArray = episodesObj.optJSONArray(seasonKeyStr) ?: continue

                    val seasonEpisodes = episodesBySeason.getOrPut(seasonNum) { mutableListOf() }
                    for (i in 0 until episodeArray.length()) {
                        val epObj = episodeArray.optJSONObject(i) ?: continue
                        val episodeItem = parseSingleEpisodeObject(epObj, seasonNum)
                        if (episodeItem != null) {
                            seasonEpisodes.add(episodeItem)
                        }
                    }
                }
            } else {
                // 'episodes' também pode vir como um array simples em vez de um objeto de chaves
                val episodesArray = rootObj.optJSONArray("episodes")
                if (episodesArray != null) {
                    for (i in 0 until episodesArray.length()) {
                        val epObj = episodesArray.optJSONObject(i) ?: continue
                        val sNum = epObj.optInt("season", epObj.optInt("season_num", 1))
                        val episodeItem = parseSingleEpisodeObject(epObj, sNum)
                        if (episodeItem != null) {
                            episodesBySeason.getOrPut(sNum) { mutableListOf() }.add(episodeItem)
                        }
                    }
                }
            }

            // 3. Lê lista de temporadas metadados
            val seasonsList = mutableListOf<SeasonItem>()
            val seasonsArray = rootObj.optJSONArray("seasons")
            if (seasonsArray != null && seasonsArray.length() > 0) {
                for (i in 0 until seasonsArray.length()) {
                    val sObj = seasonsArray.optJSONObject(i) ?: continue
                    val sNum = sObj.optInt("season_number", sObj.optInt("season", i + 1))
                    val sName = sObj.optString("name").ifBlank { if (sNum == 0) "Especial" else "Temporada $sNum" }
                    val sEpCount = sObj.optInt("episode_count", episodesBySeason[sNum]?.size ?: 0)
                    val sCoverRaw = sObj.optString("cover").trim()
                    val sCover = sCoverRaw.takeIf { it.isNotBlank() && it != "null" } ?: cover
                    val sAir = sObj.optString("").takeIf { it.isNotBlank() }

                    seasonsList.add(
                        SeasonItem(
                            seasonNumber = sNum,
                            name = sName,
                            episodeCount = sEpCount,
                            airDate = sAir,
                            cover = sCover
                        )
                    )
                }
            }

            // Caso a API retorne 'episodes' mas não especifique as seasons (fallback genérico)
            if (seasonsList.isEmpty() && episodesBySeason.isNotEmpty()) {
                episodesBySeason.keys.sorted().forEach { sNum ->
                    seasonsList.add(
                        SeasonItem(
                            seasonNumber = sNum,
                            name = if (sNum == 0) "Especial" else "Temporada $sNum",
                            episodeCount = episodesBySeason[sNum]?.size ?: 0,
                            cover = cover
                        )
                    )
                }
            }

            // Ordena as temporadas numericamente (T0 = Especiais por último)
            seasonsList.sortBy { if (it.seasonNumber == 0) 999 else it.seasonNumber }

            val totalEpisodes = episodesBySeason.values.sumOf { it.size }
            Log.i(TAG, "Detalhes da série 'title' carregados: ${seasonsList.size} temporadas, $totalEpisodes episódios no total")

            return SeriesDetailsLoadResult.Success(
                SeriesDetails(
                    seriesId = seriesId,
                    title = title,
                    cover = cover,
                    plot = plot,
                    rating = rating,
                    genre = genre,
                    releaseDate = releaseDate,
                    seasons = seasonsList,
                    episodesBySeason = episodesBySeason
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao interpretar JSON de get_series_info para series_id=$seriesId", e)
            return SeriesDetailsLoadResult.Error("Erro ao processar episódios da série")
        }
    }

    private fun parseSingleEpisodeObject(obj: JSONObject, seasonNum: Int): EpisodeItem? {
        val episodeId = obj.optString("").ifBlank { obj.optString("episode_id") }.trim()
        if (episodeId.isBlank()) return null

        val episodeNum = obj.optInt("episode_num", obj.optInt("episode", 1))
        val titleRaw = obj.optString("title").ifBlank { obj.optString("name") }.trim()
        val title = titleRaw.ifBlank { "Episódio $episodeNum" }
        
        val containerExt = obj.optString("container_extension")
            .ifBlank { obj.optString("extension") }
            .trim()
            .removePrefix(".")
            .ifBlank { "mkv" }

        // Campos lidos do objeto interno "info" do episódio
        val infoObj = obj.optJSONObject("info")
        val plot = infoObj?.let { it.optString("plot").ifBlank { obj.optString("plot") }.trim().takeIf { p -> p.isNotBlank() } }
        
        val imageRaw = infoObj?.let { it.optString("movie_image").ifBlank { it.optString("image") }.ifBlank { obj.optString("movie_image") }.trim() } ?: ""
        val image = imageRaw.takeIf { it.isNotBlank() && it != "null" }
        
        val duration = infoObj?.let { it.optString("duration").ifBlank { obj.optString("duration") }.trim().takeIf { d -> d.isNotBlank() } }
        val rating = infoObj?.let { it.optString("rating").ifBlank { obj.optString("rating") }.trim().takeIf { r -> r.isNotBlank() } }
        val releaseDate = infoObj?.let { it.optString("releasedate").ifBlank { it.optString("release_date") }.ifBlank { obj.optString("releaseDate") }.trim().takeIf { rd -> rd.isNotBlank() } }

        return EpisodeItem(
            id = episodeId,
            episodeNum = episodeNum,
            seasonNum = seasonNum,
            title = title,
            containerExtension = containerExt,
            plot = plot,
            image = image,
            duration = duration,
            rating = rating,
            releaseDate = releaseDate
        )
    }
}
