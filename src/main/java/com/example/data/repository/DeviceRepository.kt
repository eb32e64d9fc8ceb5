/*
 * Keeps one device identity in a single database row, asks the admin server for that device's
 * Xtream lists, and stores favorites, series progress and parental protections locally.
 * getOrCreateDeviceCredentials creates the id and key once under a mutex. fetchDeviceListsOnline
 * posts them to the admin server on the IO dispatcher and turns every outcome into an
 * LcAdminListsResponse. On success it writes the returned status back into the row that
 * observeDeviceCredentials watches. Favorite and protection rows get ids built from their own
 * fields, so removing one only needs the same values again.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log

import com.example.data.local.AppDatabase
import com.example.data.local.AppSettingsManager
import com.example.data.local.InstallIdStorage
import com.example.data.local.entity.DeviceInfoEntity
import com.example.data.local.entity.FavoriteEntity
import com.example.data.local.entity.ParentalProtectionEntity
import com.example.data.local.entity.SeriesProgressEntity
import com.example.data.remote.LcAdminListsResponse
import com.example.data.remote.LcPairingApiClient
import com.example.data.remote.XtreamAuthClient
import com.example.data.remote.XtreamCategoryClient
import com.example.data.remote.XtreamEpgClient
import com.example.data.remote.XtreamLiveStreamsClient
import com.example.data.remote.XtreamSeriesClient
import com.example.data.remote.XtreamVodStreamsClient
import com.example.domain.model.ActivationStatus
import com.example.domain.model.DeviceCredentials
import com.example.domain.model.DeviceListModel
import com.example.domain.model.ListStatus
import com.example.domain.model.XtreamAuthResult

import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Ponto único de acesso aos dados do dispositivo: credenciais locais (device_info), listas do
 * servidor admin, clientes Xtream, favoritos, progresso de séries e proteções parentais.
 */
class DeviceRepository(context: Context) {
    /**
     * The application context outlives any activity, so holding it here does not keep a screen
     * alive; the database and install id storage are built from it.
     */
    private val appContext: Context = context.applicationContext
    private val database: AppDatabase = AppDatabase.getInstance(appContext)
    private val installIdStorage = InstallIdStorage(appContext)

    // Read once: the pairing client and the lists call talk to the same admin server.
    private val adminBaseUrl: String = AppSettingsManager.getAdminBaseUrl(appContext).removeSuffix("/")

    /**
     * A separate client for the lists call: each phase gives up after 12 seconds. With
     * retryOnConnectionFailure off, a failed connection surfaces at once as the IOException that
     * requestDeviceLists turns into a network error message.
     */
    private val adminHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    // Only one caller at a time may create the device row, so the credentials are made once.
    private val credentialsMutex = Mutex()

    /**
     * Built with the same trimmed base URL as the lists request, so pairing and lists reach one
     * server.
     */
    val pairingApiClient: LcPairingApiClient = LcPairingApiClient(baseUrl = adminBaseUrl)
    val xtreamAuthClient = XtreamAuthClient()
    val xtreamCategoryClient = XtreamCategoryClient()
    val xtreamLiveStreamsClient = XtreamLiveStreamsClient()
    val xtreamVodStreamsClient = XtreamVodStreamsClient()
    val xtreamSeriesClient = XtreamSeriesClient()
    val xtreamEpgClient = XtreamEpgClient()

    fun getInstallId(): String = installIdStorage.getOrCreateInstallId()

    /**
     * Returns the stored credentials; on first use creates a device id and key with status
     * WAITING_ACTIVATION and stores them, so every later call (and restart) gets the same pair.
     */
    suspend fun getOrCreateDeviceCredentials(): DeviceCredentials = credentialsMutex.withLock {
        // Under the lock, a second concurrent first caller waits and then finds the row the first
        // one inserted, instead of generating a different pair.
        val dao = database.deviceInfoDao()
        // Row 0 is the only device row. When it is absent, a 12-character hex id (16^12 possible
        // values) and an 8-character key (32^8) are drawn and inserted before returning.
        val entity = dao.getDeviceInfo(DEVICE_ROW_ID) ?: DeviceInfoEntity(
            id = DEVICE_ROW_ID,
            deviceId = randomCode(DEVICE_ID_ALPHABET, DEVICE_ID_LENGTH),
            activationKey = randomCode(KEY_ALPHABET, KEY_LENGTH),
            status = ActivationStatus.WAITING_ACTIVATION.name
        ).also { dao.insertDeviceInfo(it) }
        // Runs the freshly read or created entity through the same DeviceCredentialsMapFlow
        // mapping that observeDeviceCredentials uses, so both return credentials built the same
        // way; the first emission is taken.
        DeviceCredentialsMapFlow(flowOf(entity)).first()!!
    }

    /**
     * Wraps the DAO's flow for row 0 in the same mapping. The element type is nullable, so
     * collectors must handle an emission with no credentials.
     */
    fun observeDeviceCredentials(): Flow<DeviceCredentials?> =
        DeviceCredentialsMapFlow(database.deviceInfoDao().observeDeviceInfo(DEVICE_ROW_ID))

    /**
     * Stores the enum name, which ActivationStatus.fromStorage reads back case-insensitively,
     * together with the current time in milliseconds.
     */
    suspend fun updateDeviceStatus(status: ActivationStatus) {
        database.deviceInfoDao().updateStatus(DEVICE_ROW_ID, status.name, System.currentTimeMillis())
    }

    /**
     * Asks the admin server for the device's lists. Every failure comes back as
     * LcAdminListsResponse.Error with a message for the user, never thrown.
     */
    suspend fun fetchDeviceListsOnline(deviceId: String, key: String): LcAdminListsResponse {
        // The blocking OkHttp call and the JSON parsing run on the IO dispatcher; the status
        // update afterwards is a suspending DAO call.
        val response = withContext(Dispatchers.IO) { requestDeviceLists(deviceId, key) }
        // Only a Success changes the stored status. An Error leaves it as it was, even when the
        // Error names a deviceStatus.
        if (response is LcAdminListsResponse.Success) {
            updateDeviceStatus(response.deviceStatus)
        }
        return response
    }

    private fun requestDeviceLists(deviceId: String, key: String): LcAdminListsResponse {
        val payload = JSONObject().apply {
            put("device_id", deviceId)
            put("key", key)
        }
        // Only building, sending and reading the request sit in this try. IOException covers
        // connect, timeout and read failures; IllegalArgumentException comes from
        // Request.Builder.url when the configured base URL is not a valid HTTP URL.
        val (httpCode, body) = try {
            val request = Request.Builder()
                .url("$adminBaseUrl/api/public/device-lists")
                .header("Content-Type", "application/json")
                .header("apikey", ADMIN_API_KEY)
                .post(payload.toString().toRequestBody(JSON_TYPE))
                .build()
            // use closes the response. A missing body becomes an empty string, which JSONObject
            // later rejects, giving the invalid-response error with the HTTP code.
            adminHttpClient.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: IOException) {
            Log.w(TAG, "device-lists: ${e.message}")
            return LcAdminListsResponse.Error(
                "Não foi possível conectar ao servidor. Verifique sua conexão e tente novamente."
            )
        } catch (e: IllegalArgumentException) {
            return LcAdminListsResponse.Error("Endereço do servidor inválido: $adminBaseUrl")
        }

        // Any JSONException below, including a list entry without id or a non-object entry in
        // parseList, turns the whole answer into one Error rather than a partial list.
        return try {
            val json = JSONObject(body)
            // message counts only if it is present, not JSON null and not blank; otherwise the
            // fallback texts below are used.
            val serverMessage = if (json.isNull("message")) null else json.optString("message").ifBlank { null }
            // Example: HTTP 404 with {"error":"not_registered"} and no message gives the fallback
            // text with 404 and deviceStatus NOT_REGISTERED. A status matching no enum entry gives
            // null here, unlike fromStorage.
            if (httpCode !in 200..299) {
                // The server may name the device status in "status" or in "error" (not_registered).
                val statusText = json.optString("status").ifBlank { json.optString("error") }
                LcAdminListsResponse.Error(
                    displayMessage = serverMessage ?: "Falha ao consultar as listas (HTTP $httpCode).",
                    httpCode = httpCode,
                    deviceStatus = ActivationStatus.entries.firstOrNull { it.name.equals(statusText, ignoreCase = true) }
                )
            } else {
                // A missing lists array gives an empty list, not an error; a 2xx answer with no
                // message then reads "0 lista(s) encontrada(s)."
                val lists = json.optJSONArray("lists")?.let { array ->
                    (0 until array.length()).map { index -> parseList(array.getJSONObject(index)) }
                }.orEmpty()
                // fromStorage maps an unknown or missing status to WAITING_ACTIVATION.
                LcAdminListsResponse.Success(
                    lists = lists,
                    deviceStatus = ActivationStatus.fromStorage(json.optString("status")),
                    displayMessage = serverMessage ?: "${lists.size} lista(s) encontrada(s)."
                )
            }
        } catch (e: JSONException) {
            LcAdminListsResponse.Error("Resposta inválida do servidor (HTTP $httpCode).", httpCode)
        }
    }

    /**
     * getString makes id required and throws JSONException if it is absent. Other text fields
     * default to empty strings, an unknown status becomes INACTIVE, and expiresAt is null when
     * expires_at is absent or JSON null.
     */
    private fun parseList(item: JSONObject): DeviceListModel = DeviceListModel(
        id = item.getString("id"),
        title = item.optString("title"),
        sourceName = item.optString("source_name"),
        status = ListStatus.fromServer(item.optString("status")),
        dns = item.optString("dns"),
        username = item.optString("username"),
        password = item.optString("password"),
        expiresAt = if (item.isNull("expires_at")) null else item.optString("expires_at")
    )

    /**
     * Constructs the check with this list and this repository, then invokes it at once on the IO
     * dispatcher.
     */
    suspend fun testListConnection(list: DeviceListModel): XtreamAuthResult =
        withContext(Dispatchers.IO) { XtreamAuthenticationOnlineCheck(list, this@DeviceRepository)() }

    /**
     * The id is derived from all four fields, so adding the same protection twice targets the same
     * row id.
     */
    suspend fun addParentalProtection(listId: String, protectionType: String, contentType: String, targetId: String) {
        database.parentalProtectionDao().addProtection(
            ParentalProtectionEntity(
                id = protectionId(listId, protectionType, contentType, targetId),
                listId = listId,
                protectionType = protectionType,
                contentType = contentType,
                targetId = targetId
            )
        )
    }

    /**
     * Removal recomputes the id, so it must get exactly the four values used when adding.
     */
    suspend fun removeParentalProtection(listId: String, protectionType: String, contentType: String, targetId: String) {
        database.parentalProtectionDao().removeProtectionById(protectionId(listId, protectionType, contentType, targetId))
    }

    suspend fun getParentalProtections(listId: String): List<ParentalProtectionEntity> =
        database.parentalProtectionDao().getProtectionsForList(listId)

    /**
     * Same scheme as protections: favoriteId("12", "vod", "345") gives the row id "12_vod_345".
     */
    suspend fun addFavorite(listId: String, contentType: String, contentId: String) {
        database.favoriteDao().addFavorite(
            FavoriteEntity(
                id = favoriteId(listId, contentType, contentId),
                listId = listId,
                contentType = contentType,
                contentId = contentId
            )
        )
    }

    /**
     * Removal recomputes the id from the same three values, so they must match the ones used in
     * addFavorite.
     */
    suspend fun removeFavorite(listId: String, contentType: String, contentId: String) {
        database.favoriteDao().removeFavoriteById(favoriteId(listId, contentType, contentId))
    }

    suspend fun getFavorites(listId: String, contentType: String): List<FavoriteEntity> =
        database.favoriteDao().getFavorites(listId, contentType)

    suspend fun saveSeriesProgress(progress: SeriesProgressEntity) {
        database.seriesProgressDao().saveProgress(progress)
    }

    suspend fun getSeriesProgress(listId: String, seriesId: String): List<SeriesProgressEntity> =
        database.seriesProgressDao().getProgressForListSeries(listId, seriesId)

    suspend fun getContinueWatching(listId: String): List<SeriesProgressEntity> =
        database.seriesProgressDao().getRecentInProgressForList(listId)

    /**
     * Joins the fields with underscores in a fixed order; addParentalProtection and
     * removeParentalProtection both depend on that order.
     */
    private fun protectionId(listId: String, protectionType: String, contentType: String, targetId: String) =
        "${listId}_${protectionType}_${contentType}_${targetId}"

    private fun favoriteId(listId: String, contentType: String, contentId: String) =
        "${listId}_${contentType}_${contentId}"

    /**
     * Each character is an independent SecureRandom.nextInt pick over the whole alphabet, so every
     * character is equally likely. Length 0 gives an empty string.
     */
    private fun randomCode(alphabet: String, length: Int): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    companion object {
        private const val TAG = "LCPlayer_Admin"
        // The single row id used by every device_info read and write in this class.
        private const val DEVICE_ROW_ID = 0
        // 12 characters over the 16-character hex alphabet.
        private const val DEVICE_ID_LENGTH = 12
        // 8 characters over the 32-character KEY_ALPHABET (24 letters plus the digits 2 to 9).
        private const val KEY_LENGTH = 8
        private const val DEVICE_ID_ALPHABET = "0123456789ABCDEF"
        // No 0/O or 1/I, so the key can be read off a TV screen and typed without mix-ups.
        private const val KEY_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // The same publishable key LcPairingApiClient sends in its apikey header.
        private const val ADMIN_API_KEY = "YOUR_PUBLISHABLE_API_KEY"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        // One SecureRandom shared by all instances, used only by randomCode.
        private val random = SecureRandom()
    }
}
