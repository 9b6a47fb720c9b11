/*
 * Builds menu flyouts and in-window content dialogs on a shared rounded, raised surface.
 * FluentMenuPopup shows a focusable Popup holding a FluentFlyout, whose rows come from MenuRow
 * through FluentMenuItem or MenuAction. Key events reach FluentContentDialogKeyHandler, built from
 * the dismiss callback, before the arrow-key handling of menuKeys. FluentContentDialog instead
 * covers its parent with a dimmed focusable layer, hands pointer input to
 * FluentContentDialogPointerHandler, and centres a card of title, message and buttons. The menu
 * and the dialog each request focus once when they enter composition, so keys reach them without a
 * click.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Flyouts and dialogs share this 8 dp rounding for shadow, clip and border, twice the 4 dp of
 * Corner.
 */
private val FlyoutShape = RoundedCornerShape(8.dp)

/** A flyout's surface: rounded, raised, with its own background and stroke. */
@Composable
internal fun FluentFlyout(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val f = LocalFluent.current
    // IntrinsicSize.Max makes the column as wide as its widest child, so rows that fill the width
    // all get that width and their highlights line up. The shadow, clip, background and border all
    // use FlyoutShape.
    Column(
        modifier.width(IntrinsicSize.Max).shadow(8.dp, FlyoutShape).clip(FlyoutShape).background(f.flyout)
            .border(1.dp, f.flyoutStroke, FlyoutShape).padding(vertical = 4.dp),
        content = content,
    )
}

/** ↑ and ↓ move the focus through a menu's items; the menu takes the focus when it shows. */
@Composable
internal fun Modifier.menuKeys(): Modifier {
    val focus = LocalFocusManager.current
    val self = remember { FocusRequester() }
    // Runs once when the modifier enters composition; runCatching swallows a failed request and
    // leaves focus where it was.
    LaunchedEffect(Unit) { runCatching { self.requestFocus() } }
    // The key handler is rebuilt only when the focus manager changes. It sits outside the
    // focusable, so as a preview handler it sees key events before the focused item inside. The
    // requester targets the focusable that follows it.
    return onPreviewKeyEvent(remember(focus) { FluentMenuKeyHandler(focus) }).focusRequester(self).focusable()
}

/**
 * A menu flyout over the window while [show]: placed by [alignment] and [offset] (pixels) in the
 * composable that holds it. A click outside it or Esc calls [onDismissRequest].
 */
@Composable
internal fun FluentMenuPopup(
    show: Boolean,
    onDismissRequest: () -> Unit,
    offset: IntOffset = IntOffset.Zero,
    alignment: Alignment = Alignment.TopStart,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When hidden, nothing is composed, so each show starts a new popup and its focus request runs
    // again.
    if (!show) return
    // A focusable popup takes key input from the window, which lets Esc and the arrow keys reach
    // the menu.
    Popup(alignment, offset, onDismissRequest, PopupProperties(focusable = true)) {
        // Esc closes the menu as it closes a content dialog.
        val esc = remember(onDismissRequest) { FluentContentDialogKeyHandler(onDismissRequest) }
        // The Esc handler sits outside menuKeys, so it sees each key first. The 120 dp minimum
        // matches the combo box's minimum width.
        FluentFlyout(Modifier.widthIn(min = 120.dp).onPreviewKeyEvent(esc).menuKeys(), content)
    }
}

@Composable
private fun MenuRow(text: String, onClick: () -> Unit, glyph: Glyph?, enabled: Boolean, ink: Color?) {
    val f = LocalFluent.current
    val source = remember { MutableInteractionSource() }
    // A row focused by the arrow keys shows the hover fill even with no pointer over it.
    val focused by source.collectIsFocusedAsState()
    // Disabled overrides any ink; without ink, the text colour applies.
    val color = if (!enabled) f.textDisabled else ink ?: f.text
    // The 4 × 2 dp outer padding sits outside the clip and the clickable. The highlights are
    // therefore inset from the flyout edge, adjacent rows have a 4 dp gap, and the gap is not
    // clickable.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp).clip(Corner)
            .background(if (focused) f.subtleHover else source.pick(Color.Transparent, f.subtleHover, f.subtlePressed))
            .clickable(source, null, enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        glyph?.let { FluentIcon(it, tint = color) }
        Text(text, color = color, style = FluentType.body, maxLines = 1)
    }
}

/** A menu command with an optional glyph before its text. */
@Composable
internal fun FluentMenuItem(text: String, onClick: () -> Unit, glyph: Glyph? = null, enabled: Boolean = true) =
    MenuRow(text, onClick, glyph, enabled, null)

/** A command of a confirmation flyout; [stroke] colours its glyph and text (e.g. [Bad]). */
@Composable
internal fun MenuAction(glyph: Glyph, text: String, stroke: Color? = null, onClick: () -> Unit) =
    MenuRow(text, onClick, glyph, true, stroke)

/**
 * A 1 dp divider with 2 dp above and below. It runs the full flyout width, wider than the inset
 * item highlights.
 */
@Composable
internal fun FluentMenuSeparator() =
    Box(Modifier.fillMaxWidth().padding(vertical = 2.dp).height(1.dp).background(LocalFluent.current.divider))

/** The row of a dialog's buttons, at its end. */
@Composable
internal fun FluentDialogButtons(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    Row(modifier, Arrangement.spacedBy(8.dp, Alignment.End), Alignment.CenterVertically, content)

/**
 * A dialog inside the window: it dims and blocks what lies behind it, takes the focus, and Esc
 * calls [onDismiss]. [buttons] carry the choices.
 */
@Composable
internal fun FluentContentDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    buttons: @Composable RowScope.() -> Unit,
) {
    val f = LocalFluent.current
    val self = remember { FocusRequester() }
    // The same once-only focus request as in menuKeys, so Esc works without a click on the dialog.
    LaunchedEffect(Unit) { runCatching { self.requestFocus() } }
    // The dim layer fills its parent, so the dialog covers only the composable that holds it.
    // Pointer input goes to FluentContentDialogPointerHandler, installed once, and keys are
    // previewed here before anything inside sees them.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = .3f))
            .pointerInput(Unit, FluentContentDialogPointerHandler)
            .onPreviewKeyEvent(remember(onDismiss) { FluentContentDialogKeyHandler(onDismiss) })
            .focusRequester(self).focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // The 24 dp padding comes before the shadow, which keeps at least that margin from the
        // layer's edges; the card is 320 to 548 dp wide.
        Column(
            Modifier.padding(24.dp).widthIn(min = 320.dp, max = 548.dp).shadow(16.dp, FlyoutShape)
                .clip(FlyoutShape).background(f.background).border(1.dp, f.flyoutStroke, FlyoutShape),
        ) {
            // Title and message sit on the card colour. A 1 dp stroke-coloured rule follows, with
            // the buttons below it on the dialog background.
            Column(Modifier.fillMaxWidth().background(f.card).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, color = f.text, style = FluentType.subtitle, modifier = Modifier.semantics { heading() })
                Text(message, color = f.text, style = FluentType.body)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(f.cardStroke))
            FluentDialogButtons(Modifier.fillMaxWidth().padding(24.dp), buttons)
        }
    }
}
