package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSettings

private val labelWidth = 196.dp
private val fieldGap = 12.dp

@Composable
private fun FormRow(
    label: String?,
    content: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label slot is always labelWidth plus fieldGap wide, even when label is null, so
        // every row's field starts at the same x and fields line up down the form.
        Box(Modifier.width(labelWidth + fieldGap), contentAlignment = Alignment.TopStart) {
            if (label != null) {
                // Labels longer than two lines are cut off, which keeps row heights bounded.
                Text(
                    text = label,
                    style = FluentType.body,
                    color = LocalFluent.current.text,
                    maxLines = 2,
                    modifier = Modifier.padding(end = fieldGap),
                )
            }
        }
        // Weight 1 gives the field all the row width left after the label slot.
        Box(Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun Note(text: String, modifier: Modifier = Modifier) {
    Text(text, style = FluentType.caption, color = LocalFluent.current.textSecondary, modifier = modifier)
}

@Composable
private fun RouterStep(wizard: SetupWizard, onUseCurrentNetwork: () -> Unit) {
    val draft = wizard.draft

    StepTitle(L("Il tuo router", "Your router"))

    FormCard {
        // The card's ColumnScope is passed on so the helper can run inside it with with(scope) and
        // use column-only modifiers.
        RouterStepCard(draft = draft, wizard = wizard, this)
    }

    SettingsGroup(L("Wi-Fi del router", "Router's Wi-Fi")) {
        RouterStepWiFi(draft = draft, wizard = wizard, useCurrentNetwork = onUseCurrentNetwork, this)
    }

    SettingsGroup(L("Accesso al router", "Router sign-in")) {
        RouterStepSignIn(draft = draft, wizard = wizard, this)
    }
}

@Composable
private fun RouterStepCard(draft: RouterSettings, wizard: SetupWizard, scope: ColumnScope) = with(scope) {
}

@Composable
private fun RouterStepWiFi(draft: RouterSettings, wizard: SetupWizard, useCurrentNetwork: () -> Unit, scope: ColumnScope) = with(scope) {
}

@Composable
private fun RouterStepSignIn(draft: RouterSettings, wizard: SetupWizard, scope: ColumnScope) = with(scope) {
}
