package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.cleaned
import com.evdevik.routersync.ui.startsOverFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the router cards from the draft; edits only replace the draft and save nothing.
 */
@Composable
private fun ColumnScope.RouterSettingsCards(
    state: RouterSyncModel.State,
    actions: SettingsActions,
    draftState: MutableState<RouterSettings>,
    isNewState: MutableState<Boolean>,
    scope: CoroutineScope,
    testingState: MutableState<Boolean>,
    testResultState: MutableState<Result<String>?>
) {
    // Delegating to the caller's states means every assignment below replaces the shared draft
    // with a copy, rather than editing a private one.
    var draft by draftState
    val isNew by isNewState
    var testing by testingState
    var testResult by testResultState

    SettingsCard(L("Tipo di router", "Router type"), Glyphs.devices, draft.kind.detail) {
        RouterKindPicker(
            selected = draft.kind,
            onSelect = { draft = draft.copy(kind = it) }
        )
    }
    SettingsCard(
        L("Nome", "Name"),
        Glyphs.rename,
        L("Come lo chiama RouterSync.", "What RouterSync calls it.")
    ) {
        FluentTextBox(
            value = draft.name,
            onValueChange = { draft = draft.copy(name = it) },
            modifier = Modifier.width(240.dp), placeholder = L("Nome", "Name"),
            accessibilityName = L("Nome", "Name")
        )
    }
    // Only an existing router is warned that a new address or type resets what was saved for it.
    SettingsCard(
        L("Indirizzo", "Address"),
        Glyphs.globe,
        warning = if (!isNew && draft.startsOverFrom(state.settings)) {
            L(
                "Con un altro indirizzo o tipo di router, RouterSync lo tratta come un router nuovo: reti salvate e ultimo stato ripartono da zero.",
                "With another address or router type, RouterSync treats it as a new router: saved networks and last status start over."
            )
        } else {
            null
        }
    ) {
        FluentTextBox(
            value = draft.address,
            onValueChange = { draft = draft.copy(address = it) },
            modifier = Modifier.width(240.dp), placeholder = L("Indirizzo del router", "Router address"),
            accessibilityName = L("Indirizzo del router", "Router address")
        )
    }
    // When the kind has no configurable username, the card is hidden, but the draft keeps whatever
    // username it already holds.
    if (draft.kind.hasConfigurableUsername) {
        SettingsCard(L("Utente", "User"), Glyphs.contact) {
            FluentTextBox(
                value = draft.username,
                onValueChange = { draft = draft.copy(username = it) },
                modifier = Modifier.width(240.dp), placeholder = "root",
                accessibilityName = L("Utente", "User")
            )
        }
    }
    SettingsCard(
        L("Password di amministrazione", "Admin password"),
        Glyphs.lock,
        L(
            "Quella del pannello del router, che si apre dal suo Wi-Fi.",
            "The one for the router's panel, which opens from its Wi-Fi."
        )
    ) {
        FluentPasswordBox(
            value = draft.password,
            onValueChange = { draft = draft.copy(password = it) },
            modifier = Modifier.width(240.dp), placeholder = L("Password di amministrazione", "Admin password"),
            accessibilityName = L("Password di amministrazione", "Admin password")
        )
    }
    // The panel link and its subtitle both use the cleaned draft, not the raw text typed into the
    // fields.
    SettingsCard(
        L("Apri il pannello del router", "Open the router's panel"),
        Glyphs.website,
        draft.cleaned().adminURL,
        onAction = { actions.openPanel(draft.cleaned()) },
        actionIcon = Glyphs.openInNew
    )
    // GL.iNet routers get no report card.
    if (draft.kind != RouterKind.GLINET) {
        SettingsCard(
            L("Rapporto del router", "Router report"),
            Glyphs.diagnostic,
            L(
                "Cosa si sono detti RouterSync e il router, senza password né chiavi. Incollalo nella mail se qualcosa non va.",
                "What RouterSync and the router said to each other, without passwords or keys. Paste it in your email if something goes wrong."
            )
        ) {
            FluentButton(
                text = L("Copia il rapporto", "Copy report"),
                onClick = { actions.copyReport(draft.cleaned()) }
            )
        }
    }
    SettingsCard(
        L("Prova la connessione", "Test the connection"),
        Glyphs.diagnostic,
        L(
            "Entra nel router con questi dati. Funziona dal Wi-Fi del router.",
            "Signs in to the router with these details. Works from the router's Wi-Fi."
        )
    ) {
        // A test needs an address and is refused while one runs, so at most one test coroutine
        // from this button writes the result at a time.
        FluentButton(
            text = L("Prova", "Test"),
            enabled = draft.address.isNotBlank() && !testing,
            onClick = {
                testing = true
                testResult = null
                scope.launch {
                    // The draft is read again inside the coroutine, so the test uses whatever it
                    // holds when this line runs. The result and the flag are written back through
                    // the caller's states.
                    testResult = actions.test(draft.cleaned(), isNew)
                    testing = false
                }
            }
        )
    }
    testResult?.let { result ->
        Box(modifier = Modifier.semantics { testTag = "test connection result" }) {
            FluentInfoBar(
                if (result.isSuccess) InfoSeverity.SUCCESS else InfoSeverity.ERROR,
                result.getOrNull() ?: result.exceptionOrNull()?.message.orEmpty()
            )
        }

        // Technical detail of a failed test, offered for copying.
        val detail = (result.exceptionOrNull() as? RouterSyncError)?.technicalDetail
        // Only a RouterSyncError carrying a technical detail offers the copy link. Other failures
        // show just the bar.
        if (detail != null) {
            FluentHyperlink(
                text = L("Copia i dettagli", "Copy details"),
                onClick = { actions.copyDetails(detail) })
        }
    }
}

@Composable
private fun RowScope.WifiNameField(state: RouterSyncModel.State, draftState: MutableState<RouterSettings>) {
    var draft by draftState

    val current = state.currentNetwork?.ssid
    // The shortcut appears only when the current network's name is known and differs from the
    // draft, so it never offers a no-op.
    if (current != null && current != draft.wifiSSID) {
        FluentHyperlink(
            text = L("Usa «$current»", "Use “$current”"),
            onClick = { draft = draft.copy(wifiSSID = current) }
        )
    }
    FluentTextBox(
        value = draft.wifiSSID,
        onValueChange = { draft = draft.copy(wifiSSID = it) },
        modifier = Modifier.width(240.dp), placeholder = L("Nome del Wi-Fi del router", "Router's Wi-Fi name"),
        accessibilityName = L("Nome del Wi-Fi del router", "Router's Wi-Fi name")
    )
}

@Composable
private fun RowScope.WifiPasswordField(draftState: MutableState<RouterSettings>) {
    var draft by draftState

    FluentPasswordBox(
        value = draft.wifiPassword,
        onValueChange = { draft = draft.copy(wifiPassword = it) },
        modifier = Modifier.width(240.dp), placeholder = if (draft.hasSavedWifiPassword) {
            L("Già salvata: scrivila per cambiarla", "Already saved: type one to change it")
        } else {
            L("Password del Wi-Fi del router", "Router's Wi-Fi password")
        },
        accessibilityName = L("Password del Wi-Fi del router", "Router's Wi-Fi password")
    )
}
