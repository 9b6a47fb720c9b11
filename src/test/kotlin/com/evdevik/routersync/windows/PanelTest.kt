/*
 * Tests the Windows panel and its dialogs, with the panel's actions recorded by a reflection proxy
 * of PanelActions instead of a real desktop. Panel tests render Panel inside PanelTheme with a
 * hand-built State, click by text, and compare the recorded call names. The dialog tests hand each
 * dialog a request that carries a CompletableDeferred. The click completes it, and getCompleted
 * reads the answer, which throws if the dialog never answered. The nearby test first loads
 * NearbyPicker from a test model whose router reports a scan.
 */
package com.evdevik.routersync.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.HandoffTarget
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel.State
import com.evdevik.routersync.core.ScannedNetwork
import com.evdevik.routersync.core.TestRouter
import com.evdevik.routersync.core.TestWiFi
import com.evdevik.routersync.core.testModel
import com.evdevik.routersync.core.travelRouter
import com.evdevik.routersync.ui.KnownNetworkText
import com.evdevik.routersync.ui.NearbyPicker
import com.evdevik.routersync.ui.NearbyText
import com.evdevik.routersync.ui.WelcomeText
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/** The panel's jobs through PanelActions, and the answers of the dialogs beside it. */
@OptIn(ExperimentalTestApi::class)
class PanelTest {
    /** Every PanelActions call, as "name" or "name:argument". */
    private val calls = mutableListOf<String>()
    /**
     * Answers equals and hashCode itself so Compose can compare and hash the instance, and records
     * every other call as its name plus its arguments joined by ":", e.g. "useKnown:Cafe",
     * returning null.
     */
    private val actions = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PanelActions::class.java)) { proxy, m, args ->
        when (m.name) {
            "equals" -> proxy === args!![0]
            "hashCode", "toString" -> 0
            else -> null.also { calls += listOf(m.name).plus(args.orEmpty().map { "$it" }).joinToString(":") }
        }
    } as PanelActions

    /**
     * The label shared by the panel's hand-off button and the confirm buttons of the password and
     * ask dialogs.
     */
    private val hand = L("Passa al router", "Hand to router")

    @Test
    fun `a network to hand off is offered and handed to PanelActions`() = runComposeUiTest {
        // Being on a secured network other than the router's, with a router set, is what offers
        // the hand-off.
        val state = State(currentNetwork = CurrentNetwork("Hotel", CurrentNetwork.Security.SECURED), settings = travelRouter)
        setContent { PanelTheme(dark = false, textScale = 1f) { Panel(state, actions, null) } }
        onNodeWithText(hand).performClick()
        // handOff takes no arguments, so only its name is recorded.
        assertEquals(listOf("handOff"), calls)
    }

    @Test
    fun `with no router set up the panel welcomes, sets up and starts the demo`() = runComposeUiTest {
        // A default State has no router settings, so the panel shows the welcome.
        setContent { PanelTheme(dark = false, textScale = 1f) { Panel(State(), actions, null) } }
        onNodeWithText(WelcomeText.setUp).performClick()
        onNodeWithText(WelcomeText.tryDemo).performClick()
        assertEquals(listOf("setUp", "startDemo"), calls)
    }

    @Test
    fun `a known network is used and forgotten`() = runComposeUiTest {
        // One known SSID, used by name and forgotten through its overflow menu.
        val state = State(settings = travelRouter, knownSSIDs = listOf("Cafe"))
        setContent { PanelTheme(dark = false, textScale = 1f) { Panel(state, actions, null) } }
        // Tapping the row calls useKnown with its SSID.
        onNodeWithText("Cafe").performClick()
        onNodeWithContentDescription(L("Altro per «Cafe»", "More for “Cafe”")).performClick()
        // This opens the confirmation, which recorded nothing yet.
        onNodeWithText(KnownNetworkText.forgetButton).performClick()
        // The confirmation asks again, with the same word.
        onAllNodesWithText(KnownNetworkText.forgetButton)[0].performClick()
        assertEquals(listOf("useKnown:Cafe", "forget:Cafe"), calls)
    }

    @Test
    fun `the nearby dialog lists the router's scan and hands the chosen network back`() = runComposeUiTest {
        // The router's scan returns one secured network, "Cafe", at -50.
        val router = TestRouter().apply { scanned = listOf(ScannedNetwork("Cafe", true, -50, band = null)) }
        // The computer is on "Travel", the router's own Wi-Fi, and the model reads from this
        // router.
        val model = testModel(TestWiFi().apply { on("Travel") }, router)
        val picker = NearbyPicker { null }
        // Both are suspend calls and must finish before the content is set, so the picker already
        // holds the scan.
        runBlocking { model.refresh(); picker.load(model, DevicePlatform.WINDOWS) }
        var target: HandoffTarget? = null
        // The first callback receives the chosen target; the others are not checked here.
        setContent { FluentTheme { NearbyPickerContent(picker, "Travel", { target = it }, {}, {}, {}) } }
        onNodeWithText("Cafe").performClick()
        // Choosing a secured network shows a password box, found by its label.
        onNodeWithContentDescription(NearbyText.passwordLabel).performTextInput("cafe-pw")
        onNodeWithText(NearbyText.send).performClick()
        // The security is SECURED because the scan marked the network as secured.
        assertEquals(HandoffTarget("Cafe", "cafe-pw", CurrentNetwork.Security.SECURED), target)
    }

    @Test
    fun `the password dialog answers the typed password, and an empty box as none`() = runComposeUiTest {
        // Each request has its own deferred, so the two answers are read apart.
        val typed = PasswordRequest("Hotel", CompletableDeferred()) {}
        val empty = PasswordRequest("Hotel", CompletableDeferred()) {}
        // As in the program, each ask opens a dialog of its own.
        var request by mutableStateOf<PasswordRequest?>(typed)
        setContent { FluentTheme { request?.let { PasswordContent(it) } } }
        onNodeWithContentDescription(L("Password di «Hotel»", "Password for “Hotel”")).performTextInput("hotel-pw")
        onNodeWithText(hand).performClick()
        // Removing the dialog before showing the next one makes the second a new composition,
        // whose box starts empty.
        request = null
        waitForIdle()
        request = empty
        waitForIdle()
        // Confirming with an empty box answers null, not an empty string.
        onNodeWithText(hand).performClick()
        // getCompleted throws unless the dialog completed the deferred, so this also proves the
        // first click answered.
        assertEquals("hotel-pw", typed.answer.getCompleted())
        assertNull(empty.answer.getCompleted())
    }

    @Test
    fun `the ask dialog answers pass, not now and never`() = runComposeUiTest {
        // Each loop step swaps in a fresh request, so each answer comes from its own deferred.
        var request by mutableStateOf(AskRequest("Hotel", CompletableDeferred()))
        setContent { FluentTheme { AskContent(request) } }
        val answers = listOf(hand, L("Non ora", "Not now"), L("Mai per questa rete", "Never for this network")).map { label ->
            request = AskRequest("Hotel", CompletableDeferred())
            // Lets AskContent recompose with the new request before its button is clicked.
            waitForIdle()
            onNodeWithText(label).performClick()
            request.answer.getCompleted()
        }
        // The three buttons map in order to PASS, LATER and NEVER.
        assertEquals(listOf(Choice.PASS, Choice.LATER, Choice.NEVER), answers)
    }
}
