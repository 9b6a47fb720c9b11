/*
 * Tests the Pro window's content, wired to a test model whose licence check uses TestLicense's
 * public key, so keys minted by TestLicense.key are valid. ProWindow reads the model's state flow
 * and passes Pro, licence and revoked status down to ProContent, with activation going through
 * model.activateLicense. Both tests act on the UI or the model and then check text on screen and
 * model.current.isPro.
 */
package com.evdevik.routersync.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evdevik.routersync.core.ProLicense
import com.evdevik.routersync.core.TestLicense
import com.evdevik.routersync.core.TestRouter
import com.evdevik.routersync.core.TestWiFi
import com.evdevik.routersync.core.testModel
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Pro window's content over a model whose verifier takes keys signed in the tests. */
@OptIn(ExperimentalTestApi::class)
class ProContentTest {
    /**
     * The verifier takes the pasted text and returns a ProLicense, or null when it is refused.
     */
    private val model = testModel(TestWiFi(), TestRouter(), verifyLicense = { ProLicense.verify(it, TestLicense.publicKey) })

    /** As the Pro window shows it: Pro, licence and the revoked notice from the model. */
    @Composable
    private fun ProWindow(onBuy: () -> Unit = {}) {
        // collectAsState makes the window recompose when the model's state changes, including
        // changes made outside Compose.
        val state by model.state.collectAsState()
        // The activate callback reports success only when activateLicense returns a licence.
        ProContent(state.isPro, state.license, onBuy, { model.activateLicense(it) != null },
            revoked = !state.isPro && state.revokedLicense != null)
    }

    @Test
    fun `activation refuses a pasted text without a valid key and says so, then takes a valid one`() = runComposeUiTest {
        var bought = 0
        setContent { ProWindow { bought++ } }
        // The buy button carries the price and calls the onBuy lambda once.
        onNodeWithText("Buy Pro · \$1.99").performClick()
        assertEquals(1, bought)
        // Text that looks like a key but is not signed by the test key pair.
        onNodeWithContentDescription("License key").performTextInput("Thanks for your order: RS1-abc.def")
        onNodeWithText("Activate").performClick()
        // A refused key shows an error and leaves Pro off.
        onNodeWithText("This key isn't valid", substring = true).assertExists()
        assertFalse(model.current.isPro)
        // A valid key inside surrounding text is still found and accepted.
        onNodeWithContentDescription("License key").performTextReplacement("Your key: ${TestLicense.key("order-5")}")
        onNodeWithText("Activate").performClick()
        onNodeWithText("Pro is active on this PC. Licensed to a@b.example.").assertExists()
        // Activation through the UI turns Pro on in the model itself.
        assertTrue(model.current.isPro)
    }

    @Test
    fun `a failed revocation fetch keeps Pro, a revoked order turns it off and says why`() = runComposeUiTest {
        // Pro is on before the window is shown.
        model.activateLicense(TestLicense.key("order-6"))
        setContent { ProWindow() }
        // A failing fetch of the revoked list leaves Pro on.
        model.checkLicenseRevocation(now = 0) { throw IOException("no licence server") }
        onNodeWithText("Pro is active", substring = true).assertExists()
        // Twelve hours later the fetched list holds this order's hash, so Pro turns off.
        model.checkLicenseRevocation(now = 43_200_000L) { listOf(TestLicense.hash("order-6")) }
        // ProContent then shows the revoked text in place of the active notice.
        onNodeWithText(ProLicense.REVOKED_TEXT).assertExists()
        onNodeWithText("Pro is active", substring = true).assertDoesNotExist()
    }
}
