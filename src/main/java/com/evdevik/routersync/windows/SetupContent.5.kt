package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.ui.cleaned

// ── Test the connection ───────────────────────────────────────────────────────

/**
 * Router check step: shows the router and Wi-Fi of the cleaned draft,
 * then the current state of the wizard's check.
 */
@Composable
private fun CheckStep(wizard: SetupWizard) {
    val c = LocalFluent.current
    // The cards show the cleaned draft rather than the raw fields being edited.
    val draft = wizard.draft.cleaned()

    StepTitle(L("Prova del router", "Router check"))

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SettingsCard(
            SetupWizard.kindLabel(draft.kind),
            Glyphs.router,
            draft.host,
        )
        SettingsCard(
            draft.trimmedSSID,
            Glyphs.wifi,
            L("Wi-Fi del router", "Router's Wi-Fi"),
        )
    }

    // A fixed, untranslated description lets the check state be found through semantics in either
    // language.
    Box(Modifier.semantics { contentDescription = "setup_check_state" }) {
        when (val check = wizard.check) {
            // While the check runs, a progress ring and text take the place of an info bar.
            SetupCheck.Running -> Row(
                modifier = Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FluentProgressRing(20.dp)
                Text(L("Controllo il router…", "Checking the router…"), color = c.text, style = FluentType.body)
            }
            is SetupCheck.Passed -> FluentInfoBar(InfoSeverity.SUCCESS, check.message)
            // This message can be null; an empty string still shows the informational bar, with no
            // text.
            SetupCheck.FromItsWiFi -> FluentInfoBar(InfoSeverity.INFORMATIONAL, check.message ?: "")
            is SetupCheck.Failed -> FluentInfoBar(InfoSeverity.ERROR, check.message)
        }
    }
}
