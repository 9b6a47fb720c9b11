package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel

// Composables for the network, automation and ignored-network groups of the settings screen.

/** The Wi-Fi password field wired to the draft's password. */
@Composable
private fun WifiPasswordField(
    draft: MutableState<RouterSettings>,
    scope: RowScope,
) {
    // The remembered lambda reads draft.value when it runs, not when it is composed. Each
    // keystroke copies the current draft and changes only wifiPassword, so edits made elsewhere in
    // the draft are kept.
    FluentTextBox(
        value = draft.value.wifiPassword,
        onValueChange = remember(draft) {
            { value -> draft.value = draft.value.copy(wifiPassword = value) }
        },
        modifier = Modifier.width(240.dp),
        singleLine = true,
        placeholder = L("Password del Wi-Fi del router", "Router's Wi-Fi password"),
    )
}

/** The router's Wi-Fi: its name and its password. */
@Composable
private fun NetworkGroup(
    state: RouterSyncModel.State,
    draft: MutableState<RouterSettings>,
    scope: ColumnScope,
) {
    SettingsCard(
        title = L("Nome", "Name"),
        icon = Glyphs.wifi,
        description = L(
            "RouterSync collega il PC a questo Wi-Fi per passare una rete al router.",
            "RouterSync joins the PC to this Wi-Fi to hand a network to the router."
        ),
    ) {
        WifiNamePicker(state, draft)
    }

    SettingsCard(title = "Password", icon = Glyphs.lock) {
        WifiPasswordField(draft, this)
    }
}

/** Pro's "when the PC joins a new network" picker; free users get the upgrade link. */
@Composable
private fun AutoModeControl(
    state: RouterSyncModel.State,
    actions: SettingsActions,
) {
    // Free users never get a combo box, so setAutoMode is only reachable from Pro.
    if (state.isPro) {
        FluentComboBox(
            items = AutoMode.entries,
            selected = state.autoMode,
            itemLabel = { it.label },
            onSelected = actions::setAutoMode,
        )
    } else {
        FluentHyperlink(
            text = L("Con RouterSync Pro", "With RouterSync Pro"),
            onClick = remember(actions) { { actions.purchasePro() } },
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
    FluentToggle(
        checked = state.cloneDeviceMAC,
        onCheckedChange = remember(actions) { { actions.setCloneDeviceMAC(it) } },
        label = macTitle,
    )
}

/** The "tuned bands" toggle for Pro users; others get the upgrade link. */
@Composable
private fun BandTuningRow(
    state: RouterSyncModel.State,
    actions: SettingsActions,
) {
    // isOnRouter24 is passed along with the current setting, so the toggle knows whether the
    // router is on a 2.4 GHz network right now.
    if (state.isPro) {
        BandTuningToggle(
            on = state.tunesBands,
            isOnRouter24 = state.isOnRouter24,
            onChange = remember(actions) { { actions.setTunesBands(it) } },
        )
    } else {
        FluentHyperlink(
            text = L("Con RouterSync Pro", "With RouterSync Pro"),
            onClick = remember(actions) { { actions.purchasePro() } },
        )
    }
}

/** Everything that happens automatically: auto-switch, MAC cloning, band tuning, launch at login. */
@Composable
private fun AutomationGroup(
    state: RouterSyncModel.State,
    launchAtLogin: Boolean,
    startupInWindowsSettings: Boolean,
    actions: SettingsActions,
    scope: ColumnScope,
) {
    SettingsCard(
        title = AUTOMATIC_MODE,
        icon = Glyphs.handOff,
        description = L(
            "Quando il PC entra in una rete nuova vicino al router, RouterSync gliela passa: dopo averti chiesto (Chiedi) o da solo (Automatico).",
            "When the PC joins a new network near the router, RouterSync hands it over: after asking you (Ask) or automatically (Automatic)."
        ),
    ) {
        AutoModeControl(state, actions)
    }

    // Computed once so the card title and the toggle label always show the same text.
    val macTitle = L("Presenta il router come questo PC", "Make the router show up as this PC")
    SettingsCard(
        title = macTitle,
        icon = Glyphs.adapter,
        description = L(
            "Per gli hotel che accettano un solo dispositivo: accetti le condizioni sul PC e il router si presenta con l'indirizzo Wi-Fi del PC (GL.iNet 4.6 o successivo, oppure OpenWrt).",
            "For hotels that accept a single device: accept the terms on the PC and the router shows up with the PC's Wi-Fi address (GL.iNet 4.6 or later, or OpenWrt)."
        ),
    ) {
        CloneDeviceMacRow(state, actions, macTitle)
    }

    // This is a capability check, not a Pro check. Non-Pro users on a router that supports band
    // tuning still see the card, with the upgrade link in place of the toggle.
    if (state.supportsBandTuning) {
        SettingsCard(
            title = L("Bande ottimizzate", "Tuned bands"),
            icon = Glyphs.speed,
            description = L(
                "Quando il router si aggancia a una rete solo a 2,4 GHz, le sue reti a 2,4 GHz (comprese quelle per ospiti e dispositivi smart) e la MLO, la rete Wi-Fi 7 che unisce le bande, rallentano tutto: RouterSync le spegne e lascia la 5 GHz. Con una rete a 5 GHz le riaccende.",
                "When the router joins a 2.4 GHz-only network, its own 2.4 GHz networks (guest and smart-device ones too) and MLO, the Wi-Fi 7 network that combines bands, slow everything down: RouterSync turns them off and keeps the 5 GHz one. With a 5 GHz network it turns them back on."
            ),
        ) {
            BandTuningRow(state, actions)
        }
    }

    // The startup state comes from launchAtLogin and startupInWindowsSettings, not from the model
    // state.
    StartupCard(
        on = launchAtLogin,
        inWindowsSettings = startupInWindowsSettings,
        onChange = remember(actions) { { actions.setLaunchAtLogin(it) } },
        onOpenSettings = remember(actions) { { actions.openStartupSettings() } },
    )
}

/** The ignored-networks list. */
@Composable
private fun IgnoredNetworksGroup(
    state: RouterSyncModel.State,
    actions: SettingsActions,
    scope: ColumnScope,
) {
    // One card per ignored SSID.
    state.ignoredSSIDs.forEach { ssid ->
        SettingsCard(title = ssid, icon = Glyphs.blocked) {
            FluentButton(
                text = L("Rimuovi", "Remove"),
                onClick = remember(actions, ssid) { { actions.unignore(ssid) } },
            )
        }
    }
}
