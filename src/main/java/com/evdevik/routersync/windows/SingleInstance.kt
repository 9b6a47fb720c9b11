package com.evdevik.routersync.windows

import java.net.Socket

/**
 * Tiene una sola istanza dell'app: un secondo avvio consegna i suoi
 * argomenti a quella già in esecuzione. Su Windows usa [WindowsInstance],
 * altrove la versione in loopback.
 */
object SingleInstance {

    /** Consegna gli argomenti all'app già avviata. Vero se qualcuno li ha presi. */
    fun forwardIfRunning(args: Array<String>): Boolean =
        if (isWindows) WindowsInstance.forwardIfRunning(args)
        else LoopbackInstance.forwardIfRunning(args)

    /** Ascolta gli argomenti dei processi avviati dopo. */
    fun listen(onArguments: (List<String>) -> Unit) =
        if (isWindows) WindowsInstance.listen(onArguments)
        else LoopbackInstance.listen(onArguments)

    /** Argomenti uniti a capo; senza argomenti si chiede di mostrare la finestra. */
    internal fun encode(args: List<String>): ByteArray =
        args.joinToString("\n").ifEmpty { "--show" }.toByteArray(Charsets.UTF_8)

    /**
     * Each line is trimmed, blank lines are dropped and at most 16 are kept. Example: "a\r\n\n b "
     * gives ["a", "b"].
     */
    internal fun decode(bytes: ByteArray): List<String> =
        bytes.decodeToString().lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(16)

    /** Nome del mutex locale, uno per utente. */
    internal fun mutexName(user: String): String = "Local\\RouterSync-$user"

    /** Nome della pipe, separato per sessione e utente. */
    internal fun pipeName(user: String, session: Int): String =
        @Suppress("SpellCheckingInspection")
        "\\\\.\\pipe\\RouterSync-$session-$user"

    /**
     * Legge gli argomenti di un secondo processo, con un tetto al tempo di
     * lettura e ai byte letti; se qualcosa va storto restituisce una lista vuota.
     */
    internal fun readArguments(socket: Socket, timeoutMillis: Int = 2_000): List<String> =
        runCatching {
            // Set before reading, so a sender that never closes can't block the listener past
            // timeoutMillis.
            socket.soTimeout = timeoutMillis
            // Reads until end of stream or 64 KiB, whichever comes first. use closes the socket
            // even when reading fails.
            socket.use { decode(it.getInputStream().readNBytes(65_536)) }
        }.getOrDefault(emptyList())

    /** Prova di funzionamento dell'implementazione Windows. */
    internal fun selfTest(): String = WindowsInstance.selfTest()
}
