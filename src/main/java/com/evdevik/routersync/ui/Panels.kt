package com.evdevik.routersync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.VpnKeyOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.BackupConnection
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.KnownNetwork
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.VPNIssue
import com.evdevik.routersync.core.VPNStatus

// The panel's rows under the network card: the router's VPN, its backup uplink, the known
// networks with their header, and the list of what Pro adds.

/** One panel row: a backplate, a title over a muted line, then the row's own controls. */
@Composable
private fun PanelRow(
    icon: ImageVector,
    title: String,
    line: String?,
    compact: Boolean,
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Backplate(icon, if (compact) 24.dp else 28.dp, Brand.night)
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = if (compact) 14.sp else 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            line?.let {
                Text(it, fontSize = if (compact) 12.sp else 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        trailing()
    }
}

/** The router's VPN: its state, a switch, and the last switching error below. */
@Composable
fun VPNRow(
    vpn: VPNStatus,
    isSwitching: Boolean,
    lastError: RouterSyncError?,
    onSet: (Boolean) -> Unit,
    compact: Boolean = false,
    /** Picks the help text: OpenWrt's VPN lasts until the router restarts. */
    kind: RouterKind = RouterKind.GLINET,
) {
    val state = when (vpn.state) {
        VPNStatus.State.OFF -> L("Spenta", "Off")
        VPNStatus.State.CONNECTING -> L("Si collega\u2026", "Connecting\u2026")
        VPNStatus.State.CONNECTED -> L("Accesa", "On")
    }
    // The address shows only once the tunnel is up.
    val line = listOfNotNull(state, vpn.name, vpn.address?.takeIf { vpn.state == VPNStatus.State.CONNECTED })
    Column {
        PanelRow(Icons.Filled.VpnKey, "VPN", line.joinToString(" \u00b7 "), compact) {
            InfoButton(VPNIssue.help(kind), "VPN")
            // Disabled while a switch is under way, so a second tap can't race the first.
            Switch(
                checked = vpn.isOn,
                onCheckedChange = onSet,
                enabled = !isSwitching,
                modifier = Modifier.semantics { contentDescription = L("VPN del router", "The router's VPN") },
            )
        }
        lastError?.let {
            Text(it.message, color = Brand.red, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
        }
    }
}

/** Why the VPN can't be switched from here, with the step that may help. */
@Composable
fun VPNUnavailableRow(
    issue: VPNIssue,
    onCheckAgain: () -> Unit,
    onOpenRouterPage: () -> Unit,
    compact: Boolean = false,
) {
    PanelRow(Icons.Filled.VpnKeyOff, "VPN", issue.text, compact) {
        InfoButton(issue.info, "VPN")
        when (issue) {
            // A VPN is added in the router's own panel.
            VPNIssue.NotConfigured -> TextButton(onClick = onOpenRouterPage, content = setUpButtonText)
            // Nothing here can make an unsupported VPN controllable.
            VPNIssue.Unsupported -> Unit
            VPNIssue.OutOfReach, is VPNIssue.Unreadable -> TextButton(onClick = onCheckAgain, content = tryAgainButtonText)
        }
    }
}

/** The router's backup uplink (a phone or modem) and how it stands. */
@Composable
fun BackupRow(backup: BackupConnection, compact: Boolean = false) {
    // Online on the backup is orange, like the router's status dot; a backup that won't connect is red.
    val (word, color) = when (backup.state) {
        BackupConnection.State.ACTIVE -> L("In uso", "In use") to Brand.orange
        BackupConnection.State.STANDBY -> L("Pronta", "Standing by") to Brand.green
        BackupConnection.State.CONNECTING -> L("Si collega\u2026", "Connecting\u2026") to Brand.blue
        BackupConnection.State.NOT_CONNECTING -> L("Non si collega", "Not connecting") to Brand.red
    }
    PanelRow(Icons.Filled.PhoneAndroid, L("Connessione di riserva", "Backup connection"), backup.name, compact) {
        StatusDot(color)
        Text(word, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The known networks' title and hint; without Pro and with networks locked, the way to Pro. */
@Composable
fun KnownHeader(isPro: Boolean, lockedCount: Int, hint: String, onPro: () -> Unit, compact: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            Text(
                L("Reti conosciute", "Known networks"),
                style = if (compact) Brand.sign(16.sp, bold = false) else Brand.sectionTitle,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(hint, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (!isPro && lockedCount > 0) TextButton(onClick = onPro, content = proNetworksButtonText)
    }
}

/**
 * The networks the router knows. A click uses one (a locked one leads to Pro instead); its ⋮
 * menu forgets it after asking.
 */
@Composable
fun KnownNetworksCard(
    networks: List<KnownNetwork>,
    isWorking: Boolean,
    listMessage: String?,
    onUse: (String) -> Unit,
    onEdit: () -> Unit,
    onForget: (String) -> Unit,
    compact: Boolean = false,
    /** The app keeps the list itself, so forgetting leaves the router alone. */
    realPasswords: Boolean = false,
) {
    var forgetting by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Brand.signRadius(compact)))
            .background(MaterialTheme.colorScheme.surfaceContainer).padding(vertical = 4.dp),
    ) {
        listMessage?.let {
            Text(it, color = Brand.red, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        }
        for (network in networks) KnownNetworkRow(network, isWorking, compact, onUse, onEdit) { forgetting = network.ssid }
    }
    forgetting?.let { ssid ->
        AlertDialog(
            onDismissRequest = { forgetting = null },
            confirmButton = { TextButton(onClick = { forgetting = null; onForget(ssid) }, content = forgetButtonText) },
            dismissButton = { TextButton(onClick = { forgetting = null }, content = cancelButtonText) },
            title = { Text(KnownNetworkText.forgetTitle(ssid)) },
            text = { Text(KnownNetworkText.forgetBody(realPasswords)) },
        )
    }
}

@Composable
private fun KnownNetworkRow(
    network: KnownNetwork,
    isWorking: Boolean,
    compact: Boolean,
    onUse: (String) -> Unit,
    onEdit: () -> Unit,
    onForget: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    // The network in use has nothing to use; a locked one opens Pro even while a handoff runs.
    val label = if (network.isLocked) KnownNetworkText.unlockLabel(network.ssid) else KnownNetworkText.useLabel(network.ssid)
    Row(
        Modifier.fillMaxWidth()
            .clickable(
                enabled = network.isLocked || (!isWorking && !network.isActive),
                onClickLabel = label,
                role = Role.Button,
            ) { if (network.isLocked) onEdit() else onUse(network.ssid) }
            .padding(start = 12.dp, top = if (compact) 2.dp else 4.dp, bottom = if (compact) 2.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            if (network.isLocked) Icons.Filled.Lock else Icons.Filled.Wifi,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            network.ssid,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (network.isActive) {
            Icon(Icons.Filled.Check, L("In uso", "In use"), Modifier.size(18.dp), tint = Brand.green)
        }
        if (network.isLocked) Tag("Pro")
        Box {
            IconButton(onClick = { menu = true }) {
                Icon(Icons.Filled.MoreVert, tint = MaterialTheme.colorScheme.onSurfaceVariant, contentDescription = L("Altro per «${network.ssid}»", "More for \u201c${network.ssid}\u201d"))
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = { Text(KnownNetworkText.forgetButton) },
                    onClick = { menu = false; onForget() },
                )
            }
        }
    }
}

/** What Pro adds, one line each; [bandTuning] where the router's bands can be tuned. */
@Composable
fun ProFeatures(platform: DevicePlatform, showIntro: Boolean = true, bandTuning: Boolean = true) {
    val device = if (platform == DevicePlatform.ANDROID) L("sul telefono", "on the phone") else L("su questo PC", "on this PC")
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (showIntro) {
            Text("RouterSync Pro", style = Brand.sectionTitle, color = MaterialTheme.colorScheme.onSurface)
            Text(
                L("Un solo acquisto sblocca:", "One purchase unlocks:"),
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        ProFeature(Icons.Filled.Wifi, L("Tutte le reti conosciute", "Every known network"),
            L("Senza Pro se ne usano 3.", "Without Pro, 3 can be used."))
        ProFeature(Icons.Filled.Router, L("Più router", "More routers"),
            L("Passa da un router all'altro dal pannello.", "Switch between routers from the panel."))
        ProFeature(Icons.Filled.Bolt, L("Modalit\u00e0 automatica", "Automatic mode"),
            L("Passa al router le reti nuove da sola, o dopo averti chiesto.", "Hands new networks to the router by itself, or after asking you."))
        ProFeature(Icons.Filled.Timer, L("Avviso di scadenza", "Sign-in expiry alert"),
            L("Ti avvisa $device quando scade l'accesso dell'hotel.", "Tells you $device when the hotel's sign-in runs out."))
        if (bandTuning) {
            ProFeature(Icons.Filled.Tune, L("Bande ottimizzate", "Tuned bands"),
                L("Su una rete solo a 2,4 GHz spegne le reti a 2,4 GHz del router e lascia la 5 GHz.",
                    "On a 2.4 GHz-only network, turns off the router's 2.4 GHz networks and keeps 5 GHz."))
        }
    }
}

@Composable
private fun ProFeature(icon: ImageVector, title: String, line: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Backplate(icon, 28.dp, Brand.night)
        Column {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            Text(line, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

internal val setUpButtonText: @Composable RowScope.() -> Unit = { Text(L("Configura", "Set up")) }

internal val tryAgainButtonText: @Composable RowScope.() -> Unit = { Text(L("Riprova", "Try again")) }

/**
 * Smaller 13sp text than the other button labels, so the longer free-versus-Pro line fits on the
 * button.
 */
internal val proNetworksButtonText: @Composable RowScope.() -> Unit = {
	Text(
		L("3 gratis · tutte con Pro", "3 free · all with Pro"),
 		fontSize = 13.sp,
 		fontWeight = FontWeight.SemiBold,
	)
}

/**
 * Reuses KnownNetworkText.forgetButton so this label always matches the forget modal, and uses the
 * error colour for a destructive action.
 */
internal val forgetButtonText: @Composable RowScope.() -> Unit = {
	Text(KnownNetworkText.forgetButton, color = MaterialTheme.colorScheme.error)
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(L("Annulla", "Cancel")) }

/**
 * Has no RowScope receiver, so it fits an icon slot rather than a button row.
 */
internal val pasteIcon: @Composable () -> Unit =
	{ Icon(Icons.Filled.ContentPaste, contentDescription = L("Incolla", "Paste"), tint = Brand.onSign) }

internal val removeButtonText: @Composable RowScope.() -> Unit =
	{ Text(L("Togli", "Remove"), color = Brand.onSign, fontWeight = FontWeight.SemiBold) }
