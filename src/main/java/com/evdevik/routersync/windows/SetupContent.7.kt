package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSettings

/**
 * The callback reads wizard.draft rather than the captured draft parameter, so an edit made since
 * the last recomposition is not overwritten by a stale snapshot.
 */
@Composable
private fun RouterStepKind(draft: RouterSettings, wizard: SetupWizard) {
    // Switching the kind replaces the draft with one adapted to the new router kind.
    FluentComboBox(
        items = RouterKind.entries,
        selected = draft.kind,
        itemLabel = SetupWizard.Companion::RouterKindLabel,
        onSelected = { kind -> wizard.draft = wizard.draft.switchingKind(kind) },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun RouterSsidField(draft: RouterSettings, wizard: SetupWizard, ssidLabel: String) {
    // The visible label doubles as the accessible name.
    FluentTextBox(
        value = draft.wifiSSID,
        onValueChange = { ssid -> wizard.draft = wizard.draft.copy(wifiSSID = ssid) },
        modifier = Modifier.fillMaxWidth(),
        accessibilityName = ssidLabel,
        placeholder = ssidLabel,
    )
}

@Composable
private fun ColumnScope.RouterTypeContent(draft: RouterSettings, wizard: SetupWizard) {
    FormRow(L("Tipo di router", "Router type")) { RouterStepKind(draft = draft, wizard = wizard) }
    // Shows the detail for the kind currently in the draft, so it follows each switch.
    Note(draft.kind.detail)
}

/** Heading semantics for the step title (screen-reader structure). */
private fun SemanticsPropertyReceiver.headingSemantics() {
    heading()
}

/** Polite live region for the SSID area. */
private fun SemanticsPropertyReceiver.ssidLiveRegion() {
    // Polite waits for current speech to finish instead of interrupting it.
    liveRegion = LiveRegionMode.Polite
}

/** Per-segment accessible name, e.g. "Step 2 of 4". */
private fun SemanticsPropertyReceiver.stepSegmentDescription(step: SetupStep, count: Int) {
    // Ordinals start at zero, so ordinal 1 with count 4 reads as step 2 of 4; count is not checked
    // against the number of steps.
    contentDescription = L("Passo ${step.ordinal + 1} di $count", "Step ${step.ordinal + 1} of $count")
}
