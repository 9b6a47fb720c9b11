package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.SyncStatus

@Composable
private fun ColumnScope.driveSyncGroupContent(sync: DriveSyncUi) {
    val lastSync = sync.status.line
    // The toggle is disabled while status is Unavailable, unless sync is already on, so it can
    // still be switched off.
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
            // Shown only while sync is off and the status is Unavailable or NeedsSignIn. Null
            // shows no note.
            sync.status.line
        } else {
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
    // The status and password cards exist only while sync is on.
    if (sync.enabled) {
        // Sync now is disabled while the status is Working.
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

@Composable
private fun ColumnScope.proGroupContent(state: RouterSyncModel.State, actions: SettingsActions) {
    SettingsCard(
        title = "RouterSync Pro",
        icon = Glyphs.star,
        description = if (state.isPro()) {
            L(
                "Tutte le funzioni Pro sono attive su questo PC.",
                "Every Pro feature is on for this PC.",
            )
        } else {
            L(
                "Modalità automatica, tutte le reti salvate, più router e le altre funzioni Pro.",
                "Automatic mode, every saved network, more routers and the other Pro features.",
            )
        },
        actionIcon = Glyphs.chevronRight,
        onAction = actions::close,
    )
}

private fun SemanticsPropertyReceiver.liveRegionSemantics() {
    // Screen readers announce changes here without cutting off current speech.
    liveRegion = LiveRegionMode.Polite
}

/** Salva e chiude. */
private fun MutableState<Boolean>.saveAndClose(save: () -> Unit) {
    // Clears the dialog flag before save runs.
    value = false
    save()
}

/** Chiude senza salvare. */
private fun MutableState<Boolean>.discardAndClose(actions: SettingsActions) {
    value = false
    actions.close()
}

@Composable
private fun MutableState<Boolean>.dialogButtons(
    save: () -> Unit,
    actions: SettingsActions,
    draft: MutableState<RouterSettings>,
) {
    // Save is offered only when the draft can be saved. Otherwise "Don't save" becomes the primary
    // button, so one primary button is always shown.
    if (draft.value.canBeSaved) {
        FluentButton(
            L("Salva", "Save"),
            onClick = remember(save) { { saveAndClose(save) } },
            primary = true,
        )
    }
    FluentButton(
        L("Non salvare", "Don't save"),
        onClick = remember(actions) { { discardAndClose(actions) } },
        primary = !draft.value.canBeSaved,
    )
    // Only hides the dialog and leaves the draft as it is.
    FluentButton(
        L("Continua a modificare", "Keep editing"),
        onClick = remember { { value = false } },
    )
}

@Composable
private fun RowScope.startupToggleRow(on: Boolean, onChange: (Boolean) -> Unit, title: String) {
    FluentToggle(on, onChange, title)
}

/**
 * Switching on does not apply yet: it only raises the confirmation flag. Switching off applies at
 * once, so only bandTuningConfirm ever passes true.
 */
private fun MutableState<Boolean>.bandTuningOnChange(onChange: (Boolean) -> Unit, value: Boolean) {
    if (value) this.value = true else onChange(false)
}

/**
 * Clears the flag before applying, so the confirmation is already closing when onChange(true)
 * runs.
 */
private fun MutableState<Boolean>.bandTuningConfirm(onChange: (Boolean) -> Unit) {
    value = false
    onChange(true)
}
