package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.HostField(draft: MutableState<RouterSettings>) {
    // Each edit replaces only the host; the placeholder shows the kind's default host while the
    // field is empty.
    FluentTextBox(
        value = draftValue(draft).host,
        onValueChange = { v -> setDraft(draft, draftValue(draft).copy(host = v)) },
        modifier = Modifier.width(240.dp),
        placeholder = draftValue(draft).kind.defaultHost,
        keyboardType = KeyboardType.Uri,
        accessibilityName = L("Indirizzo", "Address"),
    )
}

@Composable
private fun RowScope.UsernameField(draft: MutableState<RouterSettings>) {
    FluentTextBox(
        value = draftValue(draft).username,
        onValueChange = { v -> setDraft(draft, draftValue(draft).copy(username = v)) },
        modifier = Modifier.width(240.dp),
        placeholder = draftValue(draft).kind.defaultUsername,
        accessibilityName = L("Utente", "User"),
    )
}

@Composable
private fun RowScope.AdminPasswordField(draft: MutableState<RouterSettings>) {
    FluentTextBox(
        value = draftValue(draft).adminPassword,
        onValueChange = { v -> setDraft(draft, draftValue(draft).copy(adminPassword = v)) },
        modifier = Modifier.width(240.dp),
        isPassword = true,
        accessibilityName = L("Password di amministrazione", "Admin password"),
    )
}

@Composable
private fun RowScope.CopyDetailsButton(actions: SettingsActions, draft: MutableState<RouterSettings>) {
    // The header lines read the draft at click time, so the report names the router kind and host
    // currently entered.
    val onClick = remember(actions, draft) {
        {
            actions.copyDetails(
                RouterTrace.shared.report(
                    listOf(
                        "RouterSync ${BuildInfo.version} (${BuildInfo.build}) · Windows ${System.getProperty("os.version")}",
                        "Router: ${draftValue(draft).kind.label} at ${draftValue(draft).host}",
                    ),
                ),
            )
        }
    }
    FluentButton(L("Copia", "Copy"), onClick = onClick)
}

@Composable
private fun RowScope.TestButton(
    scope: CoroutineScope,
    actions: SettingsActions,
    draft: MutableState<RouterSettings>,
    testing: MutableState<Boolean>,
    isNew: MutableState<Boolean>,
    testResult: MutableState<String?>,
) {
    if (isTesting(testing)) FluentProgressRing()
    // Remembered per scope, actions and draft, yet the draft is read at click time, so later edits
    // are what get tested.
    val onClick: () -> Unit = remember(scope, actions, draft) {
        {
            // Set before launching so the button disables and the ring shows at once, blocking a
            // second concurrent test.
            setTesting(testing, true)
            scope.launch {
                val settings = draftValue(draft)
                val result = actions.testConnection(settings)
                testResult.value = result
                setTesting(testing, false)
                // A null result counts as success; only then is the settings marked no longer new.
                // A non-null result is kept as the message.
                if (result == null) isNew.value = false
            }
        }
    }
    // An empty admin password keeps the button disabled.
    FluentButton(
        text = L("Prova", "Test"),
        onClick = onClick,
        enabled = !isTesting(testing) && draftValue(draft).adminPassword.isNotEmpty(),
    )
}

/**
 * Polite: screen readers announce changes after current speech instead of interrupting it.
 */
private fun Modifier.liveRegionPolite(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }
