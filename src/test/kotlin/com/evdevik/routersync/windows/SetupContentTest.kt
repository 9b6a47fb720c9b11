/*
 * Runs the setup wizard on screen with a model whose router factory makes a fresh TestRouter for
 * each settings value and refuses any admin password other than the accepted one. routerTyped
 * carries every test past the welcome page, types a Wi-Fi name and password, presses Continue and
 * waits for the router check to leave Running. After that, the tests check the wizard's step, its
 * check state and its draft, the model's settings, and the settings passed to onSetupSaved. The
 * last test calls the static opensBySelf rule directly, with no UI.
 */
package com.evdevik.routersync.windows

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.TestRouter
import com.evdevik.routersync.core.TestWiFi
import com.evdevik.routersync.core.testStore
import com.evdevik.routersync.core.testTiming
import com.evdevik.routersync.core.virtualSleep
import com.evdevik.routersync.ui.WelcomeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The setup wizard on screen, over a model whose GL.iNet takes the admin password "good" alone. */
@OptIn(ExperimentalTestApi::class)
class SetupContentTest {
    private val wifi = TestWiFi().apply { on("Travel") }
    /**
     * The router factory is handed each settings value the model tries, so the password typed in
     * the wizard decides whether the TestRouter refuses it.
     */
    private val model = RouterSyncModel(wifi, testStore(router = null), testTiming, { settings ->
        TestRouter().apply { if (settings.adminPassword != "good") refusal = RouterSyncError.WrongRouterPassword }
    }, virtualSleep)
    /**
     * Holds every settings value passed to onSetupSaved, so a test can prove a setup was saved
     * exactly once, or not at all.
     */
    private val saved = mutableListOf<RouterSettings>()
    /**
     * Only onSetupSaved records anything; the other actions do nothing, so the tests observe only
     * what the wizard and the model do.
     */
    private val actions = object : SetupActions {
        override fun startDemo() = Unit
        override fun done() = Unit
        override fun setLaunchAtLogin(on: Boolean) = Unit
        override fun openStartupSettings() = Unit
        override fun onSetupSaved(settings: RouterSettings) { saved += settings }
    }

    /** Shows the wizard, past the welcome page, with the Wi-Fi name and [password] typed in. */
    private fun ComposeUiTest.routerTyped(password: String): SetupWizard {
        val wizard = SetupWizard(model, actions)
        setContent { ProvideFluent(false) { SetupContent(wizard, false, false, actions) } }
        onNodeWithText(WelcomeText.setUp).performClick()
        onNodeWithContentDescription("Router's Wi-Fi name").performTextInput("Travel")
        onNodeWithContentDescription("Admin password").performTextInput(password)
        // This Continue starts the router check, and the wait below lets that check finish before
        // the caller makes any assertions.
        onNodeWithText("Continue").performClick()
        waitUntil { wizard.check != SetupCheck.Running }
        return wizard
    }

    @Test
    fun `a GL-iNet with a good admin password walks to READY and is saved`() = runComposeUiTest {
        val wizard = routerTyped("good")
        // The second Continue, taken once the check has passed, moves the wizard to its ready
        // page.
        onNodeWithText("Continue").performClick()
        onNodeWithText("RouterSync is ready").assertExists()
        val settings = model.current.settings
        assertEquals(listOf(RouterKind.GLINET, "Travel", "good"), listOf(settings.kind, settings.wifiSSID, settings.adminPassword))
        // The saved list must hold exactly the model's new settings, which shows onSetupSaved ran
        // once, with the same value the model keeps.
        assertEquals(listOf(settings), saved)
        assertEquals(SetupStep.READY, wizard.step)
    }

    @Test
    fun `a wrong password ends the check with retry and edit, and saves nothing`() = runComposeUiTest {
        val wizard = routerTyped("wrong")
        assertIs<SetupCheck.Failed>(wizard.check)
        onNodeWithText("Retry").assertExists()
        onNodeWithText("Continue anyway").assertExists()
        // Edit returns the wizard to the router step, and the draft keeps the rejected password so
        // it can be corrected there.
        onNodeWithText("Edit").performClick()
        assertEquals(SetupStep.ROUTER, wizard.step)
        assertEquals("wrong", wizard.draft.adminPassword)
        // A failed check leaves the model still needing setup and calls onSetupSaved for nothing.
        assertTrue(model.current.needsSetup && saved.isEmpty())
    }

    @Test
    fun `use current network fills the name from the platform, or tells that there is no Wi-Fi`() = runComposeUiTest {
        val wizard = SetupWizard(model, actions)
        setContent { ProvideFluent(false) { SetupContent(wizard, false, false, actions) } }
        // begin() skips the welcome page directly rather than clicking through it as routerTyped
        // does.
        wizard.begin()
        onNodeWithText(SetupWizard.USE_CURRENT_NETWORK).performClick()
        waitUntil { !wizard.readingNetwork }
        onNodeWithContentDescription("Router's Wi-Fi name").assertTextEquals("Travel")
        // Clearing the platform's network makes the second read fail, so the wizard shows the
        // NotOnWiFi message instead of filling in a name.
        wifi.network = null
        onNodeWithText(SetupWizard.USE_CURRENT_NETWORK).performClick()
        waitUntil { !wizard.readingNetwork }
        onNodeWithText(RouterSyncError.NotOnWiFi.message).assertExists()
    }

    @Test
    fun `the wizard opens by itself only while setup is needed, out of the demo and not at login`() {
        // The first call is the only combination that opens the wizard, and each later call flips
        // one flag, showing that each of the other conditions blocks it on its own.
        assertTrue(SetupWizard.opensBySelf(needsSetup = true, inDemo = false, demoChosen = false, atLogin = false))
        assertFalse(SetupWizard.opensBySelf(needsSetup = false, inDemo = false, demoChosen = false, atLogin = false))
        assertFalse(SetupWizard.opensBySelf(needsSetup = true, inDemo = true, demoChosen = false, atLogin = false))
        assertFalse(SetupWizard.opensBySelf(needsSetup = true, inDemo = false, demoChosen = true, atLogin = false))
        assertFalse(SetupWizard.opensBySelf(needsSetup = true, inDemo = false, demoChosen = false, atLogin = true))
    }
}
