package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.cleaned

// Un router si può salvare se ha almeno la password di amministrazione e il nome del Wi-Fi.
private val RouterSettings.canBeSaved: Boolean
    get() = adminPassword.isNotEmpty() && wifiSSID.isNotBlank()

@Composable
fun SettingsContent(
    state: RouterSyncModel.State,
    startNew: Boolean,
    launchAtLogin: Boolean,
    actions: SettingsActions,
    sync: DriveSyncUi? = null,
    startupInWindowsSettings: Boolean = false,
    /**
     * Contatore di richieste di chiusura: se le modifiche non sono salvate, si chiede prima
     * di chiudere.
     */
    closeAsked: Int = 0,
) {
    // Con `startNew` la schermata parte in modalità aggiunta, se si può aggiungere un router.
    val isNew = remember { mutableStateOf(startNew && state.canAddRouter) }
    // Bozza modificabile: si riparte dalla riga salvata quando cambia il router o la modalità.
    val draft = remember(state.settings.id, isNew.value) {
        // Keyed on the id and the mode only, so a saved row that changes with the same id does not
        // rebuild the draft; the effect on state.settings handles that case.
        mutableStateOf(if (isNew.value) RouterSettings() else state.settings)
    }
    val settings = draft.value
    // In modalità aggiunta si confronta con una riga vuota, ignorando l'id; altrimenti con la
    // riga salvata.
    val changed = if (isNew.value) cleaned(settings).copy(id = "") !=
        cleaned(RouterSettings(""))
    else cleaned(settings) != cleaned(state.settings)
    // In add mode, saving is also blocked while the model is working; editing an existing router
    // is not.
    val canSave = changed && draft.value.canBeSaved && (!isNew.value || !state.isWorking)

    // Registra la bozza ripulita e chiude.
    val save: () -> Unit = remember(actions, draft) {
        {
            // Reads the draft and mode when clicked, not when remembered, so the latest edits are
            // saved. Saves first, then closes.
            actions.save(cleaned(draft.value), isNew.value)
            actions.close()
        }
    }

    val pendingClose = remember { mutableStateOf(false) }
    // Captures the counter once, on first composition, so a value already above zero when the
    // screen opens does not count as a close request; only later increments do.
    val closeRequest = remember { closeAsked }
    // Nuova richiesta di chiusura: con modifiche non salvate si chiede prima, altrimenti si chiude.
    LaunchedEffect(closeAsked) {
        if (closeAsked > closeRequest) {
            // Uses `changed` from the composition that launched the effect.
            if (changed) {
                pendingClose.value = true
            } else {
                // With no unsaved changes, the window closes at once without the dialog.
                actions.close()
            }
        }
    }

    // Ultima riga salvata già vista: serve a capire se la bozza è stata modificata nel frattempo.
    val seen = remember { mutableStateOf(state.settings) }
    // Quando cambia la riga salvata, la bozza la segue solo se non era stata modificata.
    LaunchedEffect(state.settings) {
        if (!isNew.value) {
            val ancora = draft.value
            val mostrato = seen.value
            // A saved row that changes underneath replaces the draft only if the draft still
            // equals the last row shown; otherwise the user's edits are kept. Example: the draft
            // shows row A unedited, the saved row becomes B, so the draft becomes B. If the draft
            // had been edited, it stays as edited.
            draft.value = if (ancora == mostrato) state.settings else ancora
        }
        // Updated in add mode too, so the next comparison uses the current saved row.
        seen.value = state.settings
    }
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val c = LocalFluent.current

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(c.background)) {
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Text(
                    L("Impostazioni", "Settings"),
                    style = FluentType.title,
                    color = c.text,
                    modifier = Modifier.semantics { heading() },
                )

                // ── I tuoi router ───────────────────────────────────────────────────────────
                SettingsGroup(L("I tuoi router", "Your routers")) { YourRoutersGroup(state, isNew, testResult, actions, c) }

                // ── Accesso al router ───────────────────────────────────────────────────────
                SettingsGroup(L("Accesso al router", "Router sign-in")) {
                    RouterSignInGroup(state, actions, draft, isNew, scope, testing, testResult)
                }

                // ── Wi-Fi del router ────────────────────────────────────────────────────────
                SettingsGroup(L("Wi-Fi del router", "Router's Wi-Fi")) {
                    RouterWifiGroup(state, draft)
                }

                // ── Comportamento ───────────────────────────────────────────────────────────
                SettingsGroup(L("Comportamento", "Behavior")) { BehaviorGroup(state, launchAtLogin, startupInWindowsSettings, actions, ) }
                // ── Reti da ignorare: si vedono (e si correggono) solo se ce ne sono ────────
                if (state.ignoredSSIDs.isNotEmpty()) {
                    SettingsGroup(L("Reti da ignorare", "Networks to skip")) {
                        IgnoredNetworks(state, actions)
                    }
                }

                // ── Sincronizzazione (solo se presente) ─────────────────────────────────────
                sync?.let { sync -> SettingsGroup(L("Sincronizzazione", "Sync")) { SyncGroup(sync) } }
                // ── Licenza ─────────────────────────────────────────────────────────────────
                SettingsGroup(L("Licenza", "License")) { LicenseGroup(state, actions) }
            }
            // ── Barra di chiusura: Salva / Chiudi in basso ────────────────────────────────
            // Divisorio fra il contenuto e la barra.
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.cardStroke))
            Row(
                modifier = Modifier.fillMaxWidth().background(c.card).padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // Nota sullo stato delle modifiche.
                Box(Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite }) {
                    Text(
                        when {
                            // Checked first, so an incomplete draft shows what is missing rather
                            // than the generic unsaved note.
                            changed && !draft.value.canBeSaved -> L("Per salvare servono il nome del Wi-Fi del router e la password di amministrazione.", "To save, enter the router's Wi-Fi name and the admin password.")
                            changed -> L("Modifiche al router non salvate.", "Router changes not saved yet.")
                            else -> L("Gli interruttori valgono subito.", "Switches apply at once.")
                        },
                        style = FluentType.caption,
                        color = c.textSecondary,
                    )
                }
                FluentButton(L("Salva", "Save"), save, Modifier.widthIn(min = 120.dp), primary = true, enabled = canSave)
                // The same close action runs either way; with changes it closes without saving,
                // hence the "Cancel" label.
                FluentButton(if (changed) L("Annulla", "Cancel") else L("Chiudi", "Close"), actions::close, Modifier.widthIn(min = 120.dp))
            }
        }
        // Conferma prima di chiudere con modifiche non salvate.
        if (pendingClose.value) {
            FluentContentDialog(
                L("Salvare le modifiche al router?", "Save the router changes?"),
                if (draft.value.canBeSaved) L("Hai cambiato i dati del router senza salvarli.", "You changed the router's details without saving them.") else L("Mancano il nome del Wi-Fi del router o la password di amministrazione: per salvarle completa i campi.", "The router's Wi-Fi name or the admin password is missing: fill them in to save."),
                onDismiss = { pendingClose.value = false },
            ) {
                // The dialog text depends on canBeSaved, so an incomplete draft explains what is
                // missing instead of offering a plain save.
                CloseDialogButtons(save, actions, draft, pendingClose)
            }
        }
    }
}
