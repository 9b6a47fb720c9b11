package com.evdevik.routersync.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel

/** Vero quando va mostrato l'accesso alla rete dell'hotel. */
private fun showsHotelLogin(state: RouterSyncModel.State): Boolean =
    when (state.phase) {
        is RouterSyncModel.Phase.Succeeded -> state.needsHotelLogin
        // In attesa: solo senza rete candidata e senza configurazione in sospeso.
        RouterSyncModel.Phase.Idle ->
            state.needsHotelLogin && state.candidateSSID == null && !state.needsSetup
        else -> false
    }

/** La fascia-stato: anima il cambio di [SignText] con un [AnimatedContent]. */
@Composable
private fun Band(
    sign: SignText,
    failed: Boolean,
    onDismiss: () -> Unit,
    isIdleWithCandidate: Boolean,
    compact: Boolean,
) {
    // Keyed on sign alone, so only a new text animates; changes to failed or compact recompose
    // without a transition. The content reads current, not sign, so the outgoing text stays intact
    // while it animates out.
    AnimatedContent(
        targetState = sign,
        modifier = Modifier.semantics { bandSemantics(this) },
        transitionSpec = { bandTransform(this) },
        label = "band",
    ) { current ->
        bandContent(failed, onDismiss, compact, isIdleWithCandidate, current)
    }
}

/** Riga della fascia: contenuti a capo in un [FlowRow] e, se c'è un testo
 *  informativo, il pulsante info. */
@Composable
private fun Strip(
    state: RouterSyncModel.State,
    device: String,
    platform: DevicePlatform,
    compact: Boolean,
    need: LocationNeed,
    passwordsOnDrive: Boolean,
) {
    // Secondary text at 82% alpha; the info icon below uses a fainter 75%.
    val muted = Brand.onSign.copy(alpha = 0.82f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 36.dp else 44.dp)
            .padding(start = if (compact) 12.dp else 16.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Contenuti a capo quando lo spazio non basta.
        FlowRow(
            modifier = Modifier.weight(1f).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Row measures the unweighted info button first, so the weighted FlowRow gets only the
            // remaining width and wraps into it.
            stripContent(state, device, muted, need)
        }
        // With no info text there is no button, and the FlowRow takes the full width.
        infoText(state, device, platform, passwordsOnDrive)?.let { info ->
            InfoButton(info, infoTitle(state), Brand.onSign.copy(alpha = 0.75f))
        }
    }
}

/** Etichetta del pulsante per l'azione sulla posizione richiesta. */
private fun locationButton(need: LocationNeed): String = when (need) {
    // With no else branch, any new LocationNeed value needs a label here before this compiles.
    LocationNeed.ACCESS -> L("Consenti la posizione", "Allow location")
    LocationNeed.PRECISE -> L("Consenti la posizione precisa", "Allow precise location")
    LocationNeed.TURN_ON -> L("Attiva la posizione", "Turn on location")
    LocationNeed.IN_SETTINGS -> L("Apri le impostazioni", "Open settings")
}
