/*
 * Draws the Fluent-styled Compose theme and controls: buttons, text and password boxes, a toggle
 * switch, a combo box, a hyperlink, an info bar, icons and a progress ring. ProvideFluent puts one
 * set of FluentColors into LocalFluent and into the content colour. FluentTheme wraps a
 * MaterialTheme built from those same colours, so Fluent controls and Material parts agree. The
 * buttons, toggle, combo box and hyperlink each remember their own MutableInteractionSource. Each
 * passes that source to clickable or toggleable, with no indication, and also to pick and
 * focusRing, so the fill follows hover and press and a ring marks keyboard focus. When disabled,
 * these controls skip pick and use fixed disabled colours.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L

/** The Fluent colours of the window being drawn; [ProvideFluent] or [FluentTheme] set them. */
internal val LocalFluent = staticCompositionLocalOf { FluentColors.of(false) }

/** Secondary text and the critical colour of the current theme. */
internal val Dim: Color @Composable get() = LocalFluent.current.textSecondary
internal val Bad: Color @Composable get() = LocalFluent.current.critical

/** Fluent colours for [dark] (or the system's high contrast), with text in their text colour. */
@Composable
internal fun ProvideFluent(dark: Boolean, content: @Composable () -> Unit) {
    // Keyed on dark, so the colour set is built once per mode and the same instance is provided on
    // each recomposition. Because LocalFluent is a static composition local, a new instance
    // recomposes everything under the provider.
    val colors = remember(dark) { FluentColors.of(dark) }
    CompositionLocalProvider(LocalFluent provides colors, LocalContentColor provides colors.text, content = content)
}

/** The theme of a Fluent window: follows the system's dark mode; Material parts take the same colours and type. */
@Composable
internal fun FluentTheme(content: @Composable () -> Unit) = ProvideFluent(isSystemInDarkTheme()) {
    // This read runs inside ProvideFluent's content, so it sees the colours just provided; outside
    // it, it would get the light default that LocalFluent is declared with.
    MaterialTheme(materialScheme(LocalFluent.current), typography = fluentTypography(), content = content)
}

/** A Material colour scheme made of the Fluent roles. */
internal fun materialScheme(f: FluentColors): ColorScheme = (if (f.dark) darkColorScheme() else lightColorScheme()).copy(
    primary = f.accent, onPrimary = f.onAccent, secondary = f.accent, onSecondary = f.onAccent,
    background = f.background, onBackground = f.text, surface = f.background, onSurface = f.text,
    surfaceVariant = f.card, onSurfaceVariant = f.textSecondary, surfaceContainerLow = f.card,
    surfaceContainer = f.card, surfaceContainerHigh = f.flyout, surfaceContainerHighest = f.flyout,
    outline = f.strongStroke, outlineVariant = f.cardStroke,
    error = f.critical, onError = f.background, errorContainer = f.criticalBackground, onErrorContainer = f.text,
)

/** Material type roles on the Fluent ramp. */
internal fun fluentTypography(): Typography = Typography(
    headlineMedium = FluentType.title, headlineSmall = FluentType.subtitle, titleLarge = FluentType.subtitle,
    titleMedium = FluentType.bodyStrong, titleSmall = FluentType.bodyStrong,
    bodyLarge = FluentType.body, bodyMedium = FluentType.body, bodySmall = FluentType.caption,
    labelLarge = FluentType.body, labelMedium = FluentType.caption, labelSmall = FluentType.caption,
)

/**
 * The controls share this 4 dp rounding for their clip, border and focus ring, so all three follow
 * one outline.
 */
internal val Corner = RoundedCornerShape(4.dp)

/** The colour for rest, hover or pressed, as [this] source reports. */
@Composable
internal fun MutableInteractionSource.pick(rest: Color, hover: Color, pressed: Color): Color {
    val hovered by collectIsHoveredAsState()
    val down by collectIsPressedAsState()
    // Pressed is tested first: a pointer that hovers and presses gets the pressed colour, and
    // hover alone gets the hover colour.
    return if (down) pressed else if (hovered) hover else rest
}

/** The keyboard focus ring: a 2 dp outline in the text colour while [source] holds focus. */
@Composable
internal fun Modifier.focusRing(source: MutableInteractionSource, shape: Shape = Corner): Modifier {
    val focused by source.collectIsFocusedAsState()
    // When unfocused, the modifier comes back unchanged, so nothing is drawn. The shape defaults
    // to Corner to match the controls' clip.
    return if (focused) border(2.dp, LocalFluent.current.text, shape) else this
}

/** Fluent button: standard, or accent-filled when [primary]; [icon] goes before the text. */
@Composable
internal fun FluentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    icon: Glyph? = null,
) {
    val f = LocalFluent.current
    // Remembered so that hover, press and focus state survive recomposition; the same source feeds
    // pick, focusRing and clickable below.
    val source = remember { MutableInteractionSource() }
    // Disabled is tested first, so a disabled button keeps a fixed fill whatever the pointer does.
    // Otherwise a primary button takes the accent trio and a standard button the control trio.
    val fill = when {
        !enabled -> if (primary) f.accentDisabled else f.controlDisabled
        primary -> source.pick(f.accent, f.accentHover, f.accentPressed)
        else -> source.pick(f.control, f.controlHover, f.controlPressed)
    }
    // One ink colours both the text and the icon, so a disabled button dims both.
    val ink = when {
        !enabled -> if (primary) f.onAccentDisabled else f.textDisabled
        primary -> f.onAccent
        else -> f.text
    }
    // Order matters here. The minimum height applies to the whole control, and the ring comes
    // before the clip, so the clip does not cut it. The fill and border follow the 4 dp corner,
    // and the padding comes last so the clickable area includes it. Only standard buttons get the
    // 1 dp stroke; a primary button is outlined by its accent fill alone. The null indication
    // leaves the hover and press look to pick.
    Row(
        modifier.defaultMinSize(minHeight = 32.dp).focusRing(source).clip(Corner).background(fill)
            .then(if (primary) Modifier else Modifier.border(1.dp, f.controlStrokeTop, Corner))
            .clickable(source, null, enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { FluentIcon(it, tint = ink) }
        Text(text, color = ink, style = FluentType.body, maxLines = 1)
    }
}

/** Icon-only subtle button of a window's chrome; [hasMenu] tells screen readers that it opens a menu. */
@Composable
internal fun ChromeButton(glyph: Glyph, label: String, hasMenu: Boolean, onClick: () -> Unit) {
    val f = LocalFluent.current
    val source = remember { MutableInteractionSource() }
    // Transparent at rest, so only hover and press show the button's bounds; the icon takes
    // FluentIcon's default text tint.
    Box(
        Modifier.size(32.dp).focusRing(source).clip(Corner)
            .background(source.pick(Color.Transparent, f.subtleHover, f.subtlePressed))
            .clickable(source, null, role = if (hasMenu) Role.DropdownList else Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { FluentIcon(glyph) }
}

/** Fluent text box; [isPassword] masks the text, with a button that shows it. */
// The callers hold the text as a String, which the value-based BasicTextField takes as it is.
@Suppress("DEPRECATION")
@Composable
internal fun FluentTextBox(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    isPassword: Boolean = false,
    accessibilityName: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    val f = LocalFluent.current
    val source = remember { MutableInteractionSource() }
    // Focus drives the box's fill and the colour and width of its bottom edge.
    val focused by source.collectIsFocusedAsState()
    // Starts false, so a password opens masked. It is remembered per box, so it keeps its value
    // across recompositions and while the reveal button is hidden.
    var revealed by remember { mutableStateOf(false) }
    BasicTextField(
        value, onValueChange,
        modifier.defaultMinSize(minWidth = 64.dp).semantics { accessibilityName?.let { contentDescription = it } },
        textStyle = FluentType.body.copy(color = f.text),
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        singleLine = singleLine,
        visualTransformation = if (isPassword && !revealed) PasswordVisualTransformation() else VisualTransformation.None,
        interactionSource = source,
        cursorBrush = SolidColor(f.text),
    ) { field ->
        // The bottom edge is the accent, two pixels thick, while the box has focus.
        val edge = if (focused) f.accent else f.strongStroke
        val edgeWidth = if (focused) 2.dp else 1.dp
        Row(
            Modifier.defaultMinSize(minHeight = 32.dp).clip(Corner).background(if (focused) f.inputActive else f.control)
                .border(1.dp, f.controlStrokeTop, Corner)
                .drawBehind {
                    // A stroke is centred on its line, so drawing it half a width above the bottom
                    // keeps all of it inside the box. For example, a 2 px stroke in a 32 px tall
                    // box sits at y = 31 and covers 30 to 32.
                    val w = edgeWidth.toPx()
                    drawLine(edge, Offset(0f, size.height - w / 2), Offset(size.width, size.height - w / 2), w)
                }
                .padding(start = 11.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text area all the width the reveal button leaves, which puts the
            // button at the end. The placeholder is composed before the field in the same Box, so
            // the field draws over it.
            Box(Modifier.weight(1f).padding(end = 7.dp, top = 5.dp, bottom = 6.dp)) {
                // The placeholder shows only for an empty value and vanishes at the first
                // character.
                if (value.isEmpty() && placeholder != null) {
                    Text(placeholder, color = f.textSecondary, style = FluentType.body, maxLines = 1)
                }
                field()
            }
            // The reveal button appears only while there is text to show.
            if (isPassword && value.isNotEmpty()) {
                // The tip names what the next click will do, so it swaps whenever revealed
                // changes.
                val tip = if (revealed) L("Nascondi la password", "Hide password") else L("Mostra la password", "Show password")
                // FluentIcon applies its 14 dp size after this padding, so the clickable target is
                // 14 + 2 × 6 = 26 dp square while the glyph stays 14 dp.
                FluentIcon(
                    if (revealed) Glyphs.hide else Glyphs.reveal,
                    Modifier.clip(Corner).clickable(role = Role.Button) { revealed = !revealed }
                        .semantics { contentDescription = tip }.padding(6.dp),
                    size = 14.dp, tint = f.textSecondary,
                )
            }
        }
    }
}

/** A text box whose text is masked. */
@Composable
internal fun FluentPasswordBox(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    accessibilityName: String? = null,
) = FluentTextBox(value, onValueChange, modifier, placeholder, isPassword = true, accessibilityName = accessibilityName)

/** Fluent toggle switch with its On/Off text; [label] names it for screen readers. */
@Composable
internal fun FluentToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String, enabled: Boolean = true) {
    val f = LocalFluent.current
    val source = remember { MutableInteractionSource() }
    // Disabled is tested first again: a disabled switch shows the disabled accent when on and no
    // track fill when off. An enabled off track uses the subtle hover and press colours rather
    // than the control ones.
    val track = when {
        !enabled -> if (checked) f.accentDisabled else Color.Transparent
        checked -> source.pick(f.accent, f.accentHover, f.accentPressed)
        else -> source.pick(f.toggleOff, f.subtleHover, f.subtlePressed)
    }
    // The knob colour follows enablement and state: on-accent over the accent track, secondary
    // text over the off track.
    val knob = if (!enabled) f.textDisabled else if (checked) f.onAccent else f.textSecondary
    // The whole row, text included, is the toggle target. toggleable only reports the new value
    // through onCheckedChange, so the switch moves only when the caller passes that value back as
    // checked.
    Row(
        Modifier.focusRing(source).clip(Corner)
            .toggleable(checked, source, null, enabled, Role.Switch, onCheckedChange)
            .semantics { contentDescription = label }.padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (checked) L("Attivato", "On") else L("Disattivato", "Off"),
            color = if (enabled) f.text else f.textDisabled, style = FluentType.body)
        // The track is 40 × 20 dp with 4 dp padding, which leaves a 32 × 12 dp area; the 12 dp
        // knob at CenterStart or CenterEnd therefore moves 20 dp between off and on. The stroke is
        // drawn in every case except on and enabled, where the solid accent track stands alone.
        Box(
            Modifier.size(40.dp, 20.dp).clip(CircleShape).background(track)
                .then(if (checked && enabled) Modifier else Modifier.border(1.dp, if (enabled) f.strongStroke else f.textDisabled, CircleShape))
                .padding(4.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) { Box(Modifier.size(12.dp).clip(CircleShape).background(knob)) }
    }
}

/** Drop-down list of [items]; picking another item than [selected] calls [onSelected]. */
@Composable
internal fun <T> FluentComboBox(
    items: List<T>,
    selected: T,
    itemLabel: (T) -> String,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val f = LocalFluent.current
    val source = remember { MutableInteractionSource() }
    var open by remember { mutableStateOf(false) }
    // The box height in pixels from the last layout, used as the popup's vertical offset; it is 0
    // until the box has been measured.
    var height by remember { mutableIntStateOf(0) }
    // onSizeChanged comes before the padding, so it reports the full box height, padding included.
    Row(
        modifier.defaultMinSize(minWidth = 120.dp, minHeight = 32.dp).onSizeChanged { height = it.height }
            .focusRing(source).clip(Corner)
            .background(if (enabled) source.pick(f.control, f.controlHover, f.controlPressed) else f.controlDisabled)
            .border(1.dp, f.controlStrokeTop, Corner)
            .clickable(source, null, enabled, role = Role.DropdownList) { open = true }
            .padding(horizontal = 11.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // fill = false lets a short label keep its own width, while a long one shrinks to what the
        // chevron leaves and ends in an ellipsis. SpaceBetween holds the chevron at the end.
        Text(itemLabel(selected), Modifier.weight(1f, fill = false).padding(end = 8.dp),
            color = if (enabled) f.text else f.textDisabled, style = FluentType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        FluentIcon(Glyphs.chevronDown, size = 12.dp, tint = f.textSecondary)
        // The list opens just under the box.
        FluentMenuPopup(open, { open = false }, IntOffset(0, height)) {
            // One menu item per entry of items; only the entry equal to selected carries the check
            // glyph.
            items.forEach { item ->
                FluentMenuItem(itemLabel(item), {
                    open = false
                    // The menu closes first; choosing the item that equals selected by == calls
                    // nothing.
                    if (item != selected) onSelected(item)
                }, Glyphs.check.takeIf { item == selected })
            }
        }
    }
}

/** A link-styled button. */
@Composable
internal fun FluentHyperlink(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    val f = LocalFluent.current
    val source = remember { MutableInteractionSource() }
    // Uses the same padding as FluentButton, so a hyperlink lines up with buttons beside it. It
    // has no fill at rest and shows the subtle fill only on hover or press.
    Text(
        text,
        Modifier.focusRing(source).clip(Corner)
            .background(if (enabled) source.pick(Color.Transparent, f.subtleHover, f.subtlePressed) else Color.Transparent)
            .clickable(source, null, enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 5.dp),
        color = if (enabled) f.accentText else f.textDisabled,
        style = FluentType.body,
    )
}

/**
 * FluentInfoBar maps each severity to a glyph and colours in a when used as an expression, so a
 * new constant does not compile until it gets a branch there.
 */
internal enum class InfoSeverity { INFORMATIONAL, SUCCESS, ERROR }

/** A bar with a severity's icon and colours and a message. */
@Composable
internal fun FluentInfoBar(severity: InfoSeverity, message: String) {
    val f = LocalFluent.current
    val (glyph, tint, fill) = when (severity) {
        InfoSeverity.SUCCESS -> Triple(Glyphs.success, f.success, f.successBackground)
        InfoSeverity.ERROR -> Triple(Glyphs.error, f.critical, f.criticalBackground)
        // The informational bar keeps the plain card fill; only its icon takes the accent.
        InfoSeverity.INFORMATIONAL -> Triple(Glyphs.info, f.accent, f.card)
    }
    // The row keeps the default top alignment, so for a message of several lines the icon stays
    // beside the first line.
    Row(
        Modifier.fillMaxWidth().clip(Corner).background(fill).border(1.dp, f.cardStroke, Corner)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 2 dp top padding nudges the 16 dp icon down toward the first line of text.
        FluentIcon(glyph, Modifier.padding(top = 2.dp), tint = tint)
        Text(message, color = f.text, style = FluentType.body)
    }
}

/** A glyph from the Fluent icon font, or its vector fallback where the machine lacks the font. */
@Composable
internal fun FluentIcon(glyph: Glyph, modifier: Modifier = Modifier, size: Dp = 16.dp, tint: Color = LocalFluent.current.text) {
    val font = FluentFonts.icons
    // Without the icon font, the vector fallback is drawn at the same size and tint, with no
    // content description, and the function returns early.
    if (font == null) {
        Icon(glyph.fallback, null, modifier.size(size), tint)
        return
    }
    // In sp the glyph would grow with the text scale; converted from dp it keeps its size.
    val em = with(LocalDensity.current) { size.toSp() }
    // The Box fixes the layout size to size and centres the glyph within it.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // The glyph is drawn as text, from glyph.code in the icon font, on one line.
        Text(glyph.code.toString(), color = tint, fontFamily = font, fontSize = em, maxLines = 1)
    }
}

/** An indeterminate progress ring. */
@Composable
internal fun FluentProgressRing(size: Dp = 16.dp) =
    CircularProgressIndicator(Modifier.size(size), LocalFluent.current.accent, size / 8, Color.Transparent)
