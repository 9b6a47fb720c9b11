/*
 * Checks the keyboard and pointer handling of FluentContentDialog and FluentMenuPopup inside
 * ProvideFluent. Each test counts callback calls in local variables and sends input either to a
 * node found by text or to a root found with isRoot. The menu popup is reached through the second
 * root, so the menu is shown in a root of its own beside the main content.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** The keyboard and pointer rules of the in-window dialog and the menu flyout. */
@OptIn(ExperimentalTestApi::class)
class FluentControlsTest {
    @Test
    fun `a content dialog blocks what lies behind it and Esc dismisses it`() = runComposeUiTest {
        // One counter per callback: a click behind the dialog, the dialog's own button, and
        // dismissal.
        var behind = 0
        var kept = 0
        var dismissed = 0
        setContent {
            ProvideFluent(false) {
                Box(Modifier.fillMaxSize()) {
                    // The button fills the box, so any point under the dialog lies on it.
                    FluentButton("Behind", { behind++ }, Modifier.fillMaxSize())
                    FluentContentDialog("Save?", "Changes not saved.", { dismissed++ }) {
                        FluentButton("Keep editing", { kept++ })
                    }
                }
            }
        }
        // A click at 5,5 in the button's bounds lands on the dialog's cover instead, so behind
        // stays 0.
        onNodeWithText("Behind").performMouseInput { click(Offset(5f, 5f)) }
        // The dialog's own content still takes clicks.
        onNodeWithText("Keep editing").performClick()
        // Root 0 is the main content; Escape sent there dismisses the dialog once.
        onAllNodes(isRoot())[0].performKeyInput { pressKey(Key.Escape) }
        assertEquals(listOf(0, 1, 1), listOf(behind, kept, dismissed))
    }

    @Test
    fun `a menu takes the focus, arrows walk its items, Enter picks and Esc closes`() = runComposeUiTest {
        // The popup's dismiss lambda sets this to false, which the last check reads.
        var open by mutableStateOf(true)
        var picked = ""
        setContent {
            ProvideFluent(false) {
                Box {
                    FluentMenuPopup(open, { open = false }) {
                        FluentMenuItem("One", { picked = "one" })
                        FluentMenuItem("Two", { picked = "two" })
                    }
                }
            }
        }
        // Root 1 is the popup's own root, so key input reaches the menu only because it holds
        // focus.
        val menu = onAllNodes(isRoot())[1]
        // Two presses of Down and then Enter pick the second item.
        menu.performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        assertEquals("two", picked)
        menu.performKeyInput { pressKey(Key.Escape) }
        // Lets the dismiss triggered by Escape complete before open is read.
        waitForIdle()
        assertFalse(open)
    }
}
