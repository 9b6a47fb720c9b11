/*
 * Shared Compose building blocks for screens: icon backplates that grow with the user's font
 * scale, two help entry points, branded action buttons, a capsule button, a status dot, a tag and
 * a close-button label. InfoButton and ExplainedTitle each keep their own remembered `showing`
 * flag and pass it to the private InfoDialog, which only reports closing through `onClose`.
 * SignButton and SignOutlinedButton drive their press and focus feedback from one
 * MutableInteractionSource with the ripple turned off, so scale, alpha and border changes are
 * their only visual response. SignButton places its icon in a Backplate, so that icon follows the
 * font scale.
 */
package com.evdevik.routersync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.L
import androidx.compose.foundation.layout.RowScope

/**
 * Icon scale factor that follows the user's font scale, clamped to 1.0–1.6×.
 */
@Composable
fun iconScale(): Float = LocalDensity.current.fontScale.coerceIn(1f, 1.6f)

/**
 * Rounded-square icon backplate: colored fill with a faint white border and a tinted
 * symbol. Hidden from accessibility.
 */
@Composable
fun Backplate(
    icon: ImageVector,
    size: Dp = 28.dp,
    fill: Color = Brand.nightDeep,
    glyph: Color = Brand.onSign,
    modifier: Modifier = Modifier,
) {
    // Base size times the clamped font scale, e.g. 28dp at font scale 1.3 gives 36.4dp, and at 2.0
    // the clamp to 1.6 gives 44.8dp; corner radius (20%) and glyph (56%) derive from this value,
    // so proportions hold at every scale.
    val side = size * iconScale()
    // Clip comes before background so the fill takes the rounded shape, and the border reuses the
    // same radius so its outline matches the clipped edge.
    Box(
        modifier
            .size(side)
            .clip(RoundedCornerShape(side * 0.2f))
            .background(fill)
            .border(
                BorderStroke(0.5.dp, Color.White.copy(alpha = 0.12f)),
                RoundedCornerShape(side * 0.2f),
            )
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // No content description is given because the surrounding semantics are cleared; at 34dp
        // and scale 1 the glyph is about 19dp.
        Icon(icon, null, Modifier.size(side * 0.56f), tint = glyph)
    }
}

/**
 * Disclosure button that opens an explanation dialog.
 */
@Composable
fun InfoButton(
    text: String,
    title: String? = null,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
) {
    // Plain remember keeps the flag across recompositions, so each InfoButton instance opens and
    // closes its own dialog independently.
    var showing by remember { mutableStateOf(false) }
    IconButton(onClick = { showing = true }) {
        // Falls back to a fixed label when no title is given, so the icon-only button always has a
        // spoken description.
        Icon(
            Icons.Outlined.Info,
            contentDescription = title ?: L("Informazioni", "Info"),
            Modifier.size(18.dp),
            tint = tint,
        )
    }
    // The dialog exists only while the flag is set; clearing it in onClose removes the dialog from
    // composition.
    if (showing) InfoDialog(text, title, onClose = { showing = false })
}

/**
 * A screen title that is *itself* the help entry point — tapping it opens the same
 * explanation as the ⓘ button. Optionally carries heading semantics.
 */
@Composable
fun ExplainedTitle(
    title: String,
    explanation: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    heading: Boolean = false,
) {
    // Same open/close flag pattern as InfoButton, kept per title instance.
    var showing by remember { mutableStateOf(false) }
    // The caller's modifier comes first, then optional heading semantics, then the click handler;
    // the title text doubles as the dialog title.
    Text(
        title,
        modifier
            .then(if (heading) Modifier.semantics { this.heading() } else Modifier)
            .clickable(role = Role.Button, onClickLabel = L("Informazioni", "Info")) { showing = true },
        style = style,
    )
    if (showing) InfoDialog(explanation, title, onClose = { showing = false })
}

/**
 * Both the confirm button and a dismiss request call onClose; the dialog holds no state, so it
 * stays visible until the caller clears its flag.
 */
@Composable
private fun InfoDialog(text: String, title: String?, onClose: () -> Unit) {
    // When title is null the title slot receives null and the dialog shows no title area;
    // otherwise it gets a lambda that renders the title text.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(L("OK", "OK")) } },
        title = title?.let { { Text(it, style = MaterialTheme.typography.titleMedium) } },
        text = { Text(text, style = MaterialTheme.typography.bodyMedium) },
    )
}

/** Filled branded action: onSign field, coral icon backplate and night-deep label. */
@Composable
fun SignButton(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    centered: Boolean = false,
) {
    // This source is shared with clickable below, so the pressed and focused states read here
    // reflect that click handler.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // While pressed, the whole button shrinks to 98.5%.
    val pressScale = if (pressed) 0.985f else 1f
    // Alpha checks enabled first, so a disabled button stays at 0.45 even when pressed; the focus
    // border is drawn with the clipped shape and only while focused, and clickable precedes
    // padding so the whole field responds to taps.
    Row(
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (compact) 40.dp else 54.dp)
            .scale(pressScale, pressScale)
            .alpha(if (!enabled) 0.45f else if (pressed) 0.8f else 1f)
            .clip(shape)
            .background(Brand.onSign)
            .then(if (focused) Modifier.border(3.dp, Brand.nightDeep, shape) else Modifier)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = 8.dp),
        horizontalArrangement = if (centered) Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally) else Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Base sizes 24dp or 34dp are multiplied again by the font scale inside Backplate, e.g.
        // 34dp at scale 1.6 gives 54.4dp, so the row grows past its 54dp minimum height.
        Backplate(icon, size = if (compact) 24.dp else 34.dp, fill = Brand.coral, glyph = Brand.nightDeep)
        // Long titles wrap to at most two lines and are then cut with an ellipsis.
        Text(
            title,
            color = Brand.nightDeep,
            fontSize = if (compact) 15.sp else 17.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/** Lighter variant of [SignButton] for secondary actions. */
@Composable
fun SignOutlinedButton(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    // Same interaction wiring as SignButton, but pressing raises the fill alpha from 0.08 to 0.16
    // and focus thickens the border from 1dp to 3dp at full opacity, while alpha only marks the
    // disabled state.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    val pressScale = if (pressed) 0.985f else 1f
    Row(
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (compact) 40.dp else 50.dp)
            .scale(pressScale, pressScale)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(Brand.onSign.copy(alpha = if (pressed) 0.16f else 0.08f))
            .border(if (focused) 3.dp else 1.dp, Brand.onSign.copy(alpha = if (focused) 1f else 0.25f), shape)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A plain Icon rather than a Backplate, so this icon keeps a fixed size regardless of font
        // scale.
        Icon(icon, null, Modifier.size(if (compact) 16.dp else 20.dp), tint = Brand.onSign)
        Text(
            title,
            color = Brand.onSign,
            fontSize = if (compact) 14.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

// ── Light capsule button: secondaryContainer field under an onSecondaryContainer label.
//    [contentDescription] overrides the spoken label; [fullTouchTarget] enforces the
//    minimum interactive component size. ──

@Composable
fun CapsuleButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    fullTouchTarget: Boolean = false,
) {
    // With fullTouchTarget set, the minimum interactive size is applied first, so the touchable
    // area can exceed the 32dp visual capsule.
    val colors = MaterialTheme.colorScheme
    Box(
        modifier
            .then(if (fullTouchTarget) Modifier.minimumInteractiveComponentSize() else Modifier)
            .heightIn(min = 32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.secondaryContainer)
            .alpha(if (enabled) 1f else 0.45f)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Fixed 15sp label in a single style; compact and icon options are not offered here.
        Text(title, color = colors.onSecondaryContainer, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Colored status dot. */
@Composable
fun StatusDot(color: Color, modifier: Modifier = Modifier) {
    // Clipping to a circle before the background makes the 7dp square render as a round dot.
    Box(
        modifier
            .size(7.dp)
            .clip(CircleShape)
            .background(color),
    )
}

/** Neutral secondary tag: a small semibold label without a chip background. */
@Composable
fun Tag(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes straight to the Text, so spacing or alignment comes only from the
    // call site.
    Text(
        text,
        modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A composable lambda with a RowScope receiver, matching button content slots; being a top-level
 * val, every user shares this one lambda.
 */
internal val closeButtonText: @Composable RowScope.() -> Unit = { Text(L("Chiudi", "Close")) }
