/*
 * Tests how the Windows program starts and reacts to its arguments, through RouterSyncDesktop
 * built over a test model with Google sign-in off. Each test calls handle with arguments and an
 * atStartup flag, then reads which surface is open: the setup, the panel, the tray menu, settings
 * or Pro. runTest's scheduler runs the work launched on its scope, hence advanceUntilIdle before
 * checks. The SingleInstance test forwards arguments over a real socket. The tray test renders
 * TrayItems in Compose, and the last test runs main with --selftest and reads the report it
 * writes.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.GoogleAuth
import com.evdevik.routersync.core.HandoffTarget
import com.evdevik.routersync.core.MemoryKeyValueStore
import com.evdevik.routersync.core.ProLicense
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.TestLicense
import com.evdevik.routersync.core.TestRouter
import com.evdevik.routersync.core.TestWiFi
import com.evdevik.routersync.core.testModel
import com.evdevik.routersync.core.testStore
import com.evdevik.routersync.core.travelRouter
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout

/** Google as a PC without sign-in has it: the desktop in the tests syncs nothing. */
internal object NoGoogle : GoogleAuth {
    /**
     * Sign-in is never available, so Drive sync stays off in these tests.
     */
    override val isAvailable = false
    override suspend fun token(interactive: Boolean, refresh: Boolean): String? = null
}

/** The program's start: its arguments, a second start, the tray's items and --selftest. */
@OptIn(ExperimentalTestApi::class)
class RouterSyncDesktopTest {
    /**
     * Builds a desktop over a fresh model and stores; by default it has travelRouter set up and
     * the licence check with its built-in key.
     */
    private fun desktop(
        scope: CoroutineScope,
        router: RouterSettings? = travelRouter,
        verifyLicense: (String) -> ProLicense? = { ProLicense.verify(it) },
        wifi: TestWiFi = TestWiFi(),
        driver: TestRouter = TestRouter(),
    ) = RouterSyncDesktop(null, testModel(wifi, driver, testStore(router), verifyLicense), MemoryKeyValueStore(), NoGoogle, scope)

    @Test
    fun `at startup setup opens by itself, unless the start is at login`() = runTest {
        val first = desktop(this, router = null)
        // With no router and no arguments at startup, setup opens and the panel stays hidden.
        first.handle(emptyList(), atStartup = true)
        assertNotNull(first.setup)
        assertFalse(first.panelVisible)

        val atLogin = desktop(this, router = null)
        // --background at startup, the start at login, opens nothing.
        atLogin.handle(listOf("--background"), atStartup = true)
        assertNull(atLogin.setup)
        assertFalse(atLogin.panelVisible)
    }

    @Test
    fun `a later --show shows the refreshed panel, or the setup still pending`() = runTest {
        val desktop = desktop(this)
        desktop.handle(listOf("--background"), atStartup = true)
        desktop.handle(listOf("--show"), atStartup = false)
        // Lets the refresh started by --show finish, so the router state becomes Status.
        advanceUntilIdle()
        assertTrue(desktop.panelVisible)
        assertIs<RouterSyncModel.RouterState.Status>(desktop.model.current.router)

        val pending = desktop(this, router = null)
        pending.handle(listOf("--background"), atStartup = true)
        // With no router yet, a later --show opens the setup and not the panel.
        pending.handle(listOf("--show"), atStartup = false)
        assertNotNull(pending.setup)
        assertFalse(pending.panelVisible)
    }

    @Test
    fun `--menu opens the tray menu at the screen's corner, --settings the settings`() = runTest {
        val desktop = desktop(this)
        desktop.handle(listOf("--menu"), atStartup = false)
        // The tray menu opens with at null, the placement used for the screen's corner.
        assertNull(assertNotNull(desktop.trayMenu).at)
        assertFalse(desktop.panelVisible)

        desktop.handle(listOf("--settings"), atStartup = false)
        assertTrue(desktop.settingsVisible)
    }

    @Test
    fun `a routersync link turns Pro on only for a key the licence check accepts`() = runTest {
        // A key signed with the test key pair, inside a routersync: link.
        val link = "routersync:activate?key=" + TestLicense.key("order-1")
        val embedded = desktop(this)
        // The default check refuses the test-signed key, so Pro stays off and the Pro window does
        // not open.
        embedded.handle(listOf(link), atStartup = false)
        assertFalse(embedded.model.current.isPro)
        assertFalse(embedded.proVisible)

        val signedHere = desktop(this, verifyLicense = { ProLicense.verify(it, TestLicense.publicKey) })
        // With the test key accepted, the same link turns Pro on and opens the Pro window.
        signedHere.handle(listOf(link), atStartup = false)
        assertTrue(signedHere.model.current.isPro)
        assertTrue(signedHere.proVisible)
    }

    @Test
    fun `a second start hands its arguments, or --show, to the first`() = runTest {
        val desktop = desktop(this)
        desktop.handle(listOf("--background"), atStartup = true)
        // With no listener yet, forwarding fails and returns false.
        assertFalse(SingleInstance.forwardIfRunning(emptyArray()), "another copy holds the single-instance port")
        val received = CompletableDeferred<List<String>>()
        // Starts the listener that receives a later start's arguments.
        SingleInstance.listen { received.complete(it) }

        assertTrue(SingleInstance.forwardIfRunning(arrayOf("--settings")))
        // runBlocking makes the 5-second limit real time, not the test scheduler's virtual time,
        // since the lines arrive over a socket.
        val lines = runBlocking { withTimeout(5_000) { received.await() } }
        assertEquals(listOf("--settings"), lines)
        // The received lines are handled as a later start would be.
        desktop.handle(lines, atStartup = false)
        assertTrue(desktop.settingsVisible)
        // An empty argument list is encoded as --show, so a bare second start shows the panel.
        assertEquals(listOf("--show"), SingleInstance.decode(SingleInstance.encode(emptyList())))
    }

    @Test
    fun `"Enter the password…" on the router's Wi-Fi asks for the network that failed and hands it off again`() = runTest {
        // The router accepts only "espresso" for "Cafe".
        val router = TestRouter().apply { keys["Cafe"] = "espresso" }
        val desktop = desktop(this, wifi = TestWiFi().apply { on("Travel") }, driver = router)
        desktop.model.refresh()
        // A wrong key fails the handoff with ConnectFailed for that SSID.
        desktop.handOffNearby(HandoffTarget("Cafe", "wrong-key", CurrentNetwork.Security.SECURED))
        advanceUntilIdle()
        assertEquals(RouterSyncError.ConnectFailed("Cafe"), (desktop.model.current.phase as RouterSyncModel.Phase.Failed).error)

        // The recovery opens a password request for the network that failed.
        desktop.panelActions.recover(RouterSyncError.Recovery.ENTER_PASSWORD)
        advanceUntilIdle()
        // Answering the request hands the network off again with the new password.
        assertNotNull(desktop.passwordRequest).let { assertEquals("Cafe", it.ssid); it.answer.complete("espresso") }
        advanceUntilIdle()
        assertIs<RouterSyncModel.Phase.Succeeded>(desktop.model.current.phase)
        // The router ends up joined to Cafe with the right key.
        assertEquals("Cafe" to "espresso", router.connected)
    }

    @Test
    fun `the tray menu offers the hand-off only for a candidate network, and not while working`() = runComposeUiTest {
        // runComposeUiTest is not runTest, so the desktop gets its own TestScope.
        val desktop = desktop(TestScope())
        val onHotel = RouterSyncModel.State(
            currentNetwork = CurrentNetwork("Hotel", CurrentNetwork.Security.SECURED),
            settings = travelRouter,
        )
        var state by mutableStateOf(onHotel)
        // TrayItems is called inside with(desktop), so it is declared as a member extension of the
        // desktop.
        setContent { Column { with(desktop) { TrayItems(state) {} } } }

        onNodeWithText("Hand “Hotel” to the router").assertIsEnabled()
        // While working, the item stays but is disabled.
        state = onHotel.copy(isWorking = true)
        onNodeWithText("Hand “Hotel” to the router").assertIsNotEnabled()
        // On the router's own network, "Travel", there is no hand-off item at all.
        state = onHotel.copy(currentNetwork = onHotel.currentNetwork!!.copy(ssid = "Travel"))
        onNodeWithText("Hand “Hotel” to the router").assertDoesNotExist()
        onNodeWithText("Hand “Travel” to the router").assertDoesNotExist()

        // The Settings item opens the settings on the same desktop.
        onNodeWithText("Settings").performClick()
        assertTrue(desktop.settingsVisible)
    }

    @Test
    fun `--selftest through main writes one line per check to selftest txt, with the licence check in force`() {
        // Runs the real entry point, which writes selftest.txt under appDataDir.
        main(arrayOf("--selftest"))
        // Each line is "name: value", split at the first ": ".
        val report = File(appDataDir, "selftest.txt").readLines().associate { it.substringBefore(": ") to it.substringAfter(": ") }
        // The report holds these seven checks in this order.
        assertEquals(listOf("java", "license", "licenseRefused", "version", "launchAtLogin", "packaged", "arguments"), report.keys.toList())
        // The accepted licence shows the address of its licensee.
        assertEquals("prova@example.com", report["license"])
        // "yes" means that a key the check should refuse was refused.
        assertEquals("yes", report["licenseRefused"])
        assertEquals("false", report["launchAtLogin"])
        // The report echoes the arguments main received.
        assertEquals("--selftest", report["arguments"])
    }
}
