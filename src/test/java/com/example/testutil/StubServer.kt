package com.example.testutil

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Starts one of the stubs/ stand-ins as a real process for a test and reads the "PORT <n>" line
 * it prints first. Paths are relative to the project root (the directory Maven runs tests in).
 *
 *   val server = StubServer.start("stubs/admin_server.py", "--data", file.path)
 *   ... "http://127.0.0.1:${server.port}" ...
 *   server.stop()
 */
class StubServer private constructor(private val process: Process, val port: Int) {

    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    companion object {
        fun start(script: String, vararg args: String): StubServer {
            val scriptFile = File(script).absoluteFile
            require(scriptFile.exists()) { "stand-in not found: $scriptFile" }
            val process = ProcessBuilder(listOf("python3", scriptFile.path, "--port", "0") + args)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val first = reader.readLine()
            if (first == null || !first.startsWith("PORT ")) {
                process.destroyForcibly()
                error("$script did not print PORT: $first")
            }
            // Keep draining stdout so the stand-in never blocks on a full pipe.
            Thread { try { while (reader.readLine() != null) Unit } catch (_: Exception) {} }
                .apply { isDaemon = true }.start()
            return StubServer(process, first.removePrefix("PORT ").trim().toInt())
        }
    }
}
