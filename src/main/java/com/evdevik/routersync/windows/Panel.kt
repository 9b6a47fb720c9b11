/*
 * Builds the Windows panel: a fixed-width column with the header (router name, router switcher and
 * overflow menu) pinned on top, and below it either the welcome screen or the working dashboard,
 * followed by an optional update notice. The model's State decides what appears, and the buttons
 * and menu items forward to PanelActions callbacks, so these composables keep only the menu-open
 * flags and the scroll state. TopThenRest is a custom layout that gives the body whatever height
 * the header leaves and overlays the scrollbar on that body alone. PanelFrame and PanelTheme wrap
 * a panel window with its background, optional hairline, and a Material scheme built from the
 * Fluent tokens and the Windows text scale.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.core.VPNIssue
import com.evdevik.routersync.ui.Backplate
import com.evdevik.routersync.ui.BackupRow
import com.evdevik.routersync.ui.Brand
import com.evdevik.routersync.ui.DemoBar
import com.evdevik.routersync.ui.KnownHeader
import com.evdevik.routersync.ui.KnownNetworksCard
import com.evdevik.routersync.ui.NetworkCard
import com.evdevik.routersync.ui.RouterSyncTheme
import com.evdevik.routersync.ui.Tag
import com.evdevik.routersync.ui.VPNRow
import com.evdevik.routersync.ui.VPNUnavailableRow
import com.evdevik.routersync.ui.WelcomeSign
import com.evdevik.routersync.ui.WelcomeText

/** What the panel's buttons and menus ask of the program; RouterSyncDesktop carries them out. */
interface PanelActions {
    fun handOff()
    fun recover(recovery: RouterSyncError.Recovery)
    fun pickNetwork()
    fun dismiss()
    fun cancelHandoff()
    fun openLoginPage()
    fun reconnectHotel()
    /**
     * Called from KnownNetworksCard with the chosen network's SSID; forget below takes the same
     * SSID.
     */
    fun useKnown(ssid: String)
    fun forget(ssid: String)
    fun setVPN(on: Boolean)
    /**
     * Called from the router switcher only for a router that is not the current one, and only when
     * the state allows switching.
     */
    fun switchRouter(id: String)
    fun addRouter()
    fun setUp()
    fun setUpAgain()
    fun showSettings()
    fun showPro()
    /** Opens the router's own admin page. */
    fun openPanel()
    fun refresh()
    /** Retries the router sign-in that the router refused (NetworkCard's offer). */
    fun retrySignIn()
    fun openUpdate(update: AvailableUpdate)
    fun quit()
    fun startDemo()
    fun leaveDemo()
}

/**
 * Entry point of the panel. With maxHeight left unspecified, the panel grows with its content and
 * never scrolls. inDemo adds the demo bar and skips the welcome screen. listMessage goes to the
 * known-networks list and passwordsOnDrive goes to NetworkCard.
 */
@Composable
fun Panel(
    state: RouterSyncModel.State,
    actions: PanelActions,
    listMessage: String?,
    inDemo: Boolean = false,
    maxHeight: Dp = Dp.Unspecified,
    update: AvailableUpdate? = null,
    passwordsOnDrive: Boolean = false,
) {
    // One scroll state is shared by the body's verticalScroll and the scrollbar adapter in aside,
    // so the bar follows the content it scrolls.
    val scroll = rememberScrollState()
    // Only a height-capped panel scrolls and shows a scrollbar.
    val bounded = maxHeight.isSpecified
    // The header goes in top, so it stays in place while only the rest slot scrolls.
    TopThenRest(
        modifier = Modifier
            .width(PanelWidth)
            .then(if (bounded) Modifier.heightIn(max = maxHeight) else Modifier)
            .background(MaterialTheme.colorScheme.background)
            .testTag("panel"),
        top = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (inDemo) DemoBar(actions::leaveDemo, compact = true)
                // No bottom padding here, because the rest column's own 12 dp padding supplies the
                // gap under the header.
                Box(contentAlignment = Alignment.TopStart, modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 0.dp)) { Header(state, actions) }
            }
        },
        rest = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (bounded) Modifier.verticalScroll(scroll) else Modifier)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A demo taken from the signed-out card shows the dashboard, not
                // another card to click through to it.
                if (state.needsSetup && !inDemo) {
                    // Shown only while setup is needed and no demo is running.
                    Welcome(actions)
                } else {
                    // Also reached during a demo while setup is still needed; Content then shows
                    // NetworkCard alone, because its other rows need setup to be done.
                    Content(state, actions, listMessage, passwordsOnDrive)
                }
                // Below the working content.
                if (update != null) UpdateRow(update, onDownload = { actions.openUpdate(update) })
            }
        },
        aside = {
            // The scrollbar is only shown when the panel height is bounded.
            if (bounded) VerticalScrollbar(rememberScrollbarAdapter(scroll))
        }
    )
}

/**
 * Lays out [top] above [rest], which gets the remaining height, with [aside]
 * overlaid on the right edge of [rest].
 */
@Composable
private fun TopThenRest(
    modifier: Modifier,
    top: @Composable () -> Unit,
    rest: @Composable () -> Unit,
    aside: @Composable () -> Unit,
) {
    // remember has no keys because the policy captures nothing that changes, so one instance
    // serves every recomposition.
    val policy = remember {
        // The three lists arrive in the order of the contents passed to Layout: top, rest, aside.
        MultiContentMeasurePolicy { (topMeasurables, restMeasurables, asideMeasurables), constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            val topPlaceables = topMeasurables.map { it.measure(loose) }
            // The header's height is its tallest child, or 0 when the top slot emits nothing.
            val topHeight = topPlaceables.maxOfOrNull { it.height } ?: 0
            // The body gets what the header leaves: with a 600 px cap and an 80 px header, the
            // body may take up to 520 px. A header taller than the cap leaves 0, never a negative
            // height.
            val restMaxHeight = if (constraints.hasBoundedHeight) {
                (constraints.maxHeight - topHeight).coerceAtLeast(0)
            } else {
                // With no height bound, the body is measured at its natural height.
                Constraints.Infinity
            }
            // The body is placed under the header; when the cap is reached, its verticalScroll
            // makes up the difference.
            val restPlaceables = restMeasurables.map { it.measure(loose.copy(maxHeight = restMaxHeight)) }
            val restHeight = restPlaceables.maxOfOrNull { it.height } ?: 0
            val asidePlaceables = asideMeasurables.map {
                // The aside is forced to exactly the body's height, so the scrollbar spans the
                // scrolling area and not the header.
                it.measure(loose.copy(minHeight = restHeight, maxHeight = restHeight))
            }
            // Only top and rest set the width; the aside sits over the body and does not widen the
            // layout.
            val contentWidth = (topPlaceables + restPlaceables).maxOfOrNull { it.width } ?: 0
            val layoutWidth = contentWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
            // For example, 80 + 520 = 600 px, then clamped into the incoming min and max heights.
            val layoutHeight = (topHeight + restHeight).coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(layoutWidth, layoutHeight) {
                topPlaceables.forEach { it.placeRelative(0, 0) }
                restPlaceables.forEach { it.placeRelative(0, topHeight) }
                // The aside is right-aligned at the body's top, and because it is placed last it
                // is drawn over the body.
                asidePlaceables.forEach { it.placeRelative(layoutWidth - it.width, topHeight) }
            }
        }
    }
    // The order of this list must match the destructuring in the policy above.
    Layout(
        contents = listOf(top, rest, aside),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/**
 * Header row: the router's name, a button that opens the router switcher, and a "more" menu.
 */
@Composable
private fun Header(state: RouterSyncModel.State, actions: PanelActions) {
    // more and routers are the open flags of the two popups; every menu item sets its own flag
    // back to false before running its action.
    val more = remember { mutableStateOf(false) }
    val routers = remember { mutableStateOf(false) }
    // 34 dp is converted to pixels because IntOffset takes pixels; the offset drops each popup
    // below its button.
    val menuGap = with(LocalDensity.current) { 34.dp.roundToPx() }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Backplate(Icons.Filled.Router, size = 26.dp, fill = Brand.night)
        // Before setup there is no router name to show, so the app's name is used instead.
        Text(
            if (state.needsSetup) "RouterSync" else state.settings.displayName,
            Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Router switcher. Fluent menus anchored under their own buttons (TopEnd right-aligns them).
        Box {
            ChromeButton(Glyphs.router, L("Router", "Router"), true) { routers.value = true }
            FluentMenuPopup(routers.value, { routers.value = false }, IntOffset(0, menuGap), Alignment.TopEnd) {
                // One menu item per known router, in the order the state lists them.
                state.routers.forEach { router ->
                    val current = router.id == state.settings.id
                    // A router that cannot be switched to is marked with "· Pro", for example
                    // "Home · Pro".
                    val title = if (current || state.canSwitchRouters) router.displayName else "${router.displayName} · Pro"
                    // The current router gets a check, others a router glyph or a lock. While work
                    // is in progress, only the current router's item stays enabled.
                    FluentMenuItem(
                        title,
                        {
                            routers.value = false
                            // Picking the current router only closes the menu; any other router
                            // switches, or opens the Pro offer when switching isn't allowed.
                            if (!current) if (state.canSwitchRouters) actions.switchRouter(router.id) else actions.showPro()
                        },
                        Glyphs.check.takeIf { current } ?: if (state.canSwitchRouters) Glyphs.router else Glyphs.lock,
                        enabled = current || !state.isWorking,
                    )
                }
                FluentMenuSeparator()
                // The label, icon and action all depend on canAddRouter; without it the item leads
                // to the Pro offer. The item is disabled while working.
                FluentMenuItem(
                    if (state.canAddRouter) L("Aggiungi un router…", "Add a router…") else L("Aggiungi un router · Pro", "Add a router · Pro"),
                    { routers.value = false; if (state.canAddRouter) actions.addRouter() else actions.showPro() },
                    Glyphs.add.takeIf { state.canAddRouter } ?: Glyphs.lock,
                    enabled = !state.isWorking,
                )
                // Router settings stays enabled even while work is in progress.
                FluentMenuItem(L("Impostazioni del router…", "Router settings…"), {
                    routers.value = false; actions.showSettings()
                }, Glyphs.settings)
            }
        }
        // ⋯ overflow next to the router switcher.
        Box {
            ChromeButton(Glyphs.settings, L("Altri comandi", "More commands"), true) { more.value = true }
            FluentMenuPopup(more.value, { more.value = false }, IntOffset(0, menuGap), Alignment.TopEnd) {
                FluentMenuItem(L("Aggiorna", "Refresh"), { more.value = false; actions.refresh() }, Glyphs.refresh)
                // The router-side entries are hidden until setup is done; network picking is also
                // disabled while working.
                if (!state.needsSetup) FluentMenuItem(L("Reti vicine al router…", "Networks near the router…"), { more.value = false; actions.pickNetwork() }, Glyphs.wifi, enabled = !state.isWorking)
                if (!state.needsSetup) FluentMenuItem(L("Apri il pannello del router", "Open the router's panel"), { more.value = false; actions.openPanel() }, Glyphs.openInNew)
                FluentMenuItem(L("Impostazioni…", "Settings…"), { more.value = false; actions.showSettings() }, Glyphs.settings)
                FluentMenuItem(L("Configurazione guidata…", "Guided setup…"), { more.value = false; actions.setUpAgain() }, Glyphs.router)
                FluentMenuItem("RouterSync Pro…", { more.value = false; actions.showPro() }, Glyphs.star)
                FluentMenuSeparator()
                // Quit comes after a separator, apart from the other commands.
                FluentMenuItem(L("Esci da RouterSync", "Quit RouterSync"), { more.value = false; actions.quit() }, Glyphs.power)
            }
        }
    }
}

// Draws the welcome screen, with its sign, title, body text, numbered
// platform steps and the two action buttons.
@Composable
private fun Welcome(actions: PanelActions) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The welcome text and steps are always taken for the Windows platform.
    val platform = DevicePlatform.WINDOWS
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        WelcomeSign()
        Text(WelcomeText.title, style = Brand.sign(24.sp).copy(color = MaterialTheme.colorScheme.onSurface))
        Text(WelcomeText.body(platform), color = muted, fontSize = 14.sp)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Steps are numbered from 1 by their index in the list.
            WelcomeText.points(platform).forEachIndexed { i, point ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Text("${i + 1}", color = muted, fontSize = 14.sp)
                    Text(point, fontSize = 14.sp)
                }
            }
        }
        Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Setup is the primary button; the demo button under it calls startDemo.
            FluentButton(WelcomeText.setUp, onClick = actions::setUp, primary = true, modifier = Modifier.fillMaxWidth())
            FluentButton(WelcomeText.tryDemo, onClick = actions::startDemo, modifier = Modifier.fillMaxWidth())
        }
        Text(WelcomeText.routers, color = muted, fontSize = 12.sp)
    }
}

@Composable
private fun Content(state: RouterSyncModel.State, actions: PanelActions, listMessage: String?, passwordsOnDrive: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The network card always appears, and every handler it offers is forwarded to the
        // matching action; it is set for this PC on Windows, in compact form.
        NetworkCard(
            state = state,
            device = L(italian = "questo PC", english = "this PC"),
            onHandOff = actions::handOff,
            onRecovery = actions::recover,
            onSetup = actions::setUp,
            onDismiss = actions::dismiss,
            onCancel = actions::cancelHandoff,
            onLoginPage = actions::openLoginPage,
            onReconnectHotel = actions::reconnectHotel,
            platform = DevicePlatform.WINDOWS,
            compact = true,
            onPickNetwork = actions::pickNetwork,
            passwordsOnDrive = passwordsOnDrive,
            onRetrySignIn = actions::retrySignIn,
        )

        // The rows below need a configured router. When the VPN status is null, VPNUnavailableRow
        // shows the reported issue, or OutOfReach when none is given.
        if (!state.needsSetup) {
            // The VPN switch when a status is known; otherwise the reason it isn't.
            state.vpn?.let { vpn ->
                VPNRow(
                    vpn = vpn,
                    isSwitching = state.isSwitchingVPN,
                    lastError = state.vpnError,
                    onSet = actions::setVPN,
                    compact = true,
                    kind = state.settings.kind,
                )
            } ?: VPNUnavailableRow(
                issue = state.vpnIssue ?: VPNIssue.OutOfReach,
                onCheckAgain = actions::refresh,
                onOpenRouterPage = actions::openPanel,
                compact = true,
            )

            // The backup row appears only when the state has backup information.
            state.backup?.let { backup ->
                BackupRow(backup, compact = true)
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // KnownHeader gets the Pro flag, the count of locked networks and the hint on how
                // to forget a network; its Pro link opens the Pro offer.
                KnownHeader(state.isPro, state.lockedNetworkCount, L(
                    italian = "Per dimenticarne una, usa ⋮ accanto al nome.",
                    english = "To forget one, use ⋮ next to its name.",
                ), actions::showPro, compact = true)
                // Editing a network leads to the Pro offer, and realPasswords follows whether the
                // app keeps the saved networks.
                KnownNetworksCard(
                    networks = state.knownNetworks,
                    isWorking = state.isWorking,
                    listMessage = listMessage,
                    onUse = actions::useKnown,
                    onEdit = actions::showPro,
                    onForget = actions::forget,
                    compact = true,
                    realPasswords = state.appKeepsSavedNetworks,
                )
            }

            HorizontalDivider()
            // The automatic-mode row ends the dashboard, under a divider.
            AutomaticRow(state, actions)
        }
    }
}

@Composable
private fun AutomaticRow(state: RouterSyncModel.State, actions: PanelActions) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp)).clickable(role = Role.Button) {
            if (state.isPro) actions.showSettings() else actions.showPro()
        }.padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Backplate(Icons.Filled.Bolt, 24.dp, Brand.night)
        Text(AUTOMATIC_MODE, Modifier.weight(1f), fontSize = 14.sp)
        // Pro users see the current mode's label, in muted color when it is OFF and in the primary
        // color otherwise; others see a Pro tag.
        if (state.isPro) {
            val label = state.autoMode.label
            Text(label, fontSize = 13.sp, color = if (state.autoMode == AutoMode.OFF) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary)
        } else Tag("Pro")
    }
}

/**
 * A getter, so L is called again on every read and is not fixed once at initialization.
 */
val AUTOMATIC_MODE: String get() = L("Modalit\u00e0 automatica", "Automatic mode")

@Composable
private fun UpdateRow(update: AvailableUpdate, onDownload: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The message includes the version string taken from the update.
        Text(
            text = L(
                "È disponibile RouterSync ${update.version}.",
                "RouterSync ${update.version} is available.",
            ),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        // The link runs onDownload, which Panel connects to actions.openUpdate for this update.
        FluentHyperlink(text = L("Scarica", "Download"), onClick = onDownload)
    }
}

/**
 * The panel's fixed width; PanelFrame's hairline adds 1 dp on each side around it.
 */
private val PanelWidth = 360.dp

// ---------------- Panel window chrome ----------------

/** Background of a Panel window, with an optional hairline border. */
@Composable
fun PanelFrame(hairline: Boolean = true, content: @Composable () -> Unit) {
    // The Fluent tokens give the frame's background and the hairline's stroke color.
    val f = LocalFluent.current
    // The frame follows its content, so the window's height does too; the hairline takes 1 dp on
    // every side, outside the content, which a 360 dp panel in a 362 dp window leaves room for.
    Box(Modifier.background(f.background)
        .then(if (hairline) Modifier.border(1.dp, f.flyoutStroke, RoundedCornerShape(0.dp)).padding(1.dp) else Modifier)) {
        content()
    }
}

/** Theme of the Panel windows: the brand theme, the Fluent tokens, a Material scheme built from them, and the Windows text scale. */
@Composable
fun PanelTheme(dark: Boolean = isSystemInDarkTheme(), textScale: Float = remember { WindowsAccessibility.textScale() }, content: @Composable () -> Unit) {
    // The nesting order matters. ProvideFluent must sit inside the others so LocalFluent can be
    // read below it, and MaterialTheme is innermost so its scheme overrides the one set by
    // RouterSyncTheme.
    WindowsTextSize(textScale) {
        RouterSyncTheme(dark) {
            ProvideFluent(dark) {
                val f = LocalFluent.current
                // MaterialTheme over our own tokens; high contrast uses the scheme
                // derived from the Fluent colors as a whole.
                val scheme = if (f.highContrast) materialScheme(f) else MaterialTheme.colorScheme.copy(
                    background = f.background, surface = f.background, surfaceContainer = f.card,
                    surfaceContainerHigh = f.flyout, surfaceContainerLow = f.card,
                    outlineVariant = if (f.dark) Color(0xFF3B3B3B) else Color(0xFFD9D9D9),
                )
                // Typography also comes from the Fluent side, so text uses fluentTypography under
                // the Windows text scale set above.
                MaterialTheme(scheme, typography = fluentTypography(),
                    content = content)
            }
        }
    }
}
