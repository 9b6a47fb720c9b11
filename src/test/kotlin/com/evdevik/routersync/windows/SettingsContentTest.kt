/*
 * Drives the settings window through Compose UI tests: each test builds a model from the core test
 * helpers, shows SettingsContent through show, clicks or types by text and content description,
 * then checks the model and the desktop's settingsVisible flag. show must run first in every test,
 * because it creates the desktop and wires the actions that the assertions read afterwards. The
 * shared closeAsked counter stands in for the window's close button: raising it recomposes the
 * content, which then asks about unsaved changes.
 */
package com.evdevik.routersync.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.MemoryKeyValueStore
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.TestRouter
import com.evdevik.routersync.core.TestWiFi
import com.evdevik.routersync.core.testModel
import com.evdevik.routersync.core.testStore
import com.evdevik.routersync.core.travelRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** The settings window over a model with a test router, wired through the desktop's actions. */
@OptIn(ExperimentalTestApi::class)
class SettingsContentTest {
    /**
     * A single router is shared by the whole class, so a refusal set on it in one test reaches
     * whichever model that test builds from it.
     */
    private val router = TestRouter()
    private lateinit var desktop: RouterSyncDesktop
    /**
     * Because this counter is Compose state read inside setContent, incrementing it recomposes
     * SettingsContent with a new closeAsked value, and that is what triggers the close request.
     */
    private var closeAsked by mutableStateOf(0)

    private fun ComposeUiTest.show(model: RouterSyncModel, startNew: Boolean = false) {
        // On Dispatchers.Unconfined, work the desktop launches runs at once on the calling thread
        // until it first suspends, so assertions made right after a click can already see its
        // effect.
        desktop = RouterSyncDesktop(null, model, MemoryKeyValueStore(), NoGoogle, CoroutineScope(Dispatchers.Unconfined))
        // The flag starts true so that tests can check that saving or "Don't save" sets it back to
        // false.
        desktop.settingsVisible = true
        val actions = RouterSyncDesktopSettingsActions(desktop)
        setContent {
            ProvideFluent(false) {
                // Collecting the model's state flow lets edits, saves and deletions recompose the
                // window.
                val state by model.state.collectAsState()
                SettingsContent(state, startNew, false, actions, closeAsked = closeAsked)
            }
        }
    }

    @Test
    fun `a new router is added when saved`() = runComposeUiTest {
        // The store starts with no router, so the router saved here is the only one listed
        // afterwards.
        val model = testModel(TestWiFi(), router, testStore(null))
        show(model, startNew = true)
        onNodeWithContentDescription("Router's Wi-Fi name").performTextReplacement("Travel")
        onNodeWithContentDescription("Admin password").performTextReplacement("admin")
        onNodeWithText("Save").performClick()
        assertEquals(listOf("Travel"), model.current.routers.map { it.wifiSSID })
        assertFalse(desktop.settingsVisible)
    }

    @Test
    fun `testing an edited admin password shows the router's refusal`() = runComposeUiTest {
        val model = testModel(TestWiFi().apply { on("Travel") }, router)
        // The refusal is set before the window appears so that pressing Test reaches a router that
        // already rejects the password.
        router.refusal = RouterSyncError.WrongRouterPassword
        show(model)
        onNodeWithContentDescription("Admin password").performTextReplacement("wrong")
        onNodeWithText("Test").performClick()
        // The check may finish after the click returns, so the test polls until a node shows the
        // error's message.
        waitUntil { onAllNodes(hasText(RouterSyncError.WrongRouterPassword.message!!)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `a router is deleted after its confirmation`() = runComposeUiTest {
        // A second router is saved so that deleting the shown one leaves "Other" as the only
        // router in the list.
        val store = testStore().apply { save(RouterSettings(name = "Other", adminPassword = "a", wifiSSID = "Other")) }
        val model = testModel(TestWiFi(), router, store)
        show(model)
        onNodeWithText("Delete").performClick()
        // While the confirmation is open, two nodes read "Delete"; onLast picks the confirmation's
        // button rather than the first one.
        onAllNodes(hasText("Delete")).onLast().performClick()
        assertEquals(listOf("Other"), model.current.routers.map { it.name })
    }

    @Test
    fun `auto mode is switched from its list`() = runComposeUiTest {
        // Auto mode starts at ASK, which is why the list shows "Ask first" before the switch.
        val store = testStore().apply { isPro = true; autoMode = AutoMode.ASK }
        val model = testModel(TestWiFi(), router, store)
        show(model)
        onNodeWithText("Ask first").performScrollTo().performClick()
        onNodeWithText("Automatic").performClick()
        assertEquals(AutoMode.AUTOMATIC, model.current.autoMode)
    }

    @Test
    fun `closing with unsaved changes asks, and don't save keeps the router`() = runComposeUiTest {
        val model = testModel(TestWiFi(), router)
        show(model)
        onNodeWithContentDescription("Name").performTextReplacement("Renamed")
        // This increment acts as a window close request while the Name field still holds an edit
        // that has not been saved.
        closeAsked++
        onNodeWithText("Save the router changes?").assertExists()
        onNodeWithText("Don't save").performClick()
        assertFalse(desktop.settingsVisible)
        // Choosing "Don't save" discards the rename, so the model's settings still equal
        // travelRouter.
        assertEquals(travelRouter, model.current.settings)
    }
}
