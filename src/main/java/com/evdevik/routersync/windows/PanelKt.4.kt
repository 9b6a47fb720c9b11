package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.RouterSyncTheme

@Composable
private fun Header(state: RouterSyncModel.State, actions: PanelActions) {
    val more = remember { mutableStateOf(false) }
    val routers = remember { mutableStateOf(false) }
    Box {
        ChromeButton(Glyphs.router, L("Router", "Router"), true) { routers.value = true }
        FluentMenuPopup(routers.value, { routers.value = false }) {
            state.routers.forEach { router ->
                val current = router.id == state.settings.id
                // Routers other than the current one get a " · Pro" suffix when switching is not
                // allowed, so the lock is visible before tapping.
                val title = if (current || state.canSwitchRouters) router.displayName else "${router.displayName} · Pro"
                FluentMenuItem(
                    title,
                    {
                        routers.value = false
                        // The menu closes first on every tap. Tapping the current router does
                        // nothing else, and a locked router opens Pro instead of switching.
                        if (!current) if (state.canSwitchRouters) actions.selectRouter(router) else actions.showPro()
                    },
                    Glyphs.check.takeIf { current } ?: if (state.canSwitchRouters) Glyphs.router else Glyphs.lock,
                    enabled = current || !state.isWorking,
                )
            }
            FluentMenuSeparator()
            FluentMenuItem(
                if (state.canAddRouter) L("Aggiungi un router…", "Add a router…") else L("Aggiungi un router · Pro", "Add a router · Pro"),
                { routers.value = false; if (state.canAddRouter) actions.addRouter() else actions.showPro() },
                Glyphs.add.takeIf { state.canAddRouter } ?: Glyphs.lock,
                enabled = !state.isWorking,
            )
            FluentMenuItem(L("Impostazioni del router…", "Router settings…"), {
                routers.value = false; actions.showRouterSettings()
            }, Glyphs.settings)
        }
    }
    ChromeButton(Glyphs.settings, L("Altri comandi", "More commands"), true) { more.value = true }
    FluentMenuPopup(more.value, { more.value = false }) {
        FluentMenuItem(L("Aggiorna", "Refresh"), { more.value = false; actions.refresh() }, Glyphs.refresh)
        // Network and panel commands are hidden until setup is done.
        if (!state.needsSetup) FluentMenuItem(L("Reti vicine al router…", "Networks near the router…"), { more.value = false; actions.pickNetwork() }, Glyphs.wifi, enabled = !state.isWorking)
        if (!state.needsSetup) FluentMenuItem(L("Apri il pannello del router", "Open the router's panel"), { more.value = false; actions.openPanel() }, Glyphs.openInNew)
        FluentMenuItem(L("Impostazioni…", "Settings…"), { more.value = false; actions.showSettings() }, Glyphs.settings)
        FluentMenuItem(L("Configurazione guidata…", "Guided setup…"), { more.value = false; actions.setUpAgain() }, Glyphs.router)
        FluentMenuItem("RouterSync Pro…", { more.value = false; actions.showPro() }, Glyphs.star)
        FluentMenuSeparator()
        FluentMenuItem(L("Esci da RouterSync", "Quit RouterSync"), { more.value = false; actions.quit() }, Glyphs.power)
    }
}

/** Background of a Panel window, with an optional hairline border. */
@Composable
fun PanelFrame(hairline: Boolean = true, content: @Composable () -> Unit) {
    val f = LocalFluent.current
    // Stacked backgrounds: with the hairline an opaque base goes under the mica. Without it only
    // the mica layer paints. In high contrast the top layer is the solid background.
    Box(Modifier.fillMaxSize().background(if (hairline) f.background else Color.Transparent)
        .background(if (f.highContrast) f.background else f.background)) {
        // The border is drawn before the content, so the content paints over it.
        if (hairline) Box(Modifier.fillMaxSize().border(1.dp, f.flyoutStroke, RoundedCornerShape(0.dp)))
        content()
    }
}

/** Theme of the Panel windows: the brand theme, the Fluent tokens and a Material scheme built from them. */
@Composable
fun PanelTheme(dark: Boolean, textScale: Float = 1f, content: @Composable () -> Unit) {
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
            MaterialTheme(scheme, typography = fluentTypography(),
                content = content)
        }
    }
}
