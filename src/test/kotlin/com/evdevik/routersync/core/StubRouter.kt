package com.evdevik.routersync.core

import java.io.File
import java.net.ServerSocket

/**
 * Runs the stand-in router (stubs/router/router.py) of [kind] on a free loopback port as a
 * subprocess, for a test to point its driver at [host]; [close] stops it. [extra] goes on its
 * command line as is.
 */
class StubRouter(kind: String, val password: String = "admin", vararg extra: String) : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }

    /** This machine and the stand-in's port, never a router's own address. */
    val host = "127.0.0.1:$port"

    private val process = ProcessBuilder(
        listOf("python3", File("stubs/router/router.py").absolutePath, "--kind", kind, "--port", "$port", "--password", password) + extra,
    ).redirectErrorStream(true).start()

    init {
        // The stand-in prints one line once it listens; anything else is its failure.
        val output = process.inputStream.bufferedReader()
        val first = output.readLine()
        if (first == null || "stand-in" !in first) {
            val rest = output.readText()
            close()
            error("the stand-in router did not start: $first\n$rest")
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
