/*
 * Draws NetworkCard in a Compose UI test for one model State at a time and checks which texts show
 * and which callbacks fire. Every callback appends a name to a list, so each test asserts the
 * exact order of calls its clicks produce. Most states are copies of onHotel: a device on a
 * secured "Hotel Roma" with a set-up router.
 */
package com.evdevik.routersync.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.InternetCheck
import com.evdevik.routersync.core.RepeaterStatus
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel.Phase
import com.evdevik.routersync.core.RouterSyncModel.RouterState
import com.evdevik.routersync.core.RouterSyncModel.State
import kotlin.test.Test
import kotlin.test.assertEquals

/** The sign-in card as the Windows panel draws it, driven by the model's states. */
@OptIn(ExperimentalTestApi::class)
class NetworkCardTest {
    private val router = RouterSettings(name = "Travel router", adminPassword = "admin", wifiSSID = "Travel")
    /**
     * Only settings and the device's network are given. Phase, router state and internet keep
     * State's defaults, which the card draws as a network ready to hand off.
     */
    private val onHotel = State(settings = router, currentNetwork = CurrentNetwork("Hotel Roma", CurrentNetwork.Security.SECURED))

    /** Draws the card for [state] and records every callback by name. */
    private fun card(state: State, test: androidx.compose.ui.test.ComposeUiTest.(calls: MutableList<String>) -> Unit) =
        runComposeUiTest {
            val calls = mutableListOf<String>()
            setContent {
                // onRecovery appends its argument as well, so a test sees which recovery a button
                // asked for, such as OPEN_SETTINGS.
                NetworkCard(
                    state = state,
                    device = "this PC",
                    onHandOff = { calls += "handOff" },
                    onRecovery = { calls += "recovery $it" },
                    onSetup = { calls += "setup" },
                    onDismiss = { calls += "dismiss" },
                    onCancel = { calls += "cancel" },
                    onLoginPage = { calls += "loginPage" },
                    onReconnectHotel = { calls += "reconnect" },
                    platform = DevicePlatform.WINDOWS,
                    compact = true,
                    onPickNetwork = { calls += "pick" },
                    onRetrySignIn = { calls += "retrySignIn" },
                )
            }
            // Runs after setContent, inside the same Compose test scope, so finders like
            // onNodeWithText reach the drawn card.
            test(calls)
        }

    @Test
    fun `a candidate network is offered for the hand-off, which calls back`() = card(onHotel) { calls ->
        onNodeWithText("Hotel Roma").assertExists()
        onNodeWithText("Travel router").assertExists()
        onNodeWithText("Secured").assertExists()
        onNodeWithText("Hand to router").performClick()
        onNodeWithText("Pick a network nearby").performClick()
        assertEquals(listOf("handOff", "pick"), calls)
    }

    @Test
    fun `a failure shows its message and its recovery, and can be dismissed or left for another network`() =
        card(onHotel.copy(phase = Phase.Failed(RouterSyncError.WrongRouterPassword))) { calls ->
            onNodeWithText("Router sign-in refused").assertExists()
            onNodeWithText("The router refused the admin password.").assertExists()
            onNodeWithText("Open settings").performClick()
            onNodeWithContentDescription("Close").performClick()
            onNodeWithText("Pick another network").performClick()
            // Close dismisses once. "Pick another network" dismisses the failure and then picks,
            // hence two dismisses before pick.
            assertEquals(listOf("recovery OPEN_SETTINGS", "dismiss", "dismiss", "pick"), calls)
        }

    @Test
    fun `a router not set up asks for setup before anything else`() = card(onHotel.copy(settings = RouterSettings())) { calls ->
        onNodeWithText("Set up your router").assertExists()
        onNodeWithText("Hand to router").assertDoesNotExist()
        onNodeWithText("Set up").performClick()
        assertEquals(listOf("setup"), calls)
    }

    @Test
    fun `a router already on the network offers the hand-off again, and none while one runs`() {
        // An Online status on the same SSID as the device's network turns the card into its
        // "already on this network" form.
        val already = onHotel.copy(router = RouterState.Status(RepeaterStatus(RepeaterStatus.State.Online, "Hotel Roma")))
        card(already) { calls ->
            onNodeWithText("The router is already on this network").assertExists()
            onNodeWithText("Hand it over again").performClick()
            assertEquals(listOf("handOff"), calls)
        }
        // While a hand-off runs, the button stays on screen but is disabled.
        card(onHotel.copy(isWorking = true)) {
            onNodeWithText("Hand to router").assertIsNotEnabled()
        }
    }

    @Test
    fun `a hotel login outranks the result, with the page and the reconnect`() {
        val status = RepeaterStatus(RepeaterStatus.State.Online, "Hotel Roma", "10.20.0.37")
        val done = Phase.Succeeded(com.evdevik.routersync.core.HandoffResult("Hotel Roma", status, false, "roma2024", null))
        // With a LoginRequired check, the sign-in prompt is drawn in place of the succeeded
        // result.
        card(onHotel.copy(phase = done, internet = InternetCheck.LoginRequired("http://portal.example/login"))) { calls ->
            onNodeWithText("Asks you to sign in").assertExists()
            onNodeWithText("Open the sign-in page").performClick()
            onNodeWithText("Not showing? Reconnect the router").performClick()
            assertEquals(listOf("loginPage", "reconnect"), calls)
        }
        card(onHotel.copy(phase = done)) { calls ->
            onNodeWithText("Router online").assertExists()
            // The IP line comes from the address in the result's repeater status.
            onNodeWithText("IP 10.20.0.37").assertExists()
            // Without a way to join the router's Wi-Fi, only Done and the sign-in page are offered.
            onNodeWithText("Join the router's Wi-Fi on this phone").assertDoesNotExist()
            onNodeWithText("Done").performClick()
            assertEquals(listOf("dismiss"), calls)
        }
    }

    @Test
    fun `a refused router sign-in is noted while idle, with its retry`() =
        card(onHotel.copy(routerSignInError = RouterSyncError.WrongRouterPassword)) { calls ->
            onNodeWithText("The router refused the admin password. RouterSync won't try again on its own, so the router doesn't lock you out.").assertExists()
            onNodeWithText("Open settings").performClick()
            onNodeWithText("Try again").performClick()
            assertEquals(listOf("recovery OPEN_SETTINGS", "retrySignIn"), calls)
        }

    @Test
    fun `a hidden network name asks for location, and a working hand-off only for cancelling`() {
        // A LocationDenied network issue leads to the OPEN_LOCATION_SETTINGS recovery.
        card(State(settings = router, networkIssue = RouterSyncError.LocationDenied)) { calls ->
            onNodeWithText("Network name hidden").assertExists()
            onNodeWithText("Allow location").performClick()
            assertEquals(listOf("recovery OPEN_LOCATION_SETTINGS"), calls)
        }
        val working = Phase.Working(com.evdevik.routersync.core.HandoffStep.Scanning)
        // While working, the step indicator is found by a content description containing "Step",
        // the hand-off button is gone and Cancel calls back.
        card(onHotel.copy(phase = working, isWorking = true)) { calls ->
            onNodeWithContentDescription("Step", substring = true).assertExists()
            onNodeWithText("Hand to router").assertDoesNotExist()
            onNodeWithText("Cancel").performClick()
            assertEquals(listOf("cancel"), calls)
        }
    }
}
