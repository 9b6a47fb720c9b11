package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L

/** A titled group of settings cards. */
@Composable
internal fun SettingsGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        title?.let {
            Text(it, Modifier.padding(bottom = 4.dp).semantics { heading() },
                color = LocalFluent.current.text, style = FluentType.bodyStrong)
        }
        content()
    }
}

/**
 * A settings card: [icon], [title] and its lines ([description], a [warning] in the critical
 * colour, a [note]), then the [trailing] controls. With [onAction] the whole card is a button,
 * ending in [actionIcon].
 */
@Composable
internal fun SettingsCard(
    title: String,
    icon: Glyph? = null,
    description: String? = null,
    warning: String? = null,
    note: String? = null,
    onAction: (() -> Unit)? = null,
    actionIcon: Glyph? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val f = LocalFluent.current
    val source = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 64.dp).focusRing(source).clip(Corner)
            .background(if (onAction == null) f.card else source.pick(f.card, f.controlHover, f.controlPressed))
            .border(1.dp, f.cardStroke, Corner)
            .then(if (onAction == null) Modifier else Modifier.clickable(source, null, role = Role.Button, onClick = onAction))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { FluentIcon(it, size = 20.dp) }
        Column(Modifier.weight(1f)) {
            Text(title, color = f.text, style = FluentType.body)
            description?.let { Text(it, color = f.textSecondary, style = FluentType.caption) }
            warning?.let { Text(it, color = f.critical, style = FluentType.caption) }
            note?.let { Text(it, color = f.textSecondary, style = FluentType.caption) }
        }
        trailing?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = it)
        }
        actionIcon?.let { FluentIcon(it, size = 12.dp, tint = f.textSecondary) }
    }
}

/**
 * A page with a header: the logo ([onLogo]), [title] and [subtitle], a ring while [saving], and
 * the close button, which calls [onAskClose] instead of [x] while [xGuarded]. [spread] lets the
 * content fill the window's height, scrolling; [onHeightChanged] hears the page's height.
 */
@Composable
internal fun PageSurface(
    title: String,
    subtitle: String,
    x: () -> Unit,
    onLogo: () -> Unit,
    saving: Boolean,
    xGuarded: Boolean,
    onAskClose: () -> Unit,
    spread: Boolean = false,
    onHeightChanged: ((Dp) -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val f = LocalFluent.current
    val density = LocalDensity.current
    Column(
        (if (spread) Modifier.fillMaxSize() else Modifier.fillMaxWidth()).background(f.background)
            .onSizeChanged { size -> onHeightChanged?.invoke(with(density) { size.height.toDp() }) },
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChromeButton(Glyphs.router, "RouterSync", false, onLogo)
            Column(Modifier.weight(1f)) {
                Text(title, Modifier.semantics { heading() }, color = f.text, style = FluentType.subtitle)
                Text(subtitle, color = f.textSecondary, style = FluentType.caption)
            }
            if (saving) FluentProgressRing()
            ChromeButton(Glyphs.close, L("Chiudi", "Close"), false) { if (xGuarded) onAskClose() else x() }
        }
        Column(
            (if (spread) Modifier.weight(1f).verticalScroll(rememberScrollState()) else Modifier)
                .fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}
