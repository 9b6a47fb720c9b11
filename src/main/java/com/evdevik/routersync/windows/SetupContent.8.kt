package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSettings

// Settings group of the router step: the router's Wi-Fi name, the
// "use current network" link with its note, and the Wi-Fi password.
@Composable
private fun ColumnScope.routerStepContent(
    draft: RouterSettings,
    wizard: SetupWizard,
    onUseCurrentNetwork: () -> Unit,
) {
    FormCard {
        val ssidLabel = L("Nome del Wi-Fi del router", "Router's Wi-Fi name")
        FormRow(L("Nome", "Name")) {
            // Each edit copies wizard.draft at the time of the change rather than the draft passed
            // in, so it builds on the latest draft.
            FluentTextBox(
                draft.ssid,
                { wizard.draft = wizard.draft.copy(ssid = it) },
                Modifier.fillMaxWidth(),
                placeholder = ssidLabel,
            )
        }
        // A null label keeps the link aligned with the fields but leaves the label column empty.
        FormRow(null) {
            Column {
                // Pulled left so the link text lines up with the fields above
                Row(
                    Modifier.offset(x = (-11).dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled while the network is being read, so a second read cannot start
                    // during the first. The ring beside it shows the read is running.
                    FluentHyperlink(
                        SetupWizard.USE_CURRENT_NETWORK,
                        onUseCurrentNetwork,
                        enabled = !wizard.readingNetwork,
                    )
                    if (wizard.readingNetwork) {
                        FluentProgressRing()
                    }
                }
                // Shown only while a note exists. The polite live region makes screen readers
                // announce a new note once the current speech ends, without interrupting it.
                wizard.networkNote?.let { note ->
                    Box(
                        Modifier
                            .padding(bottom = 4.dp)
                            .semantics { liveRegion = LiveRegionMode.Polite },
                    ) {
                        Note(note)
                    }
                }
            }
        }
        FormRow("Password") {
            // isPassword masks what is typed.
            FluentTextBox(
                draft.wifiPassword,
                { wizard.draft = wizard.draft.copy(wifiPassword = it) },
                Modifier.fillMaxWidth(),
                isPassword = true,
                placeholder = L("Password del Wi-Fi del router", "Router's Wi-Fi password"),
            )
        }
    }
    Note(
        L(
            "Nome e password di fabbrica sono sull'etichetta sotto il router. Servono per riportarti sul suo Wi-Fi quando passi una rete.",
            "The factory name and password are on the label under the router. They bring you back to its Wi-Fi when you hand over a network.",
        ),
        Modifier.padding(start = 2.dp, top = 4.dp),
    )
}
