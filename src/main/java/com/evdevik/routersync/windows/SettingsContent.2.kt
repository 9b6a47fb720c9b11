package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.L

// ─── Card Avvio (interruttore nelle Impostazioni di Windows) ────────────────
@Composable
fun StartupCard(on: Boolean, inWindowsSettings: Boolean, onChange: (Boolean) -> Unit, onOpenSettings: () -> Unit) {
    val title = L("Apri RouterSync all'avvio di Windows", "Open RouterSync when Windows starts")
    // Here the toggle is not shown and the card only opens Windows Settings, so `on` and
    // `onChange` go unused in this branch.
    if (inWindowsSettings) SettingsCard(title, Glyphs.power, L("Si attiva nelle Impostazioni di Windows, in App › Avvio.", "Turned on in Windows Settings, under Apps › Startup."), onAction = onOpenSettings, actionIcon = Glyphs.openInNew)
    else SettingsCard(title, Glyphs.power) { FluentToggle(on, onChange, title) }
}

/** Interruttore delle bande ottimizzate: fermarle chiede conferma in un popup,
 *  a riaccenderle basta il clic. */
@Composable
private fun BandTuningToggle(on: Boolean, isOnRouter24: Boolean, onChange: (Boolean) -> Unit) {
    val confirming = remember { mutableStateOf(false) }
    Box(Modifier) {
        // Turning on calls `onChange` at once. Turning off only opens the confirmation, so the
        // toggle keeps showing `on` until the user confirms.
        FluentToggle(on, { value ->
            if (value) {
                onChange(true)
            } else {
                confirming.value = true
            }
        }, L("Bande ottimizzate", "Tuned bands"))
        if (confirming.value) {
            // Il popup si apre sotto l'interruttore, allineato a destra.
            val below = with(LocalDensity.current) { 36.dp.roundToPx() }
            // Dismissing the popup only clears the flag and never calls `onChange`, so the bands
            // stay optimised.
            FluentMenuPopup(true, { confirming.value = false }, IntOffset(0, below), Alignment.TopEnd) {
                Text(
                    L(
                        "Fermare l'ottimizzazione di tutte le bande? Serve stare accanto al router: le Wi-Fi del drayman scendono rapide e, alla prima riabilitazione, il canale si azzera — da lì in poi resta stabile. Una sola volta è il prezzo; fermarle a ogni salvataggio lo pagherebbe ogni volta.",
                        if (isOnRouter24)
                            "Stop optimising every band? It needs to sit next to the router: the Drayman Wi-Fi flaps quickly and, the first time it is re-enabled, the channel resets — after that it stays stable. Once is the cost; stopping every time you save would pay it every time."
                        else
                            "Stop optimising every band? It needs to sit next to the router. The first re-enable is also where you choose 2.4 GHz or 5 GHz — optimising a band switches it off, so 2.4 GHz needs a sync of the guest network to bring back. Once is the cost."
                    ),
                    fontSize = 12.5.sp, color = Dim, lineHeight = 17.sp, maxLines = 7,
                    modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 8.dp)
                )
                // The flag is cleared before `onChange(false)` so the popup closes whatever the
                // callback does.
                MenuAction(Glyphs.close, L("Ferma l'ottimizzazione di tutte le bande", "Stop optimising every band"), onClick = {
                    confirming.value = false
                    onChange(false)
                })
            }
        }
    }
}

// ─── Eliminazione profilo: bottone → conferma nel popup → onDelete.
@Composable
private fun DeleteButton(name: String, enabled: Boolean = true, onDelete: () -> Unit) {
    // The confirmation flag lives in this composable, so each delete button has its own popup
    // state.
    val confirming = remember { mutableStateOf(false) }
    Box(Modifier) {
        // The click only asks for confirmation. `onDelete` runs only from the popup action.
        FluentButton(L("Elimina", "Delete"), { confirming.value = true }, enabled = enabled)
        if (confirming.value) {
            // `IntOffset` takes pixels, so 36 dp is converted with the current density to place
            // the popup below the button.
            val anchor = with(LocalDensity.current) { 36.dp.roundToPx() }
            FluentMenuPopup(true, { confirming.value = false }, IntOffset(0, anchor), Alignment.TopEnd) {
                Text(L("Rimuovere il profilo «$name»?", "Remove the profile “$name”?"), fontSize = 12.5.sp, color = Dim, lineHeight = 17.sp, maxLines = 3, modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 8.dp))
                MenuAction(Glyphs.delete, L("Elimina", "Delete"), stroke = Bad) { confirming.value = false; onDelete() }
            }
        }
    }
}
