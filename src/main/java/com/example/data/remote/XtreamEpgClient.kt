package com.example.data.remote

import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.example.domain.model.EpgProgram
import com.example.domain.model.ShortEpgFetchResult
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class XtreamEpgClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
) {
    companion object {
        private const val TAG = ""

        /**
         * Constructs a URL-encoded Xtream get_short_epg URL.
         */
        fun buildShortEpgUrl(
            dns: String,
            username: String,
            password: String,
            streamId: String,
            limit: Int = 2
        ): String {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            val encodedStreamId = URLEncoder.encode(streamId.trim(), "UTF-8")
            return "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=get_short_epg&stream_id=$encodedStreamId&limit=$limit"
        }

        /**
         * Helper to safely extract the host without query params or credentials for secure logging.
         */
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

        /**
         * Attempts to decode Base64 text if it looks like Base64, returning the
         * trimmed raw string if it does not, or if decoding fails.
         */
        fun decodeBase64IfNeeded(raw: String?): String {
            if (raw.isNullOrBlank()) return ""
            val trimmed = raw.trim()
            
            // Base64 candidate check: length is a multiple of 4, no spaces, and the pattern matches
            val isPotentialBase64 = trimmed.length >= 4 && 
                                    trimmed.length % 4 == 0 && 
                                    !trimmed.contains(" ") &&
                                    trimmed.matches(Regex(""))

            if (isPotentialBase64) {
                try {
                    val decodedBytes = Base64.decode(trimmed, Base64.DEFAULT)
                    val decodedString = String(decodedBytes, Charsets.UTF_8).trim()
                    // Verify it is a real readable string and not random non printable bytes
                    if (decodedString.isNotBlank() && decodedString.all { it.code >= 32 || it == '\n' || it == '\r' || it == '\t' }) {
                        return decodedString
                    }
                } catch (e: Exception) {
                    // Fall back to treating it as raw plain text
                }
            }

            return trimmed
        }

        /**
         * Renders an epoch Unix timestamp (seconds) into a local time string.
         */
        fun formatTimestampToLocalTime(timestampSeconds: Long?): String? {
            if (timestampSeconds == null || timestampSeconds <= 0L) return null
            return try {
                val date = Date(timestampSeconds * 1000L)
                val sdf = SimpleDateFormat("", Locale.getDefault())
                sdf.timeZone = TimeZone.getDefault()
                sdf.format(date)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Parses server date strings into a readable local time.
         */
        fun parseServerDateToLocalTime(rawDate: String?): String? {
            if (rawDate.isNullOrBlank()) return null
            val trimmed = rawDate.trim()

            val serverDateFormats = listOf(
                "yyyy-MM-dd HH:mm:ss Z",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "",
                "yyyy-MM-dd'T'HH:mm:ss"
            )

            for (format in serverDateFormats) {
                try {
                    val sdf = SimpleDateFormat(format, Locale.US)
                    if (!format.contains("")) {
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                    }
                    val parsedDate = sdf.parse(trimmed)
                    if (parsedDate != null) {
                        val outSdf = SimpleDateFormat("", Locale.getDefault())
                        outSdf.timeZone = TimeZone.getDefault()
                        return outSdf.format(parsedDate)
                    }
                } catch (e: Exception) {
                    // try next format
                }
            }

            // Fall back to the first five characters of a short time-like string
            if (trimmed.contains(":") && trimmed.length in 5..8) {
                return trimmed.take(5)
            }

            return null
        }
    }

    /**
     * Fetches the short EPG for a specific stream ID.
     */
    suspend fun fetchShortEpg(
        dns: String,
        username: String,
        password: String,
        streamId: String
    ): ShortEpgFetchResult = withContext(Dispatchers.IO) {
        if (dns.isBlank() || username.isBlank() || password.isBlank() || streamId.isBlank()) {
            return@withContext ShortEpgFetchResult.Error(streamId, "Parâmetros inválidos para consulta de EPG")
        }

        val safeHost = extractSafeHost(dns)
        val safeEndpoint = "http://$safeHost/player_api.php?action=get_short_epg&stream_id=$streamId&limit=2"
        val startTime = SystemClock.elapsedRealtime()

        Log.i(TAG, "[DIAGNOSTICO EPG] Iniciando chamada: stream_id=$streamId, endpoint_seguro=$safeEndpoint")

        val url = try {
            buildShortEpgUrl(dns, username, password, streamId, limit = 2)
        } catch (e: Exception) {
            Log.e(TAG, "[DIAGNOSTICO EPG] Falha ao construir URL de EPG para stream_id=$streamId", e)
            return@withContext ShortEpgFetchResult.Error(streamId, "Erro ao criar requisição EPG")
        }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "LCPlayer/1.0 (Android TV)")
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val duration = SystemClock.elapsedRealtime() - startTime
                val statusCode = response.code
                val responseBody = response.body?.string()?.trim() ?: ""
                val byteSize = responseBody.length

                Log.i(TAG, "[DIAGNOSTICO EPG] Resposta recebida: stream_id=$streamId, status_http=$statusCode, tamanho_bytes=$byteSize, duracao=$duration" + "")

                if (statusCode == 200) {
                    val parsedResult = parseEpgJson(responseBody, streamId)
                    
                    // If the short EPG returned no programs, run the complementary diagnostic check
                    if (parsedResult is ShortEpgFetchResult.Success && parsedResult.currentProgram == null) {
                        Log.i(TAG, "[DIAGNOSTICO EPG] get_short_epg retornou 0 programas para stream_id=$streamId. Testando action=get_simple_data_table...")
                        testSimpleDataTable(dns, username, password, streamId)
                    }
                    parsedResult
                } else {
                    Log.w(TAG, "[DIAGNOSTICO EPG] Servidor retornou código HTTP não-200 ($statusCode) para stream_id=$streamId")
                    ShortEpgFetchResult.Error(streamId, "Servidor retornou HTTP $statusCode")
                }
            }
        } catch (e: SocketTimeoutException) {
            Log.w(TAG, "[DIAGNOSTICO EPG] Timeout ao consultar EPG (host=$safeHost, stream_id=$streamId)")
            ShortEpgFetchResult.Error(streamId, "Timeout na consulta EPG")
        } catch (e: UnknownHostException) {
            Log.w(TAG, "[DIAGNOSTICO EPG] Host não encontrado ao consultar EPG (host=$safeHost, stream_id=$streamId)")
            ShortEpgFetchResult.Error(streamId, "Sem conexão para EPG")
        } catch (e: ConnectException) {
            Log.w(TAG, "[DIAGNOSTICO EPG] Conexão recusada para EPG (host=$safeHost, stream_id=$streamId)")
            ShortEpgFetchResult.Error(streamId, "Erro de conexão no EPG")
        } catch (e: IOException) {
            Log.w(TAG, "[DIAGNOSTICO EPG] Erro I/O ao consultar EPG (host=$safeHost, stream_id=$streamId)")
            ShortEpgFetchResult.Error(streamId, "Falha de rede EPG")
        } catch (e: Exception) {
            Log.e(TAG, "[DIAGNOSTICO EPG] Exceção ao consultar EPG para stream_id=$streamId", e)
            ShortEpgFetchResult.Error(streamId, "Erro inesperado ao consultar EPG")
        }
    }

    /**
     * Faz uma chamada para 'action=get_simple_data_table' e registra o formato
     * bruto da resposta para diagnóstico.
     */
    private suspend fun testSimpleDataTable(dns: String, username: String, password: String, streamId: String): Unit = withContext(Dispatchers.IO) {
        val testUrl = try {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            val encodedStreamId = URLEncoder.encode(streamId.trim(), "UTF-8")
            "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=get_simple_data_table&stream_id=$encodedStreamId"
        } catch (e: Exception) {
            null
        } ?: return@withContext

        val request = Request.Builder()
            .url(testUrl)
            .header("User-Agent", "LCPlayer/1.0 (Android TV)")
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val statusCode = response.code
                val bodyRaw = response.body?.string()?.trim() ?: ""
                val bytesSize = bodyRaw.length

                Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] Resposta get_simple_data_table: stream_id=$streamId, status_http=$statusCode, tamanho_bytes=$bytesSize")

                if (statusCode == 200 && bodyRaw.isNotBlank()) {
                    when {
                        bodyRaw.startsWith("{") -> {
                            val rootObj = JSONObject(bodyRaw)
                            val rootKeys = rootObj.keys().asSequence().toList()
                            Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] get_simple_data_table e um Objeto JSON com chaves: $rootKeys")
                            
                            if (rootObj.has("epg_listings")) {
                                val listings = rootObj.optJSONArray("epg_listings")
                                val count = listings?.length() ?: 0
                                Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] get_simple_data_table 'epg_listings' possui $count itens")
                                if (listings != null && count > 0) {
                                    val item0Obj = listings.optJSONObject(0)
                                    val item0Keys = item0Obj?.keys()?.asSequence()?.toList()
                                    Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] Item 0 chaves: $item0Keys")
                                    Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] Item 0 title: '${item0Obj?.optString("title")}'")
                                }
                            }
                        }
                        bodyRaw.startsWith("[") -> {
                            val array = JSONArray(bodyRaw)
                            Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] get_simple_data_table e um Array JSON com ${array.length()} itens")
                            if (array.length() > 0) {
                                val item0Obj = array.optJSONObject(0)
                                val item0Keys = item0Obj?.keys()?.asSequence()?.toList()
                                Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] Item 0 chaves: $item0Keys")
                                Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] Item 0 title: '${item0Obj?.optString("title")}'")
                            }
                        }
                        else -> {
                            Log.i(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] Corpo bruto get_simple_data_table (100 chars): '${bodyRaw.take(100)}'")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "[DIAGNOSTICO EPG COMPLEMENTAR] Falha no teste get_simple_data_table para stream_id=$streamId", e)
        }
    }

    /**
     * Parses standard Xtream Codes JSON response structures.
     */
    private fun parseEpgJson(rawBody: String, streamId: String): ShortEpgFetchResult {
        if (rawBody.isBlank()) {
            Log.i(TAG, "[DIAGNOSTICO EPG] Corpo da resposta está completamente vazio para stream_id=$streamId")
            return ShortEpgFetchResult.Success(streamId, null, null)
        }

        val parsedPrograms = mutableListOf<EpgProgram>()

        try {
            var listingsArray: JSONArray? = null

            when {
                rawBody.startsWith("{") -> {
                    val rootObj = JSONObject(rawBody)
                    val rootKeys = rootObj.keys().asSequence().toList()
                    Log.i(TAG, "[DIAGNOSTICO EPG] Objeto JSON raiz detectado. Chaves do objeto raiz: $rootKeys")

                    val hasEpgListings = rootObj.has("epg_listings")
                    Log.i(TAG, "[DIAGNOSTICO EPG] Campo 'epg_listings' presente na raiz: $hasEpgListings")

                    if (hasEpgListings) {
                        listingsArray = rootObj.optJSONArray("epg_listings")
                        val arrayCount = listingsArray?.length() ?: 0
                        Log.i(TAG, "[DIAGNOSTICO EPG] Quantidade de itens em 'epg_listings': $arrayCount")
                    }
                }
                rawBody.startsWith("[") -> {
                    listingsArray = JSONArray(rawBody)
                    Log.i(TAG, "[DIAGNOSTICO EPG] Array JSON raiz detectado. Quantidade de elementos: ${listingsArray.length()}")
                }
                else -> {
                    Log.w(TAG, "[DIAGNOSTICO EPG] Resposta bruta de EPG não é JSON válido (primeiros 150 chars): '${rawBody.take(150)}'")
                    return ShortEpgFetchResult.Error(streamId, "Formato EPG inválido")
                }
            }

            if (listingsArray != null && listingsArray.length() > 0) {
                // Log first item keys and values for diagnostic
                val firstItem = listingsArray.optJSONObject(0)
                if (firstItem != null) {
                    val keys = firstItem.keys().asSequence().toList()
                    Log.i(TAG, "[DIAGNOSTICO EPG] Nomes dos campos do Item 0 em epg_listings: $keys")
                    
                    val rawTitle = firstItem.optString("title")
                    val decodedTitle = decodeBase64IfNeeded(rawTitle)
                    val rawDesc = firstItem.optString("description")
                    val decodedDesc = decodeBase64IfNeeded(rawDesc)
                    
                    Log.i(TAG, "[DIAGNOSTICO EPG] Item 0 title raw: '$rawTitle', decoded: '$decodedTitle'")
                    Log.i(TAG, "[DIAGNOSTICO EPG] Item 0 desc raw: '$rawDesc', decoded: '$decodedDesc'")
                    Log.i(TAG, "[DIAGNOSTICO EPG] Item 0 start: '${firstItem.optString("start")}', start_timestamp: '${firstItem.optString("start_timestamp")}'")
                    Log.i(TAG, "[DIAGNOSTICO EPG] Item 0 stop/end: '${firstItem.optString("stop")}/${firstItem.optString("end")}', stop_timestamp: '${firstItem.optString("stop_timestamp")}'")
                }

                for (i in 0 until listingsArray.length()) {
                    val itemObj = listingsArray.optJSONObject(i) ?: continue
                    val program = parseSingleEpgItem(itemObj)
                    if (program != null) {
                        parsedPrograms.add(program)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "[DIAGNOSTICO EPG] Erro ao interpretar JSON de EPG para stream_id=$streamId", e)
            return ShortEpgFetchResult.Error(streamId, "Formato EPG inválido")
        }

        if (parsedPrograms.isEmpty()) {
            Log.i(TAG, "[DIAGNOSTICO EPG] Nenhum programa de EPG válido foi extraído da resposta para stream_id=$streamId")
            return ShortEpgFetchResult.Success(streamId, null, null)
        }

        // Resolve current and next programs
        val currentProgram = parsedPrograms.find { it.isNowPlaying } ?: parsedPrograms.firstOrNull()

        val nextProgram = parsedPrograms.getOrNull(parsedPrograms.indexOf(currentProgram) + 1)

        Log.i(TAG, "[DIAGNOSTICO EPG] EPG processado com sucesso para stream_id=$streamId: Programa Atual='${currentProgram?.title}', Próximo='${nextProgram?.title}'")

        return ShortEpgFetchResult.Success(streamId, currentProgram, nextProgram)
    }

    private fun parseSingleEpgItem(obj: JSONObject): EpgProgram? {
        // Title and Description decoding
        val rawTitle = obj.optString("title").ifBlank { obj.optString("name") }
        val title = decodeBase64IfNeeded(rawTitle)
        
        if (title.isBlank()) return null

        val rawDesc = obj.optString("description").ifBlank { obj.optString("desc") }
        val description = decodeBase64IfNeeded(rawDesc).takeIf { it.isNotBlank() }
        val id = obj.optString("").ifBlank { obj.optString("") }.takeIf { it.isNotBlank() }

        // Start and Stop time extraction
        val startTimestampSeconds = parseLongOpt(obj, "start_timestamp")
        val stopTimestampSeconds = parseLongOpt(obj, "stop_timestamp") ?: parseLongOpt(obj, "end_timestamp")
        
        val nowTimestampSeconds = System.currentTimeMillis() / 1000L

        // Determine if currently playing
        val isNowPlaying = if (obj.has("now_playing")) {
            obj.optInt("now_playing", 0) == 1 || obj.optBoolean("now_playing", false)
        } else if (startTimestampSeconds != null && stopTimestampSeconds != null) {
            nowTimestampSeconds in startTimestampSeconds..stopTimestampSeconds
        } else {
            false
        }

        // Format times
        val startTimeStr = formatTimestampToLocalTime(startTimestampSeconds)
            ?: parseServerDateToLocalTime(obj.optString("start"))
            
        val endTimeStr = formatTimestampToLocalTime(stopTimestampSeconds)
            ?: parseServerDateToLocalTime(obj.optString("end").ifBlank { obj.optString("stop") })

        return EpgProgram(
            id,
            title,
            description,
            startTimeStr,
            endTimeStr,
            startTimestampSeconds,
            stopTimestampSeconds,
            isNowPlaying
        )
    }

    private fun parseLongOpt(obj: JSONObject, key: String): Long? {
        if (!obj.has(key)) return null
        return try {
            val raw = obj.optString(key).trim()
            if (raw.isBlank() || raw == "null") null else raw.toLongOrNull()
        } catch (e: Exception) {
            null
        }
    }
}
