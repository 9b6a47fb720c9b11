package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L

/**
 * Band-tuning toggle. Turning it on first asks for confirmation, with a warning that depends
 * on whether this PC is on the router's 2.4 GHz network.
 */
@Composable
private fun BandTuningToggle(on: Boolean, isOnRouter24: Boolean, onChange: (Boolean) -> Unit) {
    var confirming by remember { mutableStateOf(false) }
    // Checking the box only opens the confirmation, so `on` changes only through the Turn on
    // button. Unchecking applies at once with no prompt.
    Checkbox(
        checked = on,
        onCheckedChange = { want ->
            if (want) confirming = true else onChange(false)
        },
        label = L(
            "Usa bande ottimizzate (spegne le reti a 2,4 GHz del router)",
            "Use tuned bands (turns off the router's 2.4 GHz networks)",
        ),
    )
    // Dismissing the popup works like Cancel: `confirming` is cleared and `onChange` is never
    // called, so the box stays unchecked.
    FluentMenuPopup(show = confirming, onDismissRequest = { confirming = false }) {
        Column(
            Modifier.widthIn(max = 320.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                L("Attivare le bande ottimizzate?", "Turn on tuned bands?"),
                color = LocalFluent.current.text, style = FluentType.bodyStrong,
            )
            // The warning is picked from `isOnRouter24` each time the popup composes, so a network
            // change while it is open updates the text.
            Text(
                if (isOnRouter24)
                    L(
                        "Questo PC è sulla rete a 2,4 GHz del router: RouterSync non la spegnerà finché ci resta, ma gli altri dispositivi collegati lì perderanno il Wi-Fi. Meglio collegare il PC alla rete a 5 GHz.",
                        "This PC is on the router's 2.4 GHz network: RouterSync won't turn it off while it stays there, but the other devices on it will lose Wi-Fi. Better move the PC to the 5 GHz network.",
                    )
                else
                    L(
                        "Con una rete solo a 2,4 GHz RouterSync spegne le reti a 2,4 GHz del router: un dispositivo collegato lì perde il Wi-Fi.",
                        "With a 2.4 GHz-only network RouterSync turns off the router's 2.4 GHz networks: a device on them loses Wi-Fi.",
                    ),
                color = LocalFluent.current.text, style = FluentType.body,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clear `confirming` before calling `onChange(true)` so the popup closes even if
                // the caller recomposes or leaves `on` unchanged.
                FluentButton(L("Attiva", "Turn on"), onClick = { confirming = false; onChange(true) }, primary = true)
                FluentButton(L("Annulla", "Cancel"), onClick = { confirming = false })
            }
        }
    }
}

/**
 * Delete button that asks for confirmation before calling [onDelete].
 */
@Composable
private fun DeleteButton(name: String, enabled: Boolean = true, onDelete: () -> Unit) {
    var confirming by remember { mutableStateOf(false) }
    // This button only opens the confirmation. When `enabled` is false the popup cannot open, so
    // `onDelete` cannot run.
    FluentButton("Elimina", onClick = { confirming = true }, enabled = enabled, primary = true)
    FluentMenuPopup(show = confirming, onDismissRequest = { confirming = false }) {
        Column(
            Modifier.widthIn(max = 280.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                L("Eliminare «$name» da RouterSync?", "Delete “$name” from RouterSync?"),
                color = LocalFluent.current.text, style = FluentType.bodyStrong,
            )
            // This is the only path to `onDelete`. There is no Cancel button here, so dismissing
            // the popup is the way to back out.
            FluentButton(
                L("Elimina", "Delete"),
                onClick = {
                    confirming = false
                    onDelete()
                },
                primary = true,
            )
        }
    }
}
