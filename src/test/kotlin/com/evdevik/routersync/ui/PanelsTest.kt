/*
 * Drives the shared panel composables through Compose UI tests: the known-networks card and its
 * header, the VPN row, and the VPN-unavailable row. Each test renders one or two of them with
 * lambdas that add a label to a local list, then clicks nodes by visible text or content
 * description. It then compares that list with the expected calls, in order. Where the UI must
 * react during a test, an input is kept in mutableStateOf and changed, which recomposes the same
 * content without calling setContent again.
 */
package com.evdevik.routersync.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel.State
import com.evdevik.routersync.core.VPNIssue
import com.evdevik.routersync.core.VPNStatus
import kotlin.test.Test
import kotlin.test.assertEquals

/** The panel's rows under the network card, as the Windows panel calls them. */
@OptIn(ExperimentalTestApi::class)
class PanelsTest {
    @Test
    fun `the known networks card uses a network, and forgets one after asking`() = runComposeUiTest {
        // The rows come from the State's own knownNetworks, so they match what the model derives
        // from the SSIDs; isPro is set so no row is locked.
        val state = State(knownSSIDs = listOf("Hotel Roma", "Caffè Centrale"), isPro = true)
        // Each callback adds "name argument" here, so the final list checks both which callbacks
        // ran and their order.
        val calls = mutableListOf<String>()
        setContent {
            // The third argument is the list message; null here shows none, unlike the second
            // test.
            KnownNetworksCard(state.knownNetworks, state.isWorking, null, { calls += "use $it" }, { calls += "edit" },
                { calls += "forget $it" }, compact = true, realPasswords = true)
        }
        onNodeWithText("Hotel Roma").performClick()
        // The row's overflow button is found by its content description, which quotes the SSID in
        // typographic quotes.
        onNodeWithContentDescription("More for “Caffè Centrale”").performClick()
        onNodeWithText("Forget").performClick()
        // The first "Forget" only opens a confirmation, so nothing is recorded until it is
        // answered.
        onNodeWithText("Forget “Caffè Centrale”?").assertExists()
        onNodeWithText("RouterSync removes it from its list: nothing changes on the router.").assertExists()
        // onNodeWithText needs exactly one match, so this relies on the menu item being gone once
        // the dialog shows; this click is the dialog's confirm button.
        onNodeWithText("Forget").performClick()
        // Only one forget is recorded, although "Forget" was clicked twice.
        assertEquals(listOf("use Hotel Roma", "forget Caffè Centrale"), calls)
    }

    @Test
    fun `without Pro the fourth network is locked and leads to Pro, as does the header`() = runComposeUiTest {
        // Without isPro, four SSIDs exceed the three free rows that the header text names, so "D"
        // is the locked one.
        val state = State(knownSSIDs = listOf("A", "B", "C", "D"))
        val calls = mutableListOf<String>()
        setContent {
            // The header gets the Pro flag and the locked count from the same State as the card,
            // and its tap calls the Pro lambda.
            KnownHeader(state.isPro, state.lockedNetworkCount, "hint", { calls += "pro" }, compact = true)
            KnownNetworksCard(state.knownNetworks, isWorking = false, listMessage = "The router didn't answer.",
                onUse = { calls += "use $it" }, onEdit = { calls += "edit" }, onForget = { calls += "forget $it" })
        }
        onNodeWithText("The router didn't answer.").assertExists()
        // Tapping the locked row records "edit", not "use D", as the expected list shows.
        onNodeWithText("D").performClick()
        // "3 free · all with Pro" is the header hint for a non-Pro state, and tapping it records
        // "pro".
        onNodeWithText("3 free · all with Pro").performClick()
        assertEquals(listOf("edit", "pro"), calls)
    }

    @Test
    fun `the VPN row switches, waits while switching and shows the last error`() = runComposeUiTest {
        val calls = mutableListOf<String>()
        // Kept in Compose state so that setting it later recomposes VPNRow in place.
        var switching by androidx.compose.runtime.mutableStateOf(false)
        setContent {
            // The row is given an OFF status for interface "wg0" and the VpnOutOfReach error,
            // which it shows as text under the switch.
            VPNRow(VPNStatus(VPNStatus.State.OFF, "wg0"), switching, RouterSyncError.VpnOutOfReach, { calls += "set $it" }, compact = true)
        }
        onNodeWithText("Off · wg0").assertExists()
        onNodeWithText("The router can't be reached: switch the VPN from its Wi-Fi.").assertExists()
        // With the VPN off, the toggle asks for true, the opposite of the current state.
        onNodeWithContentDescription("The router's VPN").performClick()
        // The same toggle is disabled while a switch is in progress.
        switching = true
        onNodeWithContentDescription("The router's VPN").assertIsNotEnabled()
        assertEquals(listOf("set true"), calls)
    }

    @Test
    fun `an unavailable VPN offers the step that fits its issue`() = runComposeUiTest {
        val calls = mutableListOf<String>()
        // Each change of issue recomposes VPNUnavailableRow with a different action button.
        var issue: VPNIssue by androidx.compose.runtime.mutableStateOf(VPNIssue.NotConfigured)
        setContent { VPNUnavailableRow(issue, { calls += "check" }, { calls += "router page" }, compact = true) }
        onNodeWithText("No VPN set up on the router").assertExists()
        // For NotConfigured the button is "Set up", and it calls the second lambda, the router
        // page.
        onNodeWithText("Set up").performClick()
        issue = VPNIssue.OutOfReach
        // For OutOfReach the button is "Try again", and it calls the first lambda, the check.
        onNodeWithText("Try again").performClick()
        issue = VPNIssue.Unsupported
        // Unsupported offers no retry at all.
        onNodeWithText("Try again").assertDoesNotExist()
        assertEquals(listOf("router page", "check"), calls)
    }
}
