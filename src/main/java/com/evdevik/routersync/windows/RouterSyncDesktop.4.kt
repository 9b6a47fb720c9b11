package com.evdevik.routersync.windows

import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.DemoSession
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import java.awt.TrayIcon
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RouterSyncDesktop {
    lateinit var model: RouterSyncModel
    lateinit var scope: CoroutineScope
    lateinit var demo: DemoSession

    var tray: TrayIcon? = null

    internal lateinit var panelActions: PanelActions
    internal lateinit var settingsActions: SettingsActions

    // ── hand-off firing ────────────────────────────────────

    /**
     * Decides whether the current network qualifies, notes it as offered, then
     * applies the auto mode: nothing while off, a prompt while ask, a hand-off
     * straight away while automatic.
     */
    private suspend fun offerIfUseful(wifi: WindowsWiFi) {
        // The network a hand-off would be offered for, if any.
        val ssid = model.autoHandoffCandidate() ?: return

        // Only offer when the configured network is in range.
        val savedAddress = model.current.settings.trimmedSSID
        if (!wifi.isVisible(savedAddress)) return

        // The user may have left the network while the check above ran; never
        // act on somewhere they are no longer.
        if (model.autoHandoffCandidate() != ssid) return
        // The network is noted as offered before the mode is checked, so it counts as offered even
        // while auto mode is off or the user answers later or never.
        model.noteOffered(ssid)

        when (model.current.autoMode) {
            AutoMode.OFF -> return
            AutoMode.ASK -> when (ask(ssid)) {
                // Go on to the hand-off below.
                Choice.PASS -> {}
                Choice.LATER -> return
                // The network is ignored from now on, and this hand-off does not run.
                Choice.NEVER -> { model.ignore(ssid); return }
            }
            AutoMode.AUTOMATIC -> {}
        }

        model.handOffCurrentNetwork(::askPassword)
        announce()
    }

    /** Shows the prompt and suspends until the user answers. */
    private suspend fun ask(ssid: String): Choice {
        val answer = CompletableDeferred<Choice>()
        setAskRequest(AskRequest(ssid, answer))
        val choice = answer.await()
        setAskRequest(null)
        return choice
    }

    /**
     * Asks the user for the network password mid-handoff; cancelling the prompt
     * cancels the hand-off too.
     */
    suspend fun askPassword(ssid: String): String? {
        val answer = CompletableDeferred<String?>()
        // Cancelling the prompt cancels the hand-off on whichever model getActive() returns.
        setPasswordRequest(PasswordRequest(ssid, answer) { getActive().cancelHandoff() })
        return try {
            answer.await()
        } finally {
            // Runs whether the user answered or the waiting coroutine was cancelled, so the
            // password prompt never outlives this call.
            setPasswordRequest(null)
        }
    }

    // ── tray notifications ─────────────────────────────────

    /** Posts the outcome of the last hand-off as a tray balloon, except in demo mode. */
    internal fun announce() {
        if (demo.isActive) return
        when (val phase = model.current.phase) {
            is RouterSyncModel.Phase.Succeeded -> notify(L("Router online", "Router online"), phase.result.message)
            is RouterSyncModel.Phase.Failed -> {
                // A cancelled hand-off posts no balloon; every other failure shows its own title
                // and message.
                if (phase.error != RouterSyncError.Cancelled) notify(phase.error.failureTitle, phase.error.message)
            }
            else -> {}
        }
    }

    /**
     * Without a tray icon the message is dropped without error.
     */
    internal fun notify(title: String, text: String) {
        tray?.displayMessage(title, text, TrayIcon.MessageType.INFO)
    }

    // ── tray ───────────────────────────────────────────────

    internal fun handOffFromTray() {
        // Any earlier list message is cleared before the new hand-off starts.
        setListMessage(null)
        scope.launch {
            getActive().handOffCurrentNetwork(::askPassword)
            // The tray balloon is only shown while the panel is hidden.
            if (!getPanelVisible()) announce()
        }
    }

}
