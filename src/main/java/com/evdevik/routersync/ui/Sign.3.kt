package com.evdevik.routersync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.CurrentNetwork
import com.evdevik.routersync.core.HandoffStage
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel

/**
 * Renders one status line. The checks run in a fixed order, so the first matching condition
 * decides what appears and nothing below it is drawn.
 */
@Composable
private fun StripContent(state: RouterSyncModel.State, device: String, muted: Color, need: LocationNeed) { // The quiet status line
    // This check sits outside the phase switch, so it overrides every phase, including Working and
    // Succeeded.
    if (showsHotelLogin(state)) {                                  // Top priority: the router is connected but the internet isn't reachable
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // The icon has no description because the text beside it already carries the meaning
            // for screen readers.
            Icon(Icons.Filled.Warning, contentDescription = null, tint = muted, modifier = Modifier.size(15.dp)) // A warning glyph to flag the problem
            Text(
                text = L("Il router \u00e8 collegato, internet no", "The router is connected, the internet isn't"),
                color = muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    } else when (val phase = state.phase) {
        is RouterSyncModel.Phase.Working -> {
            val stage = phase.step.stage                           // Which handoff step is running, to render progress
            // clearAndSetSemantics drops the own semantics of the segments inside this row, so
            // only this label is read out for them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.clearAndSetSemantics { contentDescription = "Fase ${stage.ordinal + 1} di ${HandoffStage.entries.size}" }, // Announces progress as a single label instead of the individual segments
            ) {
                // Enum comparison follows declaration order, so stages must be declared in the
                // order they run for the fill to be correct.
                for (each in HandoffStage.entries) Box(            // One segment per stage, drawn left to right
                    modifier = Modifier
                        .width(24.dp)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(
                            if (each <= stage) Brand.coral         // Filled = this stage is done or current
                            else Brand.onSign.copy(alpha = 0.18f)  // Unfilled = not reached yet, drawn faint
                        ),
                )
            }
            // Ordinal is zero-based, hence the +1. For example, with four entries the first stage
            // shows "1/4" and the last "4/4".
            Text(                                                  // The "n/total" counter after the segments
                text = "${stage.ordinal + 1}/${HandoffStage.entries.size}",
                color = muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
        is RouterSyncModel.Phase.Succeeded -> Readouts(phase.result.status, state, muted) // On success, show the readouts of the result's status
        is RouterSyncModel.Phase.Failed -> Unit                    // On failure the strip stays blank
        RouterSyncModel.Phase.Idle -> {                            // Before anything runs
            // Setup takes precedence over a visible candidate network, and a candidate takes
            // precedence over the hidden-name hint.
            if (state.needsSetup) {
                Text(                                              // First run: ask for the router's Wi-Fi name and password
                    text = L("Nome del Wi-Fi e password del router", "The router's Wi-Fi name and password"),
                    color = muted,
                    fontSize = 14.sp,
                )
            } else if (state.candidateSSID != null) {              // A candidate network is visible: show its security type
                // Both whens on security list every entry with no else, so a new Security value
                // won't compile until it is handled in each.
                val security = state.candidateSecurity
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Icon(                                          // Lock vs LockOpen encodes security at a glance; Wifi when it's unknown
                        imageVector = when (security) {
                            CurrentNetwork.Security.OPEN -> Icons.Filled.LockOpen
                            CurrentNetwork.Security.SECURED -> Icons.Filled.Lock
                            CurrentNetwork.Security.UNKNOWN -> Icons.Filled.Wifi
                        },
                        contentDescription = null,
                        tint = muted,
                        modifier = Modifier.size(15.dp),
                    )
                    val what = when (security) {                   // Map security to a plain word
                        CurrentNetwork.Security.OPEN -> L("Aperta", "Open")
                        CurrentNetwork.Security.SECURED -> L("Protetta", "Secured")
                        CurrentNetwork.Security.UNKNOWN -> L("Wi-Fi", "Wi-Fi")
                    }
                    Text(text = what, color = muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
                RouterStatus(state, muted)                         // And the router state alongside it
            } else if (state.hidesNetworkName) {                   // The network name is hidden: explain what location setting is needed
                // need is only read here, when the name is hidden, no candidate is known and setup
                // is done.
                Text(
                    text = when (need) {
                        LocationNeed.ACCESS -> L("Serve l'accesso alla posizione", "Location access needed")
                        LocationNeed.PRECISE -> L("Serve la posizione precisa", "Precise location needed")
                        LocationNeed.IN_SETTINGS -> L(
                            "Consentila da Impostazioni \u203a Autorizzazioni \u203a Posizione",
                            "Allow it in Settings \u203a Permissions \u203a Location",
                        )
                        LocationNeed.TURN_ON -> L("La posizione \u00e8 spenta", "Location is off")
                    },
                    color = muted,
                    fontSize = 14.sp,
                )
            } else {                                               // Otherwise just show the router state
                RouterStatus(state, muted)
            }
        }
    }
}
