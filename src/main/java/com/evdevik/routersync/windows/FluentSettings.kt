/*
 * Lays out settings pages. SettingsGroup stacks cards 4 dp apart under an optional heading, and
 * SettingsCard draws each card as one row: an icon, a column of text lines, then trailing controls
 * and an action icon. A card is clickable only when onAction is given. In that case its shared
 * interaction source gives it hover and press fills from pick and a keyboard focus ring; without
 * onAction it stays on the plain card colour.
 */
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A titled group of settings cards. */
@Composable
internal fun SettingsGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        title?.let {
            // The heading semantics mark the group title for screen readers. Its 4 dp padding plus
            // the column's 4 dp spacing leaves 8 dp before the first card.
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
    // Used by pick, focusRing and clickable. Without onAction nothing is clickable, so the source
    // sees no interactions and no ring appears.
    val source = remember { MutableInteractionSource() }
    // The clickable is added only with onAction, and ahead of the padding, so the whole card is
    // the target.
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
        // Weight 1 gives the text column all remaining width, which pushes the trailing controls
        // and the action icon to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = f.text, style = FluentType.body)
            // Each secondary line is drawn only when given, always in the order description,
            // warning, note.
            description?.let { Text(it, color = f.textSecondary, style = FluentType.caption) }
            warning?.let { Text(it, color = f.critical, style = FluentType.caption) }
            note?.let { Text(it, color = f.textSecondary, style = FluentType.caption) }
        }
        // Trailing controls get their own row, spaced 8 dp apart instead of the card's 16 dp.
        trailing?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = it)
        }
        // Drawn whenever actionIcon is given, whether or not onAction is set.
        actionIcon?.let { FluentIcon(it, size = 12.dp, tint = f.textSecondary) }
    }
}
