package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.rememberDialogState
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.RouterStatusText
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** The tray menu's entries, in the native and the Compose menus alike. */
enum class TrayItem { OPEN, HAND_OFF, SETTINGS, QUIT }

/** Transparent margin the window reserves around the menu, where the shadow falls. */
private val shadowMargin = 16.dp

/**
 * The tray flyout: an undecorated, transparent, always-on-top window that sizes itself to the
 * menu and is anchored to [anchor] (or to the bottom-right of the screen when there is none).
 */
@Composable
fun TrayMenu(
    anchor: Point?,
    icon: Painter,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // An unspecified size lets the window take the menu's measured size, so it is resized after it
    // appears.
    val dialogState = rememberDialogState(size = DpSize(Dp.Unspecified, Dp.Unspecified))
    DialogWindow(
        onCloseRequest = onDismiss,
        state = dialogState,
        title = "RouterSync",
        icon = icon,
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true,
        onPreviewKeyEvent = { event -> // Escape closes the menu.
            if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                onDismiss()
                // Returning true consumes the key, so it goes no further.
                true
            } else {
                false
            }
        },
    ) {
        // Re-place the window whenever it is resized or shown, so it stays anchored while the
        // menu measures itself.
        DisposableEffect(Unit) {
            val listener = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) = placeWindow(anchor, this@DialogWindow)
                override fun componentShown(e: ComponentEvent) = placeWindow(anchor, this@DialogWindow)
            }
            window.addComponentListener(listener)
            // Place once now, since the listener only covers later resizes and shows.
            placeWindow(anchor, this@DialogWindow)
            // Drop the listener with the window so it stops moving it.
            onDispose { window.removeComponentListener(listener) }
        }

        FlyoutDismissal(window, onDismiss = onDismiss)

        // The menu floats free of the frame; the margin is where the shade falls.
        FluentTheme {
            Box(Modifier.padding(shadowMargin)) {
                FluentFlyout(Modifier.widthIn(min = 220.dp).menuKeys(), content)
            }
        }
    }
}

/** Label of the hand-off item, or null when there is no candidate network to hand off. */
private fun trayHandOffLabel(state: RouterSyncModel.State): String? {
    val candidate = state.candidateSSID ?: return null
    // No hand-off while setup is needed or when the router is already on the network.
    return if (state.needsSetup || state.routerAlreadyOnNetwork()) null
        else L("Passa \u00ab$candidate\u00bb al router", "Hand “$candidate” to the router")
}

/** Open · Hand off · Settings · Quit, with a separator before Quit. */
@Composable
fun ColumnScope.TrayMenuItems(
    state: RouterSyncModel.State,
    onOpen: () -> Unit,
    onHandOff: () -> Unit,
    onSettings: () -> Unit,
    onQuit: () -> Unit,
) {
    nativeTrayItems(state).forEach { (item, label, enabled) ->
        if (item == TrayItem.QUIT) FluentMenuSeparator()
        when (item) {
            TrayItem.OPEN -> FluentMenuItem(label, onOpen, Glyphs.router, enabled = enabled)
            TrayItem.HAND_OFF -> FluentMenuItem(label, onHandOff, Glyphs.handOff, enabled = enabled)
            TrayItem.SETTINGS -> FluentMenuItem(label, onSettings, Glyphs.settings, enabled = enabled)
            TrayItem.QUIT -> FluentMenuItem(label, onQuit, Glyphs.power, enabled = enabled)
        }
    }
}

/**
 * Name and state for the tray tooltip. The text is kept to at most 127 characters; longer text
 * is cut and ends with an ellipsis.
 */
fun trayTooltip(state: RouterSyncModel.State): String {
    val subject = if (state.needsSetup) L("RouterSync \u00b7 da configurare", "RouterSync \u00b7 not set up")
        else "${state.settings.displayName} \u00b7 ${RouterStatusText.short(state).replaceFirstChar { it.lowercase() }}"
    // Example: a 130-character subject keeps 126 characters plus the ellipsis, 127 in all.
    return if (subject.length <= 127) subject else subject.take(126) + "\u2026"
}

/** The tray menu's items: kind, label and whether each is enabled. */
fun nativeTrayItems(state: RouterSyncModel.State): List<Triple<TrayItem, String, Boolean>> = buildList {
    add(Triple(TrayItem.OPEN, L("Apri RouterSync", "Open RouterSync"), true))
    // Left out when there is no label, and shown disabled while the model is working.
    trayHandOffLabel(state)?.let { add(Triple(TrayItem.HAND_OFF, it, !state.isWorking)) }
    add(Triple(TrayItem.SETTINGS, L("Impostazioni", "Settings"), true))
    add(Triple(TrayItem.QUIT, L("Esci da RouterSync", "Quit RouterSync"), true))
}

/**
 * Puts the menu's bottom-left corner at the anchor (the bottom-right of the usable screen area
 * when there is none), keeping the window within that area apart from its shadow margin.
 */
private fun placeWindow(anchor: Point?, dialog: DialogWindowScope) {
    val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    // The dp value is used as a pixel count; no density scale is applied.
    val inset = shadowMargin.value.toInt()
    // Without an anchor, aim 8 px in from the usable area's bottom-right corner.
    val at = anchor ?: Point(screen.x + screen.width - 8, screen.y + screen.height - 8)
    // Example: a 1920×1040 area at 0,0, a 252 px wide window and no anchor give at.x 1912 and x
    // 1896, which is clamped to 1920 − 252 + 16 = 1684. The bounds let only the transparent margin
    // hang past the area's edges.
    val x = (at.x - inset).coerceIn(screen.x - inset, screen.x + screen.width - dialog.window.width + inset)
    // Bottom edge of the menu sits on the anchor: the window's bottom is inset below it, since the
    // margin is transparent.
    val y = (at.y - dialog.window.height + inset).coerceIn(screen.y - inset, screen.y + screen.height - dialog.window.height + inset)
    dialog.window.setLocation(x, y)
}
