package com.evdevik.routersync.windows

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Keeps a single running instance through a listener on a fixed loopback port.
 */
internal object LoopbackInstance {
    /**
     * Binds the loopback port and returns false when this is the first instance. If the port
     * is taken, sends the arguments to the running instance and returns whether that worked.
     */
    fun forwardIfRunning(args: Array<String>): Boolean =
        try {
            // Binding succeeds only when no other process holds the port, and the port must match
            // the one in the Socket call below. Up to 10 connections can wait in the queue.
            server = ServerSocket(47815, 10, InetAddress.getLoopbackAddress())
            false
        } catch (_: Exception) {
            // Any failure to connect or write yields false.
            runCatching {
                Socket(InetAddress.getLoopbackAddress(), 47815).use {
                    it.getOutputStream().write(SingleInstance.encode(args.toList()))
                }
            }.isSuccess
        }

    // Accepts connections from later launches on a daemon thread and passes on any non-empty
    // argument list; stops when accepting fails.
    fun listen(onArguments: (List<String>) -> Unit) {
        // This does nothing unless forwardIfRunning bound the port first.
        val socket = server ?: return
        thread(isDaemon = true, name = "RouterSync single instance") {
            while (true) {
                // A failed accept ends the thread, so it never retries.
                val connection = runCatching { socket.accept() }.getOrNull() ?: return@thread
                val args = SingleInstance.readArguments(connection)
                if (args.isNotEmpty()) onArguments(args)
            }
        }
    }

    private var server: ServerSocket? = null
}
