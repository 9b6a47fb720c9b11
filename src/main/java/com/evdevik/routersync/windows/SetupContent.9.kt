package com.evdevik.routersync.windows

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Router
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.ui.Backplate
import com.evdevik.routersync.ui.Brand

@Composable
private fun ColumnScope.RouterStepSettings(draft: RouterSettings, wizard: SetupWizard) {
    FormCard {
        // The username row appears only for router kinds with a configurable username; otherwise
        // draft.username is left as it is.
        if (draft.kind.hasConfigurableUsername) {
            FormRow(L("Utente", "User")) {
                FluentTextBox(
                    value = draft.username,
                    onValueChange = {
                        wizard.draft = wizard.draft.copy(username = it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = draft.kind.defaultUsername,
                    accessibilityName = L("Utente", "User"),
                )
            }
        }
        FormRow(L("Password di amministrazione", "Admin password")) {
            // The password is masked as it is typed.
            FluentTextBox(
                value = draft.adminPassword,
                onValueChange = {
                    wizard.draft = wizard.draft.copy(adminPassword = it)
                },
                modifier = Modifier.fillMaxWidth(),
                isPassword = true,
                accessibilityName = L("Password di amministrazione", "Admin password"),
            )
        }
        AddressExpander(wizard)
    }
    // The note always names the kind's default host, even when a different address has been typed
    // below.
    Note(
        L(
            "La password è quella che usi nel pannello del router (${draft.kind.defaultHost}).",
            "The password is the one you use in the router's panel (${draft.kind.defaultHost}).",
        ),
        modifier = Modifier.padding(start = 2.dp, top = 4.dp),
    )
}

/** Tells assistive technology whether the router address disclosure is open. */
private fun addressExpanderSemantics(receiver: SemanticsPropertyReceiver, open: Boolean) {
    receiver.stateDescription = if (open) L("Aperto", "Expanded") else L("Chiuso", "Collapsed")
}

/** The router address field inside the disclosure, defaulting to the kind's usual host. */
@Composable
private fun addressExpanderField(draft: RouterSettings, wizard: SetupWizard) {
    // An empty field shows the kind's default host as a placeholder, and the Uri keyboard type
    // suits address entry.
    FluentTextBox(
        value = draft.host,
        onValueChange = { wizard.draft = wizard.draft.copy(host = it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = draft.kind.defaultHost,
        keyboardType = KeyboardType.Uri,
        accessibilityName = L("Indirizzo del router", "Router address"),
    )
}

/** Check results are announced politely as they change. */
private fun checkStepSemantics(receiver: SemanticsPropertyReceiver) {
    receiver.liveRegion = LiveRegionMode.Polite
}

private fun trayHintStateDescription(receiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
    // Describes the tray icon's location in words, since screen readers get nothing from the
    // images themselves.
    receiver.contentDescription =
        L("L'icona di RouterSync nell'area di notifica, accanto all'orologio", "RouterSync's icon in the notification area, next to the clock")
}

/** The up arrow that opens the hidden notification area icons. */
@Composable
private fun trayHintChevron(c: FluentColors) {
    FluentIcon(Glyphs.chevronUp, size = 12.dp, tint = c.text)
}

@Composable
private fun trayHintImage(tray: androidx.compose.ui.graphics.painter.Painter?) {
    // The plate is only the fallback when there is no tray painter.
    if (tray != null) {
        // A null content description makes the image decorative to accessibility services; the
        // spoken text comes from the row's semantics instead.
        Image(tray, null, Modifier.size(16.dp))
    } else {
        Backplate(Icons.Filled.Router, 16.dp, Brand.night)
    }
}

@Composable
private fun trayHintRow(c: FluentColors) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FluentIcon(Glyphs.wifi, size = 16.dp, tint = c.text)
        FluentIcon(Glyphs.volume, size = 16.dp, tint = c.text)
    }
}
