/*
 * Fetches one kind of Xtream category list (live, VOD or series) with a blocking GET and reports
 * the outcome as a CategoryLoadResult that carries the requested type. fetchCategories validates
 * input, builds the URL from actionFor and buildCategoriesUrl, maps the HTTP status and passes 200
 * bodies to parseCategoriesJson. The parser accepts either a JSON array or an object keyed by
 * arbitrary names, hands each entry to parseSingleCategoryObject and settles on Empty, Success or
 * ParseError. Non-200 codes and caught exceptions become AuthError or NetworkError.
 */
package com.example.data.remote

import android.os.SystemClock
import android.util.Log

import com.example.domain.model.CategoryLoadResult
import com.example.domain.model.CategoryType
import com.example.domain.model.XtreamCategory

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
 * Consulta as categorias (canais ao vivo, filmes ou séries) de uma lista Xtream Codes,
 * usando OkHttp e a API `player_api.php`.
 */
class XtreamCategoryClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
) {

    companion object {
        private const val TAG = "LCPlayer_Categories"

        /** Ação da API Xtream que lista as categorias de cada tipo. */
        fun actionFor(type: CategoryType): String = when (type) {
            CategoryType.LIVE -> "get_live_categories"
            CategoryType.VOD -> "get_vod_categories"
            CategoryType.SERIES -> "get_series_categories"
        }

        /**
         * Monta a URL exata da API Xtream para listar categorias:
         * `[DNS]/player_api.php?username=[USER]&password=[PASS]&action=get_live_categories`
         * (ou `get_vod_categories` / `get_series_categories`).
         */
        @Throws(UnsupportedEncodingException::class)
        fun buildCategoriesUrl(dns: String, username: String, password: String, type: CategoryType): String {
            val cleanDns = dns.trim().trimEnd(*charArrayOf())
            // Values are trimmed before encoding; for example type VOD with user "a b" yields
            // ...username=a+b&password=...&action=get_vod_categories.
            val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
            val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
            return "$cleanDns/player_api.php?username=$encodedUser&password=$encodedPass&action=${actionFor(type)}"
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

        /** Nome do tipo de conteúdo usado nas mensagens ao usuário. */
        private fun contentLabel(type: CategoryType): String = when (type) {
            CategoryType.LIVE -> "canais"
            CategoryType.VOD -> "filmes"
            CategoryType.SERIES -> "séries"
        }
    }

    /**
     * Busca as categorias do [type] informado. Uma resposta sem categorias vira [CategoryLoadResult.Empty].
     */
    fun fetchCategories(dns: String, username: String, password: String, type: CategoryType): CategoryLoadResult {
        // Blank credentials are reported as AuthError before any request is made.
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            return CategoryLoadResult.AuthError("Credenciais não configuradas para esta lista", type)
        }

        val safeHost = extractSafeHost(dns)
        val start = SystemClock.elapsedRealtime()

        Log.i(TAG, "Iniciando busca de categorias: tipo=$type, host=$safeHost")

        val url = try {
            buildCategoriesUrl(dns, username, password, type)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao construir URL de categorias tipo=$type", e)
            return CategoryLoadResult.NetworkError("Não foi possível construir requisição para o servidor", type)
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
                // An absent body becomes an empty string, which parseCategoriesJson reports as
                // Empty rather than as an error.
                val bodyText = response.body?.string().orEmpty().trim()

                Log.i(TAG, "Resposta ${actionFor(type)} obtida em ${elapsed}ms: HTTP $statusCode, tamanho=${bodyText.length} bytes, host=$safeHost")

                // 401 and 403 become AuthError; 5xx and any other non-200 code become NetworkError
                // with the code in the message.
                when (statusCode) {
                    401, 403 -> CategoryLoadResult.AuthError("Não foi possível autenticar esta lista", type)
                    in 500..599 -> CategoryLoadResult.NetworkError("O servidor de conteúdo retornou erro interno ($statusCode)", type)
                    200 -> parseCategoriesJson(bodyText, type)
                    else -> CategoryLoadResult.NetworkError("Erro ao comunicar com o servidor ($statusCode)", type)
                }
            }
        } catch (e: SocketTimeoutException) {
            // The three specific network exceptions are IOException subtypes and must stay ahead
            // of the IOException branch to keep their own messages.
            Log.e(TAG, "Timeout ao consultar categorias (host=$safeHost)", e)
            CategoryLoadResult.NetworkError("O servidor demorou para responder", type)
        } catch (e: UnknownHostException) {
            Log.e(TAG, "DNS / sem conexão ao consultar categorias (host=$safeHost)", e)
            CategoryLoadResult.NetworkError("Sem conexão com a internet", type)
        } catch (e: ConnectException) {
            Log.e(TAG, "Conexão recusada ao consultar categorias (host=$safeHost)", e)
            CategoryLoadResult.NetworkError("Não foi possível conectar ao servidor de conteúdo", type)
        } catch (e: IOException) {
            Log.e(TAG, "Erro I/O ao consultar categorias (host=$safeHost)", e)
            CategoryLoadResult.NetworkError("Falha de rede ao carregar categorias", type)
        } catch (e: Exception) {
            // Covers non-IO exceptions raised during the call or while reading the body.
            Log.e(TAG, "Exceção inesperada ao consultar categorias", e)
            CategoryLoadResult.NetworkError("Erro inesperado ao consultar categorias", type)
        }
    }

    private fun parseCategoriesJson(rawBody: String, type: CategoryType): CategoryLoadResult {
        // Collects only entries that parse; elements that are not objects or lack a category_id
        // are dropped without failing the list.
        val list = mutableListOf<XtreamCategory>()

        try {
            // The first character picks the shape; the body was trimmed by the caller, so leading
            // whitespace cannot hide it.
            if (rawBody.startsWith("[")) {
                val arr = JSONArray(rawBody)
                for (i in 0 until arr.length()) {
                    // optJSONObject returns null for non-object elements, which are skipped.
                    val obj = arr.optJSONObject(i) ?: continue
                    parseSingleCategoryObject(obj, type)?.let { list.add(it) }
                }
            } else if (rawBody.startsWith("{")) {
                // Alguns servidores devolvem as categorias como objeto, uma por chave
                val obj = JSONObject(rawBody)
                // Keys are ignored and only object values are parsed, so the list order follows
                // JSONObject's key iteration.
                val iterator = obj.keys()
                while (iterator.hasNext()) {
                    val nestedObj = obj.optJSONObject(iterator.next()) ?: continue
                    parseSingleCategoryObject(nestedObj, type)?.let { list.add(it) }
                }
            } else if (rawBody.isNotBlank()) {
                // Non-blank text that is neither array nor object, such as an HTML error page, is
                // a ParseError; only the first 100 characters are logged.
                Log.w(TAG, "Formato JSON de categorias não reconhecido: ${rawBody.take(100)}")
                return CategoryLoadResult.ParseError("Resposta do servidor em formato incompatível", type)
            }
        } catch (e: Exception) {
            // Malformed JSON after a matching first bracket ends here, with a message naming the
            // content type through contentLabel.
            Log.e(TAG, "Erro ao interpretar JSON de categorias tipo=$type", e)
            return CategoryLoadResult.ParseError("Erro ao processar categorias de ${contentLabel(type)}", type)
        }

        Log.i(TAG, "Categorias carregadas: tipo=$type, total=${list.size}")

        // A blank body skips every branch above and arrives with an empty list, so it is reported
        // as Empty, the same as a list whose entries were all dropped.
        return if (list.isEmpty()) {
            CategoryLoadResult.Empty("Nenhuma categoria de ${contentLabel(type)} encontrada", type)
        } else {
            CategoryLoadResult.Success(list, type)
        }
    }

    private fun parseSingleCategoryObject(obj: JSONObject, type: CategoryType): XtreamCategory? {
        val categoryId = obj.optString("category_id").trim()
        // optString gives "" for a missing key and "null" for JSON null; both reject the entry.
        // Numeric ids are kept as text, e.g. 12 becomes "12".
        if (categoryId.isBlank() || categoryId == "null") return null

        // A blank name falls back to a label built from the id, e.g. "Categoria 12".
        val name = obj.optString("category_name").trim().ifBlank { "Categoria $categoryId" }
        // A parent_id of "0" is treated like an absent one, leaving parentId null.
        val parentId = obj.optString("parent_id").trim().takeIf { it.isNotBlank() && it != "null" && it != "0" }

        return XtreamCategory(
            categoryId = categoryId,
            categoryName = name,
            type = type,
            parentId = parentId
        )
    }
}
