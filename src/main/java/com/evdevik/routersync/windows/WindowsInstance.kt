/*
 * Keeps one running copy per user account. A later start finds a per-user named mutex already
 * present and pushes its encoded arguments through a named pipe to the copy that owns it. The
 * owner's listen thread keeps creating pipe instances and hands each connected client to its own
 * reader thread, which drops clients that are too slow or whose process runs under another
 * account. Both sides check the peer process's SID against user, and selfTest runs the mutex check
 * and a pipe round trip inside one process.
 */
package com.evdevik.routersync.windows

import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal object WindowsInstance {
    /** Win32's FILE_FLAG_FIRST_PIPE_INSTANCE, which JNA's WinBase lacks. */
    private const val FILE_FLAG_FIRST_PIPE_INSTANCE = 0x00080000

    /**
     * This process's account SID string, or the user.name property if the token can't be read; it
     * names the mutex and pipe and is matched against the SIDs of peers.
     */
    private val user: String by lazy {
        processUser(Kernel32.INSTANCE.GetCurrentProcessId()) ?: System.getProperty("user.name")
    }

    /**
     * Windows session of this process; if the lookup fails, the reference keeps its initial 0.
     */
    private val session: Int by lazy {
        IntByReference().also {
            Kernel32.INSTANCE.ProcessIdToSessionId(Kernel32.INSTANCE.GetCurrentProcessId(), it)
        }.value
    }

    private val pipe get() = SingleInstance.pipeName(user, session)

    fun forwardIfRunning(args: Array<String>): Boolean {
        // The handle stays open for the life of the process, so later starts find the mutex; only
        // ERROR_ALREADY_EXISTS means another owner exists.
        val handle = runCatching {
            Kernel32.INSTANCE.CreateMutex(null, false, SingleInstance.mutexName(user))
        }.getOrNull() ?: return false
        if (Native.getLastError() != WinError.ERROR_ALREADY_EXISTS) return false
        val message = SingleInstance.encode(args.toList())
        // Up to 25 tries 200 ms apart, about 5 s in all, give the owner time to start listening;
        // the method returns true even when every try fails.
        repeat(25) {
            if (send(pipe, message)) return true
            Thread.sleep(200)
        }
        return true
    }

    @JvmStatic
    fun listen(onArguments: (List<String>) -> Unit) {
        thread(isDaemon = true, name = "RouterSync single instance") { serve(pipe, false, onArguments) }
    }

    private fun serve(name: String, once: Boolean, onArguments: (List<String>) -> Unit) {
        var first = true
        while (true) {
            // The first instance carries FILE_FLAG_FIRST_PIPE_INSTANCE, so creation fails when
            // another process already holds the name and serve gives up at once, while later
            // failures retry every second.
            val pipe = Kernel32.INSTANCE.CreateNamedPipe(
                name,
                WinBase.PIPE_ACCESS_INBOUND or if (first) FILE_FLAG_FIRST_PIPE_INSTANCE else 0,
                WinBase.PIPE_REJECT_REMOTE_CLIENTS,
                WinBase.PIPE_UNLIMITED_INSTANCES,
                0,
                65536,
                0,
                null,
            )
            if (pipe == null || pipe == WinBase.INVALID_HANDLE_VALUE) {
                if (first) return
                Thread.sleep(1000)
                continue
            }
            first = false
            // ERROR_PIPE_CONNECTED means the client connected between creation and this call,
            // which still counts as connected.
            val connected = Kernel32.INSTANCE.ConnectNamedPipe(pipe, null) ||
                Native.getLastError() == WinError.ERROR_PIPE_CONNECTED
            if (!connected) {
                Kernel32.INSTANCE.CloseHandle(pipe)
                continue
            }
            if (once) {
                read(pipe, onArguments)
                return
            }
            // The loop goes straight back to create the next instance, so a slow client doesn't
            // hold up the others.
            thread(isDaemon = true, name = "RouterSync second start") {
                read(pipe, onArguments)
            }
        }
    }

    private fun read(pipe: WinNT.HANDLE, onArguments: (List<String>) -> Unit) {
        val lock = Any()
        var finished = false
        // drops a client that doesn't finish writing in time
        val watchdog = thread(isDaemon = true) {
            try {
                Thread.sleep(2000)
                // The lock and finished flag keep the watchdog from touching the handle after the
                // finally block has closed it; disconnecting makes a pending ReadFile fail, which
                // ends the read loop.
                synchronized(lock) { if (!finished) Kernel32.INSTANCE.DisconnectNamedPipe(pipe) }
            } catch (_: InterruptedException) {
            }
        }
        try {
            val process = WinDef.ULONGByReference()
            // A client whose process can't be identified or runs under another SID is dropped
            // unread.
            if (!Kernel32.INSTANCE.GetNamedPipeClientProcessId(pipe, process) ||
                processUser(process.value.toInt()) != user
            ) return

            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            val read = IntByReference()
            // The cap is checked before each read, so output can reach 65535 + 4096 = 69631 bytes;
            // reading stops when ReadFile fails or returns nothing, as when the client closes its
            // end.
            while (output.size() < 65536 &&
                Kernel32.INSTANCE.ReadFile(pipe, buffer, buffer.size, read, null) &&
                read.value > 0
            ) output.write(buffer, 0, read.value)
            SingleInstance.decode(output.toByteArray()).takeIf { it.isNotEmpty() }?.let(onArguments)
        } finally {
            watchdog.interrupt()
            synchronized(lock) {
                finished = true
                Kernel32.INSTANCE.DisconnectNamedPipe(pipe)
                Kernel32.INSTANCE.CloseHandle(pipe)
            }
        }
    }

    private fun send(name: String, bytes: ByteArray): Boolean {
        val pipe = Kernel32.INSTANCE.CreateFile(
            name,
            WinNT.GENERIC_WRITE,
            0,
            null,
            WinNT.OPEN_EXISTING,
            0,
            null,
        )
        if (pipe == null || pipe == WinBase.INVALID_HANDLE_VALUE) {
            // A busy pipe is waited on for up to 1 s, yet this attempt still returns false so that
            // the caller's loop tries again.
            if (Native.getLastError() == WinError.ERROR_PIPE_BUSY) Kernel32.INSTANCE.WaitNamedPipe(name, 1000)
            return false
        }
        try {
            val server = WinDef.ULONGByReference()
            // Arguments are written only to a server running under the same SID as this process.
            if (!Kernel32.INSTANCE.GetNamedPipeServerProcessId(pipe, server) ||
                processUser(server.value.toInt()) != user
            ) return false
            val written = IntByReference()
            return Kernel32.INSTANCE.WriteFile(pipe, bytes, bytes.size, written, null) &&
                written.value == bytes.size
        } finally {
            Kernel32.INSTANCE.CloseHandle(pipe)
        }
    }

    /**
     * Maps a pid to its account SID string through the process token, closing the token and then
     * the process; any failure or exception gives null.
     */
    private fun processUser(pid: Int): String? = runCatching {
        val process = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid)
            ?: return@runCatching null
        try {
            val token = WinNT.HANDLEByReference()
            if (!Advapi32.INSTANCE.OpenProcessToken(process, WinNT.TOKEN_QUERY, token)) return@runCatching null
            try {
                Advapi32Util.getTokenAccount(token.value).sidString
            } finally {
                Kernel32.INSTANCE.CloseHandle(token.value)
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(process)
        }
    }.getOrNull()

    fun selfTest(): String {
        val mutex = SingleInstance.mutexName(user) + "-selftest"
        val first = Kernel32.INSTANCE.CreateMutex(null, false, mutex)
        // Opening the same name a second time in one process sets ERROR_ALREADY_EXISTS, which
        // shows that the named mutex is shared.
        val second = Kernel32.INSTANCE.CreateMutex(null, false, mutex)
        val seen = Native.getLastError() == WinError.ERROR_ALREADY_EXISTS
        Kernel32.INSTANCE.CloseHandle(second)
        Kernel32.INSTANCE.CloseHandle(first)
        if (!seen) return "FAIL the mutex wasn't seen twice"

        val test = "$pipe-selftest-${Kernel32.INSTANCE.GetCurrentProcessId()}"
        val result = CompletableFuture<List<String>>()
        thread(isDaemon = true) { serve(test, true) { result.complete(it) } }
        val message = SingleInstance.encode(listOf("--show", "routersync://selftest"))
        for (attempt in 1..25) {
            if (send(test, message)) break
            Thread.sleep(100)
        }
        // If the server couldn't create its pipe, it returns without completing the future, so
        // this call waits 5 s and the report shows null.
        val seenArgs = runCatching { result.get(5, TimeUnit.SECONDS) }.getOrNull()
        return if (seenArgs == listOf("--show", "routersync://selftest")) {
            "session $session, pipe ok"
        } else {
            "FAIL the pipe gave $seenArgs"
        }
    }
}
