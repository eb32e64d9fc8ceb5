/*
 * Runs DeviceRepository.fetchDeviceListsOnline against a stubs/admin_server.py process that reads
 * a temporary copy of stubs/admin_data.json. A test can therefore edit the data without changing
 * that file. Setup points AppSettingsManager's admin base URL at the server before any repository
 * call, and teardown stops the server and deletes the copy. The tests cover a new device that is
 * refused and then accepted once its record is added, a blocked device, and a closed port.
 */
package com.example.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppSettingsManager
import com.example.data.remote.LcAdminListsResponse
import com.example.domain.model.ActivationStatus
import com.example.domain.model.ListStatus
import com.example.testutil.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket

/** The device lists call against the admin stand-in (stubs/admin_server.py) run as a real process. */
@RunWith(RobolectricTestRunner::class)
class FetchDeviceListsOnlineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created once per test instance. The copy in startServer overwrites it.
     */
    private val dataFile = File.createTempFile("admin_data", ".json")
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        File("stubs/admin_data.json").copyTo(dataFile, overwrite = true)
        // The lists this server returns carry the given xtream URL as their dns, as the later
        // assertion expects.
        server = StubServer.start("stubs/admin_server.py", "--data", dataFile.path, "--xtream-url", "http://127.0.0.1:7001")
        AppSettingsManager.setAdminBaseUrl(context, server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
        dataFile.delete()
    }

    @Test
    fun newDeviceGetsItsListsOnceThePanelMarksItActive() = runBlocking {
        val repository = DeviceRepository(context)
        val creds = repository.getOrCreateDeviceCredentials()

        val refused = repository.fetchDeviceListsOnline(creds.deviceId, creds.key) as LcAdminListsResponse.Error
        // An unknown device gets HTTP 404 with status NOT_REGISTERED.
        assertEquals(404, refused.httpCode)
        assertEquals(ActivationStatus.NOT_REGISTERED, refused.deviceStatus)
        assertTrue(refused.displayMessage.startsWith("Dispositivo não cadastrado"))

        // The panel registers the device with the demo device's lists.
        val data = JSONObject(dataFile.readText())
        // Copies the first device record through a string round trip, so setting the new id and
        // key leaves the original entry unchanged.
        val device = JSONObject(data.getJSONArray("devices").getJSONObject(0).toString())
            .put("device_id", creds.deviceId).put("key", creds.key)
        data.getJSONArray("devices").put(device)
        // The second fetch relies on the running server picking up this rewritten file.
        dataFile.writeText(data.toString())

        val ok = repository.fetchDeviceListsOnline(creds.deviceId, creds.key) as LcAdminListsResponse.Success
        assertEquals(ActivationStatus.ACTIVE, ok.deviceStatus)
        // The copied record brings the demo device's lists: at least two, one of them expired.
        assertTrue(ok.lists.size >= 2)
        val first = ok.lists.first()
        assertEquals(listOf("http://127.0.0.1:7001", "demo", "demo123", ListStatus.ACTIVE.name),
            listOf(first.dns, first.username, first.password, first.status.name))
        assertTrue(ok.lists.any { it.status == ListStatus.EXPIRED })
        // The ACTIVE status from the response is stored locally, as a later credentials read
        // shows.
        assertEquals(ActivationStatus.ACTIVE, repository.getOrCreateDeviceCredentials().status)
    }

    @Test
    fun blockedDeviceGetsTheServerMessage() = runBlocking {
        // A fixed id and key from the data file. The response decides the result, not any locally
        // created credentials.
        val response = DeviceRepository(context).fetchDeviceListsOnline("B10C4ED00000", "BLOCKED8")
            as LcAdminListsResponse.Error
        assertEquals(403, response.httpCode)
        assertEquals(ActivationStatus.BLOCKED, response.deviceStatus)
        assertEquals("Dispositivo bloqueado. Entre em contato com o suporte.", response.displayMessage)
    }

    @Test
    fun unreachableServerIsAConnectionError() = runBlocking {
        val closedPort = ServerSocket(0).use { it.localPort }
        // Replaces the base URL set in startServer, so the running server is not reached.
        AppSettingsManager.setAdminBaseUrl(context, "http://127.0.0.1:$closedPort")
        val response = DeviceRepository(context).fetchDeviceListsOnline("A1B2C3D4E5F6", "DEMOKEY8")
            as LcAdminListsResponse.Error
        // No HTTP code, because no response arrived.
        assertNull(response.httpCode)
        assertTrue(response.displayMessage.startsWith("Não foi possível conectar ao servidor"))
    }
}
