package com.evdevik.routersync.windows

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel.State
import com.evdevik.routersync.core.travelRouter
import com.evdevik.routersync.ui.KnownNetworkText
import com.evdevik.routersync.ui.WelcomeText
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals

/** The panel's jobs through PanelActions. */
@OptIn(ExperimentalTestApi::class)
class PanelTest {
    /** Every PanelActions call, as "name" or "name:argument". */
    private val calls = mutableListOf<String>()
    private val actions = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PanelActions::class.java)) { proxy, m, args ->
        when (m.name) {
            "equals" -> proxy === args!![0]
            "hashCode", "toString" -> 0
            else -> null.also { calls += listOf(m.name).plus(args.orEmpty().map { "$it" }).joinToString(":") }
        }
    } as PanelActions

    private val hand = L("Passa al router", "Hand to router")

    @Test
    fun `a network to hand off is offered and handed to PanelActions`() = runComposeUiTest {
        val state = State(currentNetwork = CurrentNetwork("Hotel", CurrentNetwork.Security.SECURED), settings = travelRouter)
        setContent { PanelTheme(dark = false, textScale = 1f) { Panel(state, actions, null) } }
        onNodeWithText(hand).performClick()
        assertEquals(listOf("handOff"), calls)
    }

    @Test
    fun `with no router set up the panel welcomes, sets up and starts the demo`() = runComposeUiTest {
        setContent { PanelTheme(dark = false, textScale = 1f) { Panel(State(), actions, null) } }
        onNodeWithText(WelcomeText.setUp).performClick()
        onNodeWithText(WelcomeText.tryDemo).performClick()
        assertEquals(listOf("setUp", "startDemo"), calls)
    }

    @Test
    fun `a known network is used and forgotten`() = runComposeUiTest {
        val state = State(settings = travelRouter, knownSSIDs = listOf("Cafe"))
        setContent { PanelTheme(dark = false, textScale = 1f) { Panel(state, actions, null) } }
        onNodeWithText("Cafe").performClick()
        onNodeWithContentDescription(L("Altro per «Cafe»", "More for “Cafe”")).performClick()
        onNodeWithText(KnownNetworkText.forgetButton).performClick()
        // The confirmation asks again, with the same word.
        onAllNodesWithText(KnownNetworkText.forgetButton)[0].performClick()
        assertEquals(listOf("useKnown:Cafe", "forget:Cafe"), calls)
    }
}
