package com.evdevik.routersync.windows

import androidx.compose.ui.window.application
import com.evdevik.routersync.core.AppLanguage
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

fun main(args: Array<String>) {
    // A self-test writes its report, one line per entry, to selftest.txt in appDataDir. It then
    // exits before the single-instance check, so it never reaches a running copy or opens a
    // window.
    if (args.contains("--selftest") || args.any { it.startsWith("routersync://selftest") }) {
        File(appDataDir, "selftest.txt").writeText(SelfTest.report(args).joinToString("\n"))
        return
    }
    // When this returns true, the arguments have gone to the copy already running and this process
    // ends before registering links or building any UI.
    if (SingleInstance.forwardIfRunning(args)) return
    // Attiva l'AccessBridge per gli screenreader, se disponibile e non gia' impostato.
    if (isWindows && System.getProperty("javax.accessibility.assistive_technologies") == null &&
        NativeWindow.accessBridgeAvailable()
    ) {
        // This must be set before the first AWT window exists. A value already given on the
        // command line is left as it is.
        System.setProperty(
            "javax.accessibility.assistive_technologies",
            "com.sun.java.accessibility.AccessBridge",
        )
    }
    // Lingua: quella del SISTEMA (un Windows in italiano apre in italiano).
    AppLanguage.setCurrent(AppLanguage.resolve(listOf(Locale.getDefault().toLanguageTag())))
    WindowsShell.registerLinks()
    val desktop = RouterSyncDesktop()
    // The launch arguments are handled with atStartup = true. Lines forwarded by later launches
    // are handled with atStartup = false on desktop.scope.
    desktop.handle(args.toList(), atStartup = true)
    SingleInstance.listen { lines ->
        desktop.scope.launch { desktop.handle(lines, atStartup = false) }
    }
    desktop.start()
    application { desktop.Content(this) }
}

/**
 * A missing resource throws NullPointerException. The stream is closed after reading.
 */
internal fun resourceBytes(name: String): ByteArray =
    RouterSyncDesktop::class.java.classLoader
        .getResourceAsStream(name)!!.use { it.readBytes() }

/** Altezza utile dello schermo, senza la barra delle applicazioni. */
fun workAreaHeight(): Int =
    runCatching {
        // maximumWindowBounds excludes the taskbar. If it cannot be read, 720 is used.
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height
    }.getOrDefault(720)

/** Limita l'altezza voluta all'area utile dello schermo, con un margine di 24 pixel. */
internal fun fitHeight(preferred: Int): Int = minOf(preferred, workAreaHeight() - 24)

/** Porta la finestra in primo piano e le da' il fuoco. */
internal fun Window.raise() {
    // Briefly setting always-on-top lifts the window above others. It is cleared again so the
    // window does not stay pinned.
    isAlwaysOnTop = true
    toFront()
    requestFocus()
    isAlwaysOnTop = false
}
