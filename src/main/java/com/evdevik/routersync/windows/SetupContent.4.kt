package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.ui.cleaned

/**
 * Collapsible header for the router address. Whether it is open is stored in wizard.showsAddress,
 * so the state belongs to the wizard, not to this composable.
 */
@Composable
private fun AddressExpander(wizard: SetupWizard) {
    val c = LocalFluent.current
    val draft = wizard.draft

    // Read once per composition. The click handler flips this value, and writing showsAddress
    // recomposes the header with the new state.
    val open = wizard.showsAddress

    // The header row is the toggle; one interaction source tracks its hover and focus.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()

    // Clip and border share this shape, so the hover fill and the focus ring follow the same
    // corners.
    val shape = RoundedCornerShape(4.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Modifier order matters. Clip comes before background so the hover fill is rounded, and
        // padding comes last so it insets the content, not the highlight. Because indication is
        // null, this background and border are the only hover and focus feedback.
        Row(
            Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .clip(shape)
            .background(
            if (hovered) {
                c.subtleHover
            } else {
                Color.Transparent
            }
        )
            .then(
                if (focused) {
                    // Focus ring around the header.
                    Modifier.border(2.dp, c.text, shape)
                } else {
                    Modifier
                }
            )
            .hoverable(source)
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Button,
                onClick = { wizard.showsAddress = !open },
            )
            .semantics { expanderSemantics(open, this) }
            .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val chevron = if (open) Glyphs.chevronDown else Glyphs.chevronRight
            FluentIcon(chevron, size = 12.dp, tint = c.textSecondary)
            Text(
                L(
                    it = "Indirizzo del router",
                    en = "Router address",
                ),
                Modifier.weight(1f),
                color = c.text,
                style = FluentType.body,
            )
            if (!open) {
                // Collapsed: preview of the host as `cleaned()` normalises it.
                Text(
                    cleaned(draft).host,
                    color = c.textSecondary,
                    style = FluentType.body.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }

        // The editable field replaces the collapsed preview, so exactly one of the two shows at a
        // time.
        if (open) {
            FormRow(label = L("Indirizzo", "Address")) {
                addressFieldContent(draft, wizard)
            }
        }
    }
}
