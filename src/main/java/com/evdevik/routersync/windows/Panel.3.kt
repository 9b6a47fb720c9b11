package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.AutoMode
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.Backplate
import com.evdevik.routersync.ui.Brand
import com.evdevik.routersync.ui.Tag

// ---------------- Panel window chrome ----------------

/** Hairline border around the theme surface: the panel's window chrome. */
@Composable
fun PanelFrame(hairline: Boolean = true, content: @Composable () -> Unit) {
    // The border is the outline colour showing through the 1dp padding around the Surface, so
    // background must come before padding. With hairline off the padding is 0 and no border shows.
    Box(modifier = Modifier.background(MaterialTheme.colorScheme.outlineVariant).padding(if (hairline) 1.dp else 0.dp)) {
        Surface(color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) { content() }
    }
}

/** Scopes the panel palette (follow-system or explicit dark mode) and the Windows text scale. */
@Composable
fun PanelTheme(dark: Boolean = isSystemInDarkTheme(), textScale: Float = remember { WindowsAccessibility.textScale() }, content: @Composable () -> Unit) {
    // The default text scale is remembered without keys, so it is read once while this call stays
    // in composition; later Windows changes are not picked up.
    WindowsTextSize(textScale) {
        // The palette and the colour scheme both follow the same dark flag so they never disagree.
        val palette = if (dark) DesktopColors.Dark else DesktopColors.Light
        MaterialTheme(colorScheme = if (dark) WinDarkScheme else WinLightScheme) {
            CompositionLocalProvider(LocalPalette provides palette, content = content)
        }
    }
}

// ---------------- Header ----------------

@Composable
private fun AutomaticRow(state: RouterSyncModel.State, actions: PanelActions) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp)).clickable(role = Role.Button) {
            // Pro users go to settings; everyone else gets the Pro offer.
            if (state.isPro) actions.showSettings() else actions.showPro()
        }.padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Backplate(Icons.Filled.Bolt, 24.dp, Brand.night)
        // The weight pushes the mode label or Pro tag to the trailing edge.
        Text(AUTOMATIC_MODE, Modifier.weight(1f), fontSize = 14.sp)
        if (state.isPro) {
            val label = state.autoMode.label
            // OFF is muted; any other mode is highlighted in primary.
            Text(label, fontSize = 13.sp, color = if (state.autoMode == AutoMode.OFF) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary)
        } else Tag("Pro")
    }
}

