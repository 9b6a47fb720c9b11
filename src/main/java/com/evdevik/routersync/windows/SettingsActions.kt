/*
 * Declares the operations the settings window calls; implementations supply every member except
 * copyDetails, whose default body talks to the AWT clipboard directly.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.RouterSettings
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Everything the settings window asks the desktop to do.
 */
interface SettingsActions {
    fun save(settings: RouterSettings, isNew: Boolean)

    /**
     * Suspends, so callers must invoke it from a coroutine; the outcome comes back as a Result
     * rather than a thrown exception.
     */
    suspend fun test(settings: RouterSettings, isNew: Boolean): Result<String>

    fun switchRouter(id: String)
    fun deleteRouter(id: String)

    fun setAutoMode(mode: AutoMode): Boolean

    fun setCloneMAC(on: Boolean)

    fun setTunesBands(on: Boolean)

    fun setLaunchAtLogin(on: Boolean)

    fun openStartupSettings()

    fun unignore(ssid: String)

    fun openPanel(settings: RouterSettings)
    fun showPro()
    fun close()

    /** Puts [detail] on the system clipboard; failures are ignored. */
    fun copyDetails(detail: String) {
        // The Result is discarded, so the caller cannot tell whether the copy succeeded.
        runCatching {
            // Passing a null owner means no lostOwnership callback fires when another program
            // replaces the contents.
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(detail), null)
        }
    }
}
