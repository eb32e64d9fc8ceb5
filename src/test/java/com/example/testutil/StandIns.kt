package com.example.testutil

import android.content.Context
import com.example.data.local.AppSettingsManager
import java.io.File
import org.json.JSONObject

/**
 * Both stand-ins of stubs/ for one test: the Xtream server, and the admin server on a copy of its
 * data file (so a test can register devices in it), with the app's admin base URL pointed at it.
 */
class StandIns private constructor(val xtream: StubServer, val admin: StubServer, val data: File) {

    /** Registers a device in the admin data with the demo device's lists. */
    fun registerDevice(deviceId: String, key: String, status: String = "active") {
        val json = JSONObject(data.readText())
        val devices = json.getJSONArray("devices")
        devices.put(JSONObject(devices.getJSONObject(0).toString()).apply {
            put("device_id", deviceId)
            put("key", key)
            put("status", status)
        })
        data.writeText(json.toString())
    }

    fun stop() {
        admin.stop()
        xtream.stop()
        data.delete()
    }

    companion object {
        fun start(context: Context): StandIns {
            val xtream = StubServer.start("stubs/xtream_server.py", "--data", "stubs/xtream_data.json")
            val data = File.createTempFile("admin", ".json").apply { writeText(File("stubs/admin_data.json").readText()) }
            val admin = StubServer.start("stubs/admin_server.py", "--data", data.path, "--xtream-url", xtream.baseUrl)
            AppSettingsManager.setAdminBaseUrl(context, admin.baseUrl)
            return StandIns(xtream, admin, data)
        }
    }
}
