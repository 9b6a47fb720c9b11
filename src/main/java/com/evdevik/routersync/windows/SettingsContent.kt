/*
 * Builds the settings screen as a scrolling column of grouped cards above a fixed Save/Close bar.
 * SettingsContent holds a draft of one router's settings, and the sign-in and Wi-Fi groups share
 * that MutableState and write into it directly. The switches in the behavior, ignored-network,
 * sync and license groups call SettingsActions at once. Save hands the cleaned draft to
 * actions.save and then closes. A rising closeAsked counter closes the screen, or first opens a
 * confirmation dialog when the draft differs from the saved row. A connection test runs in the
 * screen's coroutine scope and writes into testResult, which the router group clears when add mode
 * is entered or left.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.RouterTrace
import com.evdevik.routersync.core.SyncStatus
import com.evdevik.routersync.ui.cleaned
import com.evdevik.routersync.ui.startsOverFrom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Un router si può salvare se ha almeno la password di amministrazione e il nome del Wi-Fi.
private val RouterSettings.canBeSaved: Boolean
    get() = adminPassword.isNotEmpty() && wifiSSID.isNotBlank()

/**
 * Top-level settings screen. Everything it edits lives in remembered state, so recompositions
 * caused by a new state keep the draft, the add mode, the test result and the close dialog.
 */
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
        // The draft is recreated whenever the router id or the add mode changes. Switching routers
        // or leaving add mode therefore throws away unsaved edits and restarts from the saved row,
        // or from an empty RouterSettings in add mode.
        mutableStateOf(if (isNew.value) RouterSettings() else state.settings)
    }
    // Snapshot for this composition. Lambdas that run later read draft.value instead, so they see
    // edits made after this point.
    val settings = draft.value
    // In modalità aggiunta si confronta con una riga vuota, ignorando l'id; altrimenti con la
    // riga salvata.
    val changed = if (isNew.value) settings.cleaned().copy(id = "") !=
        RouterSettings("").cleaned()
    else settings.cleaned() != state.settings.cleaned()
    // Example: an existing router with an edited name and a non-empty admin password and Wi-Fi
    // name can be saved even while state.isWorking. A new router with the same fields waits until
    // isWorking is false.
    val canSave = changed && draft.value.canBeSaved && (!isNew.value || !state.isWorking)

    // Registra la bozza ripulita e chiude.
    val save: () -> Unit = remember(actions, draft) {
        {
            // Reads draft.value and isNew.value at click time, so the latest edits and mode are
            // saved even though the lambda is remembered. The draft key renews the lambda when the
            // draft state object is recreated.
            actions.save(draft.value.cleaned(), isNew.value)
            // Close runs right after save, so the screen never stays open on a saved draft.
            actions.close()
        }
    }

    // Shows the "save the router changes?" dialog while true.
    val pendingClose = remember { mutableStateOf(false) }
    // Counter value at first composition. Only later increases count as new close requests, so
    // opening the screen with a non-zero counter doesn't close it at once.
    val closeRequest = remember { closeAsked }
    // Nuova richiesta di chiusura: con modifiche non salvate si chiede prima, altrimenti si chiude.
    LaunchedEffect(closeAsked) {
        // The effect also runs on first composition, when closeAsked equals closeRequest and
        // nothing happens. Example: the screen opens with closeAsked = 3. A later value of 4 is a
        // new request.
        if (closeAsked > closeRequest) {
            // Reads changed as it was in the composition that restarted the effect, which is the
            // one carrying the new counter value.
            if (changed) {
                pendingClose.value = true
            } else {
                // Nothing to lose, so it closes without asking.
                actions.close()
            }
        }
    }

    // Ultima riga salvata già vista: serve a capire se la bozza è stata modificata nel frattempo.
    val seen = remember { mutableStateOf(state.settings) }
    // Quando cambia la riga salvata, la bozza la segue solo se non era stata modificata.
    LaunchedEffect(state.settings) {
        // In add mode the draft has no saved row to follow, but seen is still updated below, so
        // leaving add mode compares against the latest row.
        if (!isNew.value) {
            val ancora = draft.value
            val mostrato = seen.value
            // Example: if the draft still equals the previously seen row, a saved row that changed
            // elsewhere replaces it. If the user has typed in the meantime, their draft is kept.
            draft.value = if (ancora == mostrato) state.settings else ancora
        }
        // Updated on every run so the next comparison is against the row that was shown.
        seen.value = state.settings
    }
    // True while a connection test is running. It disables the Test button and shows the progress
    // ring.
    val testing = remember { mutableStateOf(false) }
    // Null hides the result bar. Otherwise the result holds either the success text or the failure
    // from actions.test.
    val testResult = remember { mutableStateOf<Result<String>?>(null) }
    // Tests launched here are tied to this screen's composition.
    val scope = rememberCoroutineScope()
    // The palette from LocalFluent, passed to the groups that need colors.
    val c = LocalFluent.current

    // The outer Box lets the close dialog be composed over the whole screen.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(c.background)) {
            // Takes the remaining height with weight(1f), so only the groups scroll and the bottom
            // bar stays fixed.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Marked as a heading for accessibility services.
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
                    // Receives the draft, mode, scope and test states themselves, so its fields
                    // and test button update this screen's state directly.
                    RouterSignInGroup(state, actions, draft, isNew, scope, testing, testResult)
                }

                // ── Wi-Fi del router ────────────────────────────────────────────────────────
                SettingsGroup(L("Wi-Fi del router", "Router's Wi-Fi")) {
                    // Shares the same draft as the sign-in group, so the Wi-Fi fields count toward
                    // changed and canBeSaved.
                    RouterWifiGroup(state, draft)
                }

                // ── Comportamento ───────────────────────────────────────────────────────────
                SettingsGroup(L("Comportamento", "Behavior")) { BehaviorGroup(state, launchAtLogin, startupInWindowsSettings, actions, ) }
                // ── Reti da ignorare: si vedono (e si correggono) solo se ce ne sono ────────
                if (state.ignoredSSIDs.isNotEmpty()) {
                    // Shown only while at least one SSID is ignored, so the group disappears once
                    // the last one is removed.
                    SettingsGroup(L("Reti da ignorare", "Networks to skip")) {
                        // Each Remove button calls actions.unignore for its own SSID.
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
            // Bottom bar, kept outside the scrolling column.
            Row(
                modifier = Modifier.fillMaxWidth().background(c.card).padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // Nota sullo stato delle modifiche.
                Box(Modifier.weight(1f).liveRegionPolite()) {
                    // Sits in a polite live region, so accessibility services announce the text
                    // when it switches between the three messages.
                    Text(
                        when {
                            // Checked before the plain "not saved" case, so a change that can't be
                            // saved says which fields are missing.
                            changed && !draft.value.canBeSaved -> L("Per salvare servono il nome del Wi-Fi del router e la password di amministrazione.", "To save, enter the router's Wi-Fi name and the admin password.")
                            // Reached only when the draft changed and can be saved.
                            changed -> L("Modifiche al router non salvate.", "Router changes not saved yet.")
                            else -> L("Gli interruttori valgono subito.", "Switches apply at once.")
                        },
                        style = FluentType.caption,
                        color = c.textSecondary,
                    )
                }
                // Enabled only by canSave. Switches elsewhere on the screen apply without this
                // button.
                FluentButton(L("Salva", "Save"), save, Modifier.widthIn(min = 120.dp), primary = true, enabled = canSave)
                // Both labels close through actions::close without the confirmation dialog. With
                // unsaved changes the label reads Cancel, and the edits are dropped.
                FluentButton(if (changed) L("Annulla", "Cancel") else L("Chiudi", "Close"), actions::close, Modifier.widthIn(min = 120.dp))
            }
        }
        // Conferma prima di chiudere con modifiche non salvate.
        if (pendingClose.value) {
            // Dismissing the dialog only clears pendingClose, so the screen stays open with the
            // draft intact.
            FluentContentDialog(
                L("Salvare le modifiche al router?", "Save the router changes?"),
                if (draft.value.canBeSaved) L("Hai cambiato i dati del router senza salvarli.", "You changed the router's details without saving them.") else L("Mancano il nome del Wi-Fi del router o la password di amministrazione: per salvarle completa i campi.", "The router's Wi-Fi name or the admin password is missing: fill them in to save."),
                onDismiss = { pendingClose.value = false },
            ) {
                // Which buttons appear depends on whether the draft can be saved at that moment.
                CloseDialogButtons(save, actions, draft, pendingClose)
            }
        }
    }
}

// ─── I tuoi router: quello in uso (cambio, aggiunta, eliminazione) ─────────────
@Composable
private fun YourRoutersGroup(
    state: RouterSyncModel.State,
    isNewState: MutableState<Boolean>,
    testResultState: MutableState<Result<String>?>,
    actions: SettingsActions,
    colors: FluentColors,
) {
    // Delegates to the parent's MutableState, so setting isNew here renews the parent's draft
    // through its remember key.
    var isNew by isNewState
    // Cleared whenever the mode changes, so a test result from the other draft isn't shown.
    var testResult by testResultState
    // In add mode the card offers only a way back. Switching, adding and deleting are hidden until
    // it's cancelled.
    if (isNew) {
        // Add-mode card, shown instead of the router picker.
        SettingsCard(
            L("Nuovo router", "New router"),
            Glyphs.add,
            L("Compila i campi qui sotto, poi salva.", "Fill in the fields below, then save."),
        ) {
            // Leaving add mode recreates the draft from the saved row, discarding everything typed
            // for the new router.
            FluentButton(L("Annulla il nuovo router", "Cancel the new router"), {
                // Makes SettingsContent recreate its draft from the saved row.
                isNew = false
                // Drops any result from testing the abandoned draft.
                testResult = null
            })
        }
    } else {
        // Normal mode: the router in use, with switching and adding.
        SettingsCard(
            L("Router in uso", "Router in use"),
            Glyphs.router,
            L(
                "Ognuno con le sue reti salvate; averne pi\u00f9 di uno \u00e8 una funzione Pro.",
                "Each with its own saved networks; more than one is a Pro feature.",
            ),
        ) {
            // Switching is offered only when there is more than one router and it is allowed.
            if (state.routers.size > 1 && state.canSwitchRouters) {
                // Disabled while the model is working. Picking a router calls actions.switchRouter
                // with its id, and the parent then rebuilds the draft for that router's id.
                FluentComboBox(
                    state.routers,
                    state.settings,
                    { it.displayName },
                    { actions.switchRouter(it.id) },
                    Modifier.widthIn(max = 200.dp),
                    !state.isWorking,
                )
            } else {
                // With one router, or when switching isn't allowed, the name is shown as plain
                // text.
                Text(state.settings.displayName, color = colors.textSecondary, style = FluentType.body)
            }
            // Same button in both cases. Only the label and the click result differ with
            // canAddRouter.
            FluentButton(
                if (state.canAddRouter) L("Aggiungi", "Add") else L("Aggiungi \u00b7 Pro", "Add \u00b7 Pro"),
                {
                    // Checked again at click time with the state captured in this composition.
                    if (state.canAddRouter) {
                        // Enters add mode: the parent's draft becomes an empty RouterSettings.
                        isNew = true
                        // Drops a result that belonged to the previous draft.
                        testResult = null
                    } else {
                        // Adding isn't allowed, so the click opens the Pro screen instead.
                        actions.showPro()
                    }
                },
                enabled = !state.isWorking,
                icon = Glyphs.add,
            )
        }
        // The delete card needs at least two routers, so the last remaining router can't be
        // deleted here.
        if (state.routers.size > 1) {
            // Deletion goes through the popup confirmation in DeleteButton.
            SettingsCard(
                L("Elimina questo router", "Delete this router"),
                Glyphs.delete,
                L(
                    "Spariscono da questo PC le sue password e le reti salvate che ricordava. Il router non cambia.",
                    "Its passwords and the saved networks it remembered are removed from this PC. The router doesn't change.",
                ),
            ) {
                // Disabled while the model is working.
                DeleteButton(state.settings.displayName, !state.isWorking) {
                    // Deletes the saved router by id, not the draft, so unsaved edits don't affect
                    // which router is removed.
                    actions.deleteRouter(state.settings.id)
                }
            }
        }
    }
}

/**
 * Fields that edit the draft's sign-in details, plus the panel link, router report and connection
 * test. Receives the parent's MutableStates and shares them with the field composables below.
 */
@Composable
private fun ColumnScope.RouterSignInGroup(
    state: RouterSyncModel.State,
    actions: SettingsActions,
    draftState: MutableState<RouterSettings>,
    isNewState: MutableState<Boolean>,
    scope: CoroutineScope,
    testingState: MutableState<Boolean>,
    testResultState: MutableState<Result<String>?>
) {
    // Writes go straight to the parent's draft state.
    var draft by draftState
    val isNew by isNewState
    // Read-only here. TestButton and runSettingsTest write the result.
    val testResult by testResultState

    // The description follows the draft's kind, so it changes as soon as another kind is picked.
    SettingsCard(L("Tipo di router", "Router type"), Glyphs.devices, draft.kind.detail) {
        // Picking a kind goes through switchingKind instead of a plain copy, so the draft is
        // rebuilt for the new kind.
        RouterKindPicker(
            selected = draft.kind,
            onSelect = { draft = draft.switchingKind(it) }
        )
    }
    // The name the app shows for this router.
    SettingsCard(
        L("Nome", "Name"),
        Glyphs.rename,
        L("Come lo chiama RouterSync.", "What RouterSync calls it.")
    ) {
        // With an empty name, the placeholder shows the trimmed SSID, or the kind's label when
        // that is empty too.
        FluentTextBox(
            value = draft.name,
            onValueChange = { draft = draft.copy(name = it) },
            // Without an SSID the kind's label is the placeholder.
            modifier = Modifier.width(240.dp), placeholder = draft.trimmedSSID.ifEmpty { draft.kind.label },
            accessibilityName = L("Nome", "Name")
        )
    }
    // Only an existing router is warned that a new address or type resets what was saved for it.
    SettingsCard(
        L("Indirizzo", "Address"),
        Glyphs.globe,
        warning = if (!isNew && draft.startsOverFrom(state.settings)) {
            // Shown while the draft differs from the saved row as startsOverFrom decides. It
            // disappears once the address or type matches again.
            L(
                "Con un altro indirizzo o tipo di router, RouterSync lo tratta come un router nuovo: reti salvate e ultimo stato ripartono da zero.",
                "With another address or router type, RouterSync treats it as a new router: saved networks and last status start over."
            )
        } else {
            // Null means the card shows no warning.
            null
        }
    ) {
        // Gets the whole MutableState so it can copy the draft with a new host.
        HostField(draftState)
    }
    // Kinds without a configurable username show no user card, and the draft's username is left as
    // it is.
    if (draft.kind.hasConfigurableUsername) {
        // User-name card for kinds that allow a custom user.
        SettingsCard(L("Utente", "User"), Glyphs.contact) {
            // Edits the username through the shared draft.
            UsernameField(draftState)
        }
    }
    // Its value decides canBeSaved and whether Test is enabled.
    SettingsCard(
        L("Password di amministrazione", "Admin password"),
        Glyphs.lock,
        L(
            "Quella del pannello del router, che si apre dal suo Wi-Fi.",
            "The one for the router's panel, which opens from its Wi-Fi."
        )
    ) {
        // A password field that writes into the draft.
        AdminPasswordField(draftState)
    }
    // Built from the cleaned draft, so the link and the opened panel follow unsaved address edits.
    SettingsCard(
        L("Apri il pannello del router", "Open the router's panel"),
        Glyphs.website,
        draft.cleaned().adminURL,
        onAction = { actions.openPanel(draft.cleaned()) },
        actionIcon = Glyphs.openInNew
    )
    // The report card isn't offered for GL.iNet routers.
    if (draft.kind != RouterKind.GLINET) {
        // Lets the user copy the shared trace report.
        SettingsCard(
            L("Rapporto del router", "Router report"),
            Glyphs.diagnostic,
            L(
                "Cosa si sono detti RouterSync e il router, senza password né chiavi. Incollalo nella mail se qualcosa non va.",
                "What RouterSync and the router said to each other, without passwords or keys. Paste it in your email if something goes wrong."
            )
        ) {
            // Builds the report at click time from the current draft.
            CopyDetailsButton(actions, draftState)
        }
    }
    // Runs actions.test against the current draft.
    SettingsCard(
        L("Prova la connessione", "Test the connection"),
        Glyphs.diagnostic,
        L(
            "Entra nel router con questi dati. Funziona dal Wi-Fi del router.",
            "Signs in to the router with these details. Works from the router's Wi-Fi."
        )
    ) {
        // Gets every state it needs so the click can run the test in the screen's scope.
        TestButton(scope, actions, draftState, testingState, isNewState, testResultState)
    }
    // Nothing is shown until a test has finished at least once since the last reset.
    testResult?.let { result ->
        Box(modifier = Modifier.liveRegionPolite().semantics { testTag = "test connection result" }) {
            // A success shows its returned text. A failure shows the exception's message, or an
            // empty string when it has none.
            FluentInfoBar(
                if (result.isSuccess) InfoSeverity.SUCCESS else InfoSeverity.ERROR,
                result.getOrNull() ?: result.exceptionOrNull()?.message.orEmpty()
            )
        }

        // Technical detail of a failed test, offered for copying.
        val detail = (result.exceptionOrNull() as? RouterSyncError)?.technicalDetail
        // Only failures of type RouterSyncError that carry a technical detail get the copy link.
        if (detail != null) {
            // Copies the technical detail through actions.copyDetails.
            FluentHyperlink(
                text = L("Copia i dettagli", "Copy details"),
                onClick = { actions.copyDetails(detail) })
        }
    }
}

/** The router kinds, in a drop-down list. */
@Composable
private fun RouterKindPicker(selected: RouterKind, onSelect: (RouterKind) -> Unit) {
    // Lists every RouterKind entry in declaration order, labelled with its label.
    FluentComboBox(
        RouterKind.entries,
        selected,
        { it.label },
        onSelect,
    )
}

/**
 * Address field. The kind's default host is shown as a placeholder when the field is empty.
 */
@Composable
private fun RowScope.HostField(draft: MutableState<RouterSettings>) {
    // The host is stored as typed. Cleaning happens only when the draft is compared, tested,
    // opened or saved.
    FluentTextBox(
        value = draft.value.host,
        onValueChange = { v -> draft.value = draft.value.copy(host = v) },
        modifier = Modifier.width(240.dp),
        placeholder = draft.value.kind.defaultHost,
        keyboardType = KeyboardType.Uri,
        accessibilityName = L("Indirizzo", "Address"),
    )
}

/**
 * User-name field. The placeholder is the kind's default user.
 */
@Composable
private fun RowScope.UsernameField(draft: MutableState<RouterSettings>) {
    // Each keystroke copies the draft with the new username.
    FluentTextBox(
        value = draft.value.username,
        onValueChange = { v -> draft.value = draft.value.copy(username = v) },
        modifier = Modifier.width(240.dp),
        placeholder = draft.value.kind.defaultUsername,
        accessibilityName = L("Utente", "User"),
    )
}

/**
 * Masked field for the router's admin password.
 */
@Composable
private fun RowScope.AdminPasswordField(draft: MutableState<RouterSettings>) {
    // Each keystroke copies the draft with the new password, which updates canBeSaved and the Test
    // button at once.
    FluentTextBox(
        value = draft.value.adminPassword,
        onValueChange = { v -> draft.value = draft.value.copy(adminPassword = v) },
        modifier = Modifier.width(240.dp),
        isPassword = true,
        accessibilityName = L("Password di amministrazione", "Admin password"),
    )
}

/**
 * Copies the shared trace report, preceded by lines naming the app version, the Windows version
 * and the router.
 */
@Composable
private fun RowScope.CopyDetailsButton(actions: SettingsActions, draft: MutableState<RouterSettings>) {
    // Keyed on the draft state object, while the draft itself is read at click time, so the header
    // names the current kind and cleaned host.
    val onClick = remember(actions, draft) {
        {
            // The two header lines are passed to RouterTrace.shared.report, and its result is what
            // gets copied.
            actions.copyDetails(
                RouterTrace.shared.report(
                    listOf(
                        "RouterSync ${BuildInfo.version} (${BuildInfo.build}) · Windows ${System.getProperty("os.version")}",
                        "Router: ${draft.value.kind.label} at ${draft.value.cleaned().host}",
                    ),
                ),
            )
        }
    }
    // Label of the button that copies the report.
    FluentButton(L("Copia il rapporto", "Copy report"), onClick = onClick)
}

/**
 * Button that starts a connection test with the current draft.
 */
@Composable
private fun RowScope.TestButton(
    scope: CoroutineScope,
    actions: SettingsActions,
    draft: MutableState<RouterSettings>,
    testing: MutableState<Boolean>,
    isNew: MutableState<Boolean>,
    testResult: MutableState<Result<String>?>,
) {
    // The ring is shown next to the button only while a test runs.
    if (testing.value) FluentProgressRing()
    // The MutableStates are the parent's long-lived objects, so leaving them out of the remember
    // keys still gives the lambda the right state.
    val onClick: () -> Unit = remember(scope, actions, draft) {
        {
            // Set before launching so the button is disabled at once and a second click can't
            // start a parallel test.
            testing.value = true
            // Hides the previous result while the new test runs.
            testResult.value = null
            // Runs in the screen's scope, so the test is tied to this composition.
            scope.launch { runSettingsTest(actions, draft, isNew, testResult, testing) }
        }
    }
    // Enabled only when no test is running and the admin password isn't empty.
    FluentButton(
        text = L("Prova", "Test"),
        onClick = onClick,
        enabled = !testing.value && draft.value.adminPassword.isNotEmpty(),
    )
}

/** Tests the cleaned draft settings, stores the result and clears the testing flag. */
private suspend fun runSettingsTest(
    actions: SettingsActions,
    draft: MutableState<RouterSettings>,
    isNew: MutableState<Boolean>,
    testResult: MutableState<Result<String>?>,
    testing: MutableState<Boolean>,
) { testResult.value = actions.test(draft.value.cleaned(), isNew.value); testing.value = false }

/** The router's Wi-Fi: its name and its password. */
@Composable
private fun RouterWifiGroup(
    state: RouterSyncModel.State,
    draft: MutableState<RouterSettings>,
) {
    // Name of the router's own Wi-Fi.
    SettingsCard(
        title = L("Nome", "Name"),
        icon = Glyphs.wifi,
        description = L(
            "RouterSync collega il PC a questo Wi-Fi per passare una rete al router.",
            "RouterSync joins the PC to this Wi-Fi to hand a network to the router."
        ),
    ) {
        // The field can offer the PC's current network as the name.
        WifiNameField(state, draft)
    }

    // The card title is the same word in both languages, so it isn't passed through L.
    SettingsCard(title = "Password", icon = Glyphs.lock) {
        // Edits wifiPassword in the shared draft.
        WifiPasswordField(draft)
    }
}

/**
 * SSID field, plus a shortcut that fills in the network the PC is on now.
 */
@Composable
private fun RowScope.WifiNameField(state: RouterSyncModel.State, draftState: MutableState<RouterSettings>) {
    var draft by draftState

    // Null when the PC isn't on a known network, and then no shortcut is shown.
    val current = state.currentNetwork?.ssid
    // Offered only when the current network differs from what is already entered.
    if (current != null && current != draft.wifiSSID) {
        // A click copies the current SSID into the draft, and the link then disappears because the
        // two match.
        FluentHyperlink(
            text = L("Usa «$current»", "Use “$current”"),
            onClick = { draft = draft.copy(wifiSSID = current) }
        )
    }
    // A blank SSID makes canBeSaved false, which disables Save and changes the footer message.
    FluentTextBox(
        value = draft.wifiSSID,
        onValueChange = { draft = draft.copy(wifiSSID = it) },
        modifier = Modifier.width(240.dp), placeholder = L("Nome del Wi-Fi del router", "Router's Wi-Fi name"),
        accessibilityName = L("Nome del Wi-Fi del router", "Router's Wi-Fi name")
    )
}

/**
 * Password field for the router's Wi-Fi.
 */
@Composable
private fun RowScope.WifiPasswordField(draftState: MutableState<RouterSettings>) {
    var draft by draftState

    // Every change replaces the draft with a copy holding the new Wi-Fi password.
    FluentPasswordBox(
        value = draft.wifiPassword,
        onValueChange = { draft = draft.copy(wifiPassword = it) },
        modifier = Modifier.width(240.dp), placeholder = if (draft.wifiPassword.isNotEmpty()) {
            // Placeholder used when the draft already holds a Wi-Fi password.
            L("Già salvata: scrivila per cambiarla", "Already saved: type one to change it")
        } else {
            // Placeholder used when the draft holds no Wi-Fi password.
            L("Password del Wi-Fi del router", "Router's Wi-Fi password")
        },
        accessibilityName = L("Password del Wi-Fi del router", "Router's Wi-Fi password")
    )
}

/** Pro's "when the PC joins a new network" picker; free users get the upgrade link. */
@Composable
private fun AutoModeControl(
    state: RouterSyncModel.State,
    actions: SettingsActions,
) {
    // Only Pro users can pick the mode. The picker writes through actions.setAutoMode.
    if (state.isPro) {
        // Lists every AutoMode entry and shows the state's current mode as selected.
        FluentComboBox(
            items = AutoMode.entries,
            selected = state.autoMode,
            itemLabel = { it.label },
            onSelected = actions::setAutoMode,
        )
    } else {
        // Free users get a link that opens the Pro screen.
        FluentHyperlink(
            text = L("Con RouterSync Pro", "With RouterSync Pro"),
            onClick = remember(actions) { { actions.showPro() } },
        )
    }
}

/** The "make the router show up as this PC" toggle. */
@Composable
private fun CloneDeviceMacRow(
    state: RouterSyncModel.State,
    actions: SettingsActions,
    macTitle: String,
) {
    // The state is applied through actions.setCloneMAC as soon as it's switched, without touching
    // the draft.
    FluentToggle(
        checked = state.cloneDeviceMAC,
        onCheckedChange = remember(actions) { { actions.setCloneMAC(it) } },
        label = macTitle,
    )
}

/** The "tuned bands" toggle for Pro users; others get the upgrade link. */
@Composable
private fun BandTuningRow(
    state: RouterSyncModel.State,
    actions: SettingsActions,
) {
    // Only Pro users see the toggle. isOnRouter24 picks the warning text in its confirmation
    // popup.
    if (state.isPro) {
        // The toggle asks before turning tuning on.
        BandTuningToggle(
            on = state.tunesBands,
            isOnRouter24 = state.isOnRouter24,
            onChange = remember(actions) { { actions.setTunesBands(it) } },
        )
    } else {
        // Free users get the Pro link instead of the toggle.
        FluentHyperlink(
            text = L("Con RouterSync Pro", "With RouterSync Pro"),
            onClick = remember(actions) { { actions.showPro() } },
        )
    }
}

/** Everything that happens automatically: auto-switch, MAC cloning, band tuning, launch at login. */
@Composable
private fun BehaviorGroup(
    state: RouterSyncModel.State,
    launchAtLogin: Boolean,
    startupInWindowsSettings: Boolean,
    actions: SettingsActions,
) {
    // The automatic-mode card.
    SettingsCard(
        title = AUTOMATIC_MODE,
        icon = Glyphs.handOff,
        description = L(
            "Quando il PC entra in una rete nuova vicino al router, RouterSync gliela passa: dopo averti chiesto (Chiedi) o da solo (Automatico).",
            "When the PC joins a new network near the router, RouterSync hands it over: after asking you (Ask) or automatically (Automatic)."
        ),
    ) {
        // Shows the mode picker or the Pro link, depending on isPro.
        AutoModeControl(state, actions)
    }

    // Used both as the card title and as the toggle's label.
    val macTitle = L("Presenta il router come questo PC", "Make the router show up as this PC")
    // Card for the MAC cloning toggle.
    SettingsCard(
        title = macTitle,
        icon = Glyphs.adapter,
        description = L(
            "Per gli hotel che accettano un solo dispositivo: accetti le condizioni sul PC e il router si presenta con l'indirizzo Wi-Fi del PC (GL.iNet 4.6 o successivo, oppure OpenWrt).",
            "For hotels that accept a single device: accept the terms on the PC and the router shows up with the PC's Wi-Fi address (GL.iNet 4.6 or later, or OpenWrt)."
        ),
    ) {
        // The toggle reuses the card title as its label.
        CloneDeviceMacRow(state, actions, macTitle)
    }

    // The band-tuning card is shown only when the state reports support for it.
    if (state.supportsBandTuning) {
        // Card for the tuned-bands setting.
        SettingsCard(
            title = L("Bande ottimizzate", "Tuned bands"),
            icon = Glyphs.speed,
            description = L(
                "Quando il router si aggancia a una rete solo a 2,4 GHz, le sue reti a 2,4 GHz (comprese quelle per ospiti e dispositivi smart) e la MLO, la rete Wi-Fi 7 che unisce le bande, rallentano tutto: RouterSync le spegne e lascia la 5 GHz. Con una rete a 5 GHz le riaccende.",
                "When the router joins a 2.4 GHz-only network, its own 2.4 GHz networks (guest and smart-device ones too) and MLO, the Wi-Fi 7 network that combines bands, slow everything down: RouterSync turns them off and keeps the 5 GHz one. With a 5 GHz network it turns them back on."
            ),
        ) {
            // The Pro check happens inside.
            BandTuningRow(state, actions)
        }
    }

    // The remembered callbacks are renewed only when actions changes.
    StartupCard(
        on = launchAtLogin,
        inWindowsSettings = startupInWindowsSettings,
        onChange = remember(actions) { { actions.setLaunchAtLogin(it) } },
        onOpenSettings = remember(actions) { { actions.openStartupSettings() } },
    )
}

// ─── Card Avvio (interruttore nelle Impostazioni di Windows) ────────────────
@Composable
fun StartupCard(on: Boolean, inWindowsSettings: Boolean, onChange: (Boolean) -> Unit, onOpenSettings: () -> Unit) {
    // Shared by both forms of the card.
    val title = L("Apri RouterSync all'avvio di Windows", "Open RouterSync when Windows starts")
    // When startup is managed in Windows Settings, the card only opens that page and has no toggle
    // of its own.
    if (inWindowsSettings) SettingsCard(title, Glyphs.power, L("Si attiva nelle Impostazioni di Windows, in App › Avvio.", "Turned on in Windows Settings, under Apps › Startup."), onAction = onOpenSettings, actionIcon = Glyphs.openInNew)
    else SettingsCard(title, Glyphs.power) { startupToggleRow(on, onChange, title) }
}

/**
 * Toggle row used by the startup card.
 */
@Composable
private fun RowScope.startupToggleRow(on: Boolean, onChange: (Boolean) -> Unit, title: String) {
    // Reports every change through onChange. The card doesn't keep a state of its own.
    FluentToggle(on, onChange, title)
}

/**
 * Band-tuning toggle. Turning it on first asks for confirmation, with a warning that depends
 * on whether this PC is on the router's 2.4 GHz network.
 */
@Composable
private fun BandTuningToggle(on: Boolean, isOnRouter24: Boolean, onChange: (Boolean) -> Unit) {
    // True while the confirmation popup is open. `on` itself comes from the caller's state.
    val confirming = remember { mutableStateOf(false) }
    Box(Modifier) {
        // Switching it on only opens the confirmation, so `on` changes only through the Turn on
        // button. Switching it off applies at once with no prompt.
        FluentToggle(
            checked = on,
            onCheckedChange = { want -> confirming.bandTuningOnChange(onChange, want) },
            label = L(
                "Usa bande ottimizzate (spegne le reti a 2,4 GHz del router)",
                "Use tuned bands (turns off the router's 2.4 GHz networks)",
            ),
        )
        // Dismissing the popup works like Cancel: `confirming` is cleared and `onChange` is never
        // called, so the toggle stays off.
        // Il popup si apre sotto l'interruttore, allineato a destra.
        val below = with(LocalDensity.current) { 36.dp.roundToPx() }
        // Placed 36 dp below the toggle's top, converted to pixels with the current density, and
        // aligned to the end.
        FluentMenuPopup(confirming.value, { confirming.value = false }, IntOffset(0, below), Alignment.TopEnd) {
            // Popup body, at most 320 dp wide.
            Column(
                Modifier.widthIn(max = 320.dp).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title of the confirmation popup.
                Text(
                    L("Attivare le bande ottimizzate?", "Turn on tuned bands?"),
                    color = LocalFluent.current.text, style = FluentType.bodyStrong,
                )
                // isOnRouter24 picks the warning: on the router's 2.4 GHz network the PC keeps
                // that network, and other devices lose it.
                Text(
                    if (isOnRouter24)
                        L(
                            "Questo PC è sulla rete a 2,4 GHz del router: RouterSync non la spegnerà finché ci resta, ma gli altri dispositivi collegati lì perderanno il Wi-Fi. Meglio collegare il PC alla rete a 5 GHz.",
                            "This PC is on the router's 2.4 GHz network: RouterSync won't turn it off while it stays there, but the other devices on it will lose Wi-Fi. Better move the PC to the 5 GHz network.",
                        )
                    else
                        L(
                            "Con una rete solo a 2,4 GHz RouterSync spegne le reti a 2,4 GHz del router: un dispositivo collegato lì perde il Wi-Fi.",
                            "With a 2.4 GHz-only network RouterSync turns off the router's 2.4 GHz networks: a device on them loses Wi-Fi.",
                        ),
                    color = LocalFluent.current.text, style = FluentType.body,
                )
                // Turn on applies the change. Cancel only closes the popup.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Turn on closes the popup before passing true to onChange.
                    FluentButton(L("Attiva", "Turn on"), onClick = { confirming.bandTuningConfirm(onChange) }, primary = true)
                    // Cancel only closes the popup, so onChange is never called.
                    FluentButton(L("Annulla", "Cancel"), onClick = { confirming.value = false })
                }
            }
        }
    }
}

/**
 * true only opens the confirmation, and false is passed straight to onChange. Example: switching
 * off calls onChange(false) and leaves the popup closed.
 */
private fun MutableState<Boolean>.bandTuningOnChange(onChange: (Boolean) -> Unit, value: Boolean) {
    // Turning on never reaches onChange from here.
    if (value) this.value = true else onChange(false)
}

/**
 * The popup's Turn on action.
 */
private fun MutableState<Boolean>.bandTuningConfirm(onChange: (Boolean) -> Unit) {
    // Cleared first, so the popup closes even if applying the change recomposes the caller.
    value = false
    // The only path by which tuning is turned on.
    onChange(true)
}

/** The ignored-networks list. */
@Composable
private fun IgnoredNetworks(
    state: RouterSyncModel.State,
    actions: SettingsActions,
) {
    // One card per ignored SSID.
    state.ignoredSSIDs.forEach { ssid ->
        SettingsCard(title = ssid, icon = Glyphs.blocked) {
            // ssid is a remember key because the loop has no key(). When an entry is removed and
            // the cards shift position, each button's lambda is rebuilt for the SSID now at that
            // position.
            FluentButton(
                text = L("Rimuovi", "Remove"),
                onClick = remember(actions, ssid) { { actions.unignore(ssid) } },
            )
        }
    }
}

/**
 * Drive sync settings, driven entirely by the DriveSyncUi values and callbacks.
 */
@Composable
private fun SyncGroup(sync: DriveSyncUi) {
    // The status text becomes the title of the last-sync card.
    val lastSync = sync.status.line
    // Main sync card with its toggle.
    SettingsCard(
        title = L("Sincronizza con Google Drive", "Sync with Google Drive"),
        icon = Glyphs.cloud,
        description = L(
            "Router e reti salvate restano uguali sui telefoni Android e sui PC Windows con lo stesso account Google. Stanno in una cartella nascosta di Google Drive che non occupa spazio.",
            "Routers and saved networks stay the same on Android phones and Windows PCs with the same Google account. They live in a hidden Google Drive folder that takes no space.",
        ),
        note = if (!sync.enabled &&
            (sync.status == SyncStatus.Unavailable || sync.status == SyncStatus.NeedsSignIn)
        ) {
            // The status line appears as a note only when sync is off and the status is
            // Unavailable or NeedsSignIn.
            sync.status.line
        } else {
            // No note in any other case.
            null
        },
        trailing = {
            FluentToggle(
                sync.enabled,
                sync.onEnabled,
                L("Sincronizza con Google Drive", "Sync with Google Drive"),
                enabled = sync.status != SyncStatus.Unavailable || sync.enabled,
            )
        },
    )
    // The last-sync and passwords cards exist only while sync is on.
    if (sync.enabled) {
        // Card whose title is the status line, with a button to sync now.
        SettingsCard(
            title = lastSync,
            icon = Glyphs.sync,
            trailing = {
                FluentButton(
                    L("Sincronizza ora", "Sync now"),
                    sync.onSyncNow,
                    enabled = sync.status != SyncStatus.Working,
                )
            },
        )
        // Card with the toggle for syncing passwords.
        SettingsCard(
            title = L("Anche le password", "Passwords too"),
            icon = Glyphs.key,
            description = L(
                "Le password vanno anche su Google Drive, protette solo dal tuo account Google. Spento, restano su ogni dispositivo e spariscono da Drive.",
                "Passwords go to Google Drive too, protected only by your Google account. Off, they stay on each device and are removed from Drive.",
            ),
            trailing = { FluentToggle(sync.passwords, sync.onPasswords, L("Anche le password", "Passwords too")) },
        )
    }
}

/**
 * The Pro card, whose text depends on isPro.
 */
@Composable
private fun LicenseGroup(state: RouterSyncModel.State, actions: SettingsActions) {
    // The whole card acts through actions.showPro, with a chevron as its action icon.
    SettingsCard(
        title = "RouterSync Pro",
        icon = Glyphs.star,
        description = if (state.isPro) {
            // Text shown to Pro users.
            L(
                "Tutte le funzioni Pro sono attive su questo PC.",
                "Every Pro feature is on for this PC.",
            )
        } else {
            // Text shown to free users, listing what Pro adds.
            L(
                "Modalità automatica, tutte le reti salvate, più router e le altre funzioni Pro.",
                "Automatic mode, every saved network, more routers and the other Pro features.",
            )
        },
        actionIcon = Glyphs.chevronRight,
        onAction = actions::showPro,
    )
}

/** Salva e chiude. */
private fun MutableState<Boolean>.saveAndClose(save: () -> Unit) {
    // Hides the dialog before save runs. save also closes the screen.
    value = false
    // Calls the same save lambda as the bar's Save button.
    save()
}

/** Chiude senza salvare. */
private fun MutableState<Boolean>.discardAndClose(actions: SettingsActions) {
    // Hides the dialog, then closes. The draft isn't saved.
    value = false
    // Closes the screen, dropping the draft's changes.
    actions.close()
}

/**
 * Buttons of the unsaved-changes dialog.
 */
@Composable
private fun CloseDialogButtons(
    save: () -> Unit,
    actions: SettingsActions,
    draft: MutableState<RouterSettings>,
    pendingClose: MutableState<Boolean>,
) {
    // Save is offered only when the draft has an admin password and a Wi-Fi name.
    if (draft.value.canBeSaved) {
        // Saves and closes through saveAndClose.
        FluentButton(
            L("Salva", "Save"),
            onClick = remember(save) { { pendingClose.saveAndClose(save) } },
            primary = true,
        )
    }
    // Becomes the primary button when Save is absent.
    FluentButton(
        L("Non salvare", "Don't save"),
        onClick = remember(actions) { { pendingClose.discardAndClose(actions) } },
        primary = !draft.value.canBeSaved,
    )
    // Only hides the dialog. The draft and the screen stay as they are.
    FluentButton(
        L("Continua a modificare", "Keep editing"),
        onClick = remember { { pendingClose.value = false } },
    )
}

// ─── Eliminazione profilo: bottone → conferma nel popup → onDelete.
@Composable
private fun DeleteButton(name: String, enabled: Boolean = true, onDelete: () -> Unit) {
    // True while the confirmation popup is open.
    val confirming = remember { mutableStateOf(false) }
    // The Box anchors the popup to the button.
    Box(Modifier) {
        // The click only opens the popup. Nothing is deleted yet.
        FluentButton(L("Elimina", "Delete"), { confirming.value = true }, enabled = enabled)
        // The popup is composed only while confirming.
        if (confirming.value) {
            // Offset of 36 dp below the button, in pixels for the current density.
            val anchor = with(LocalDensity.current) { 36.dp.roundToPx() }
            // Dismissing the popup clears confirming without deleting.
            FluentMenuPopup(true, { confirming.value = false }, IntOffset(0, anchor), Alignment.TopEnd) {
                // The profile name is shown in the question, over at most three lines.
                Text(L("Rimuovere il profilo «$name»?", "Remove the profile “$name”?"), fontSize = 12.5.sp, color = Dim, lineHeight = 17.sp, maxLines = 3, modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 8.dp))
                // The popup is closed before onDelete runs, so it doesn't stay open while the
                // router list changes.
                MenuAction(Glyphs.delete, L("Elimina", "Delete"), stroke = Bad) { confirming.value = false; onDelete() }
            }
        }
    }
}

/**
 * Marks a node as a polite live region, so accessibility services announce its changes without
 * interrupting.
 */
private fun Modifier.liveRegionPolite(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }
