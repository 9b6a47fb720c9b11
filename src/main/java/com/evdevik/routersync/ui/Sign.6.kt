package com.evdevik.routersync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel

// Note legate al router da mostrare nella schermata di accesso; quelle assenti vengono saltate.
private fun routerNotes(state: RouterSyncModel.State): List<String> = listOfNotNull(
    state.addressNote,
    state.bandNote,
    L("Per far comparire la pagina di accesso RouterSync ha messo in pausa il DNS cifrato del router: torna da solo appena sei online.",
      "To let the sign-in page show, RouterSync paused the router's encrypted DNS. It comes back once you're online.")
        .takeIf { state.dnsRelaxedForLogin },
)

/**
 * Compact mode shrinks the icon from 16dp to 14dp and the text from 13sp to 12sp.
 */
@Composable
private fun RouterNote(note: String, compact: Boolean) {
    // Icon and text share one tint, 85% of the sign colour.
    val ink = Brand.onSign.copy(alpha = 0.85f)
    // Top alignment plus the icon's 1dp top padding keeps the icon beside the first line when a
    // long note wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The icon is decorative; the text beside it carries the note for screen readers.
        Icon(
            Icons.Filled.Info, contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(if (compact) 14.dp else 16.dp), tint = ink
        )
        Text(note, color = ink, fontSize = if (compact) 12.sp else 13.sp)
    }
}
