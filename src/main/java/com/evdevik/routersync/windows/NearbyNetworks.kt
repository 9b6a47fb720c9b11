/*
 * Renders the nearby-networks dialog in one of three modes, chosen from the caller's state: a form
 * to type in a name and password, a single chosen network with an optional password box, or a body
 * driven by the NearbyLoad value. NearbyContent holds no state of its own. Every field value and
 * action is passed in as a value or callback, so the caller owns the chosen network, the password
 * and the typing flag. The buttons block and the body each pick their mode with their own when.
 * The rows and text boxes keep only local focus and interaction state.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.ScannedNetwork
import com.evdevik.routersync.ui.NearbyLoad
import com.evdevik.routersync.ui.NearbyText
import com.evdevik.routersync.ui.wifiBars

/**
 * The nearby-networks dialog: the found networks in a scrolling, stroked list, and a password
 * field once an encrypted network is chosen.
 *
 * Each network is a [NetworkRow] that highlights on hover/press and gains a focus ring; the chosen
 * network's password field grabs focus, and Enter sends. [load] drives the body: a progress ring
 * while loading/joining, an error line for a problem, else the list.
 */
@Composable
fun NearbyContent(
    routerName: String,
    load: NearbyLoad,
    chosen: ScannedNetwork?,
    password: String,
    onPassword: (String) -> Unit,
    onChoose: (ScannedNetwork) -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
    onReload: () -> Unit,
    onClose: () -> Unit,
    typing: Boolean = false,
    typedName: String = "",
    onTypedName: (String) -> Unit = {},
    onTypeIn: () -> Unit = {},
    onSettings: () -> Unit = {},
) {
    val fx = LocalFluent.current
    FluentDialogLayout(
        title = NearbyText.title,
        buttons = {
            when {
                // Typing wins over a chosen network, and a chosen network wins over any load
                // state, so a pending load doesn't replace the form's buttons; the body uses the
                // same order for these two.
                typing -> {
                    // Send needs a name with at least one non-space character: "" and "   " both
                    // leave it disabled. The password isn't checked in this mode.
                    FluentButton(NearbyText.send, onSend, primary = true, enabled = typedName.isNotBlank())
                    FluentButton(NearbyText.another, onBack)
                }
                chosen != null -> {
                    // An open network can send with an empty password, but an encrypted one needs
                    // at least one character. For example, encrypted with "" gives ok = false,
                    // while a single space gives true, because isNotEmpty counts spaces and
                    // isNotBlank would not.
                    val ok = !chosen.encrypted || password.isNotEmpty()
                    FluentButton(NearbyText.send, onSend, primary = true, enabled = ok)
                    FluentButton(NearbyText.another, onBack)
                }
                load is NearbyLoad.Problem -> {
                    // An error body: Retry + Close, plus Settings when the problem opens it.
                    FluentButton(NearbyText.retry, onReload, primary = true, icon = Glyphs.refresh)
                    // Settings is offered only when the Problem says it opens settings; otherwise
                    // the error shows just Retry and Close.
                    if (load.opensSettings) FluentButton(NearbyText.settings, onSettings, icon = Glyphs.settings)
                    FluentButton(NearbyText.close, onClose)
                }
                else -> {
                    // Rescan is disabled while load is busy, so this button can't start a second
                    // load until the current one ends.
                    FluentButton(NearbyText.rescan, onReload, enabled = !load.isBusy, icon = Glyphs.refresh)
                    FluentButton(NearbyText.close, onClose)
                }
            }
        },
        fill = true,
    ) {
        when {
            typing ->
                TypedIn(typedName, onTypedName, password, onPassword, onSend)
            chosen != null ->
                Chosen(chosen, password, onPassword, onSend)
            // The body tests isBusy before the Problem and Found cases, while the buttons test
            // Problem first and fall back to Rescan. A load state that is neither busy, Problem
            // nor Found leaves the body empty.
            load.isBusy -> {
                // Loading the list, or joining the chosen network — a progress ring.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FluentProgressRing(20.dp)
                    // Only the Joining state gets the joining label; any other busy state shows
                    // the loading label.
                    Text(
                        if (load == NearbyLoad.Joining) NearbyText.joining else NearbyText.loading,
                        color = fx.textSecondary,
                        style = FluentType.body,
                    )
                }
            }
            load is NearbyLoad.Problem -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The row is top-aligned so a long message wraps under its own start, and the
                    // 2.dp top padding offsets the icon against the text's first line.
                    FluentIcon(Glyphs.error, tint = fx.critical, modifier = Modifier.padding(top = 2.dp))
                    Text(load.message, color = fx.text, style = FluentType.body)
                }
                // When the router was reached, offer the type-in row under the error.
                if (load.reachedRouter) {
                    // The type-in row gets the same clipped, stroked card as the network list, so
                    // it can be reached even when the list couldn't be loaded.
                    Column(
                        Modifier.fillMaxWidth().clip(Corner)
                            .border(1.dp, fx.cardStroke, Corner)
                            .padding(vertical = 4.dp),
                    ) { TypeInRow(onTypeIn) }
                }
            }
            load is NearbyLoad.Found -> {
                Text(NearbyText.header(routerName), color = fx.text, style = FluentType.bodyStrong)
                // weight(1f, fill = false) lets the card take only the height its rows need, but
                // no more than the space left, and verticalScroll scrolls what overflows. The clip
                // comes before the border and the scroll, so the stroke and the scrolled rows keep
                // the rounded Corner shape.
                Column(
                    Modifier.weight(1f, fill = false).fillMaxWidth()
                        .clip(Corner).border(1.dp, fx.cardStroke, Corner)
                        .verticalScroll(rememberScrollState()).padding(vertical = 4.dp),
                ) {
                    // An empty scan shows a placeholder line, but the type-in row below still
                    // appears, so a network can always be entered by hand.
                    if (load.networks.isEmpty())
                        Text(
                            NearbyText.empty, color = fx.textSecondary,
                            style = FluentType.body, modifier = Modifier.padding(12.dp),
                        )
                    // Each row's lambda captures its own n, so a click hands that exact
                    // ScannedNetwork to onChoose.
                    load.networks.forEach { n -> NetworkRow(n) { onChoose(n) } }
                    TypeInRow(onTypeIn)
                }
                // The footer text is picked for the Windows platform via DevicePlatform.WINDOWS.
                Text(NearbyText.footer(DevicePlatform.WINDOWS),
                    color = fx.textSecondary, style = FluentType.caption)
            }
        }
    }
}

/**
 * Shows the chosen network as a header with its signal bars, SSID and lock. For an encrypted
 * network it adds a password box that takes focus and sends on Enter. An open network gets no
 * password box, only the footer, whose text depends on network.encrypted.
 */
@Composable
private fun ColumnScope.Chosen(
    network: ScannedNetwork, password: String, onPassword: (String) -> Unit, onSend: () -> Unit,
) {
    val fx = LocalFluent.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(NearbyText.network, color = fx.textSecondary, style = FluentType.caption)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(wifiBars(network.signal), null, Modifier.size(18.dp), tint = fx.text)
            // The SSID may wrap to two lines here before it ellipsizes, unlike the one-line list
            // rows.
            Text(network.ssid, color = fx.text, style = FluentType.bodyStrong, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            if (network.encrypted) FluentIcon(Glyphs.lock, size = 14.dp, tint = fx.textSecondary)
        }
    }
    if (network.encrypted) {
        // The chosen Wi-Fi's password gets focus so the user can type and hit Enter to send.
        val pwFocus = remember { FocusRequester() }
        // The preview handler sees Enter before the text box does and returns true to consume it.
        // Only KeyDown triggers, so one press sends once; key-up and other keys return false and
        // fall through.
        FluentTextBox(
            password, onPassword,
            Modifier.fillMaxWidth().focusRequester(pwFocus).onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
                    onSend()
                    true
                } else false
            },
            placeholder = NearbyText.passwordLabel,
            isPassword = true,
            accessibilityName = NearbyText.passwordLabel,
        )
        // Keyed on network, so focus is requested again whenever a different network is chosen.
        // runCatching swallows any exception from requestFocus, such as when the requester isn't
        // attached yet.
        LaunchedEffect(network) { runCatching { pwFocus.requestFocus() } }
    }
    Text(
        NearbyText.chosenFooter(network.encrypted),
        color = fx.textSecondary, style = FluentType.caption,
    )
}

/**
 * The type-in form: a network name and a password. The name field gets focus; Enter (in either
 * field) sends.
 */
@Composable
private fun TypedIn(
    name: String, onName: (String) -> Unit,
    password: String, onPassword: (String) -> Unit,
    onSend: () -> Unit,
) {
    val fx = LocalFluent.current
    val nameFocus = remember { FocusRequester() }
    // One modifier is shared by both fields, so Enter in either the name or the password field
    // calls onSend. The event is consumed, so the text box never receives it.
    val enter = Modifier.onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
            onSend()
            true
        } else false
    }
    FluentTextBox(
        name, onName, Modifier.fillMaxWidth().focusRequester(nameFocus).then(enter),
        placeholder = NearbyText.networkName,
        accessibilityName = NearbyText.networkName,
    )
    FluentTextBox(
        password, onPassword, Modifier.fillMaxWidth().then(enter),
        placeholder = NearbyText.passwordLabel,
        isPassword = true,
        accessibilityName = NearbyText.passwordLabel,
    )
    // The footer is always the secured variant here, matching the password field this form always
    // shows.
    Text(NearbyText.chosenFooter(secured = true), color = fx.textSecondary, style = FluentType.caption)
    // Keyed on Unit, so the name field is focused once when the form enters composition, not on
    // each recomposition. Failures from requestFocus are swallowed.
    LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
}

/** The escape-hatch row that opens the type-in form, with a rename glyph. */
@Composable
private fun TypeInRow(onClick: () -> Unit) {
    val fx = LocalFluent.current
    // One interaction source feeds hoverable, clickable and the three collected states, so hover,
    // press and keyboard focus all come from the same events.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    val focused by src.collectIsFocusedAsState()
    // Pressed takes precedence over hovered, so a press on a hovered row shows subtlePressed; a
    // row with neither is transparent.
    val fill = when {
        pressed -> fx.subtlePressed
        hovered -> fx.subtleHover
        else -> Color.Transparent
    }
    // The outer 4.dp padding insets the highlight from the card edge before clip and background
    // paint it. hoverable reports into src so collectIsHoveredAsState sees hover. indication =
    // null drops the default press effect, so the fill and the focus ring are the only feedback;
    // the ring is a 2.dp text-coloured border added only while focused.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp).heightIn(min = 48.dp)
            .clip(Corner).background(fill)
            .then(if (focused) Modifier.border(2.dp, fx.text, Corner) else Modifier)
            .hoverable(src)
            .clickable(interactionSource = src, indication = null, onClick = onClick, role = Role.Button)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FluentIcon(Glyphs.rename, size = 18.dp, tint = fx.text)
        // weight(1f) gives the two text lines the width left after the glyph.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(NearbyText.typeIn, color = fx.text, style = FluentType.body)
            Text(NearbyText.typeInLine, color = fx.textSecondary, style = FluentType.caption)
        }
    }
}

/**
 * One network row — a hover/press highlight + focus ring and click target, with a Wi-Fi glyph,
 * the SSID, and a lock for encrypted networks.
 */
@Composable
private fun NetworkRow(network: ScannedNetwork, onClick: () -> Unit) {
    val fx = LocalFluent.current
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    val focused by src.collectIsFocusedAsState()
    // Same precedence as the type-in row: pressed over hovered, else transparent.
    val fill = when {
        pressed -> fx.subtlePressed
        hovered -> fx.subtleHover
        else -> Color.Transparent
    }
    // Same modifier chain as the type-in row, but with a 40.dp minimum height and a semantics
    // block that gives the row a spoken description made of the SSID and its security status.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp).heightIn(min = 40.dp)
            .clip(Corner).background(fill)
            .then(if (focused) Modifier.border(2.dp, fx.text, Corner) else Modifier)
            .hoverable(src)
            .clickable(interactionSource = src, indication = null, onClick = onClick, role = Role.Button)
            .semantics {
                // For example, an encrypted SSID "Home" becomes "Home, " followed by
                // NearbyText.secured. An open one gets the text from the L call instead.
                contentDescription = network.ssid + if (network.encrypted)
                    ", ${NearbyText.secured}" else ", ${L("rete aperta", "open network")}"
            }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar glyph has no content description of its own, and signal strength is not part of
        // the row's description.
        Icon(wifiBars(network.signal), null, Modifier.size(18.dp), tint = fx.text)
        // weight(1f) with one line and an ellipsis keeps a long SSID from pushing the lock off the
        // end of the row.
        Text(network.ssid, color = fx.text, style = FluentType.body,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        if (network.encrypted) FluentIcon(Glyphs.lock, size = 14.dp, tint = fx.textSecondary)
    }
}
