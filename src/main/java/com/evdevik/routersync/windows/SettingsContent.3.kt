package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncModel

@Composable
fun SettingsContent(state: RouterSyncModel.State, actions: SettingsActions, onDirtyChanged: (Boolean) -> Unit = {}, onBusyChanged: (Boolean) -> Unit = {}, compact: Boolean = false, onHeightChanged: ((androidx.compose.ui.unit.Dp) -> Unit)? = null) {
    val colors = LocalFluent.current
    val settings = state.settings

    var isNew by remember { mutableStateOf(false) }
    // The draft is seeded once from the saved settings and survives recomposition, so edits stay
    // local until saved. Later changes to settings do not reset it.
    var draft by remember { mutableStateOf(settings) }
    // Ask before discarding unsaved edits when the window is closed.
    var askingToClose by remember { mutableStateOf(false) }
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<Result<String>?>(null) }

    // Busy means the model is working or a connection test is running. The effect re-runs only
    // when isWorking, isNew or testResult changes.
    androidx.compose.runtime.LaunchedEffect(state.isWorking, isNew, testResult) {
        onBusyChanged(state.isWorking || testing)
    }
    // The draft is dirty while a new router is being entered or while it differs from the saved
    // settings. This same condition guards the close button below.
    androidx.compose.runtime.LaunchedEffect(draft, isNew) {
        onDirtyChanged(isNew || draft != settings)
    }
    // onDispose fires when this content leaves composition, so the host is never left holding
    // stale dirty or busy flags.
    androidx.compose.runtime.DisposableEffect(Unit) {
        // Leaving settings clears the dirty and busy flags.
        onDispose { onDirtyChanged(false); onBusyChanged(false) }
    }

    PageSurface(
        title = L("Impostazioni", "Settings"),
        subtitle = L("Router e credenziali", "Router and credentials"),
        x = actions.doneSettings,
        onLogo = actions.doneSettings,
        saving = state.isWorking || testing,
        xGuarded = isNew || draft != settings,
        onAskClose = { askingToClose = true },
        spread = true,
        onHeightChanged = onHeightChanged,
    ) {
        Column {
            Text(
                L("Router", "Router"),
                modifier = Modifier.semantics { heading() },
            )
            SettingsGroup {
                // While a new router is being entered, the switch, add and delete controls are
                // hidden and only this cancel card is shown.
                if (isNew) {
                    SettingsCard(
                        L("Nuovo router", "New router"),
                        Glyphs.add,
                        L("Compila i campi qui sotto, poi salva.", "Fill in the fields below, then save."),
                    ) {
                        FluentButton(L("Annulla il nuovo router", "Cancel the new router"), {
                            // The previous test outcome is cleared so it is not shown against a
                            // different router.
                            isNew = false
                            testResult = null
                        })
                    }
                } else {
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
                            FluentComboBox(
                                state.routers,
                                state.settings,
                                { it.displayName },
                                { actions.switchRouter(it.id) },
                                Modifier.widthIn(max = 200.dp),
                                !state.isWorking,
                            )
                        } else {
                            Text(state.settings.displayName, color = colors.textSecondary, style = FluentType.body)
                        }
                        FluentButton(
                            if (state.canAddRouter) L("Aggiungi", "Add") else L("Aggiungi \u00b7 Pro", "Add \u00b7 Pro"),
                            {
                                // Without permission to add, the same button opens the Pro screen
                                // instead of starting a new router.
                                if (state.canAddRouter) {
                                    isNew = true
                                    // The test result is cleared on entry for the same reason as
                                    // on cancel.
                                    testResult = null
                                } else {
                                    actions.showPro()
                                }
                            },
                            enabled = !state.isWorking,
                            icon = Glyphs.add,
                        )
                    }
                    // Deletion is offered only when more than one router exists, so the last
                    // router can never be deleted from here.
                    if (state.routers.size > 1) {
                        SettingsCard(
                            L("Elimina questo router", "Delete this router"),
                            Glyphs.delete,
                            L(
                                "Spariscono da questo PC le sue password e le reti salvate che ricordava. Il router non cambia.",
                                "Its passwords and the saved networks it remembered are removed from this PC. The router doesn't change.",
                            ),
                        ) {
                            DeleteButton(state.settings.displayName, !state.isWorking) {
                                actions.deleteRouter(state.settings.id)
                            }
                        }
                    }
                }
            }
            SettingsGroup {
                SettingsCard(
                    L("Tipo di router", "Router type"),
                    Glyphs.router,
                    L("Il modello del router.", "The router's model."),
                ) {
                    FluentComboBox(
                        RouterKind.entries,
                        draft.kind,
                        { it.label },
                        { draft = draft.switchingKind(it) },
                    )
                }
                SettingsCard(
                    L("Nome", "Name"),
                    Glyphs.router,
                    L("Come appare questo router.", "How this router is shown."),
                ) {
                    FluentTextBox(
                        draft.name,
                        { draft = draft.copy(name = it) },
                        Modifier.width(240.dp),
                        // Without an SSID the kind's label is the placeholder.
                        draft.trimmedSSID.ifEmpty { draft.kind.label },
                        accessibilityName = L("Nome", "Name"),
                    )
                }
                SettingsCard(
                    L("Rete Wi-Fi", "Wi-Fi network"),
                    Glyphs.router,
                    L("Il nome della rete del router.", "The router's network name."),
                ) {
                    FluentTextBox(
                        draft.ssid,
                        { draft = draft.copy(ssid = it) },
                        Modifier.width(240.dp),
                    )
                }
            }
        }
    }
}
