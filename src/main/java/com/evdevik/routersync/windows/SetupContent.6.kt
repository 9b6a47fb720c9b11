package com.evdevik.routersync.windows

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.ui.Brand

// The tray hint row with its clock and date, and the slot box that frames
// each tray entry. trayIcon() is declared elsewhere in this file.

/** A stylized Windows system-tray excerpt: the app's tray icon, the clock
 *  and the date. */
@Composable private fun TrayHint() {
    val c = LocalFluent.current
    // remember keeps one painter from trayIcon() across recompositions instead of building it on
    // every pass.
    val tray = remember { trayIcon() }
    val shape = RoundedCornerShape(8.dp)
    // clearAndSetSemantics hides the whole row from accessibility services, which is why the tray
    // image below can use a null contentDescription.
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .background(if (c.dark) Color(0xFF1C1C1C) else Color(0xFFEEEEEE))
            .border(1.dp, c.cardStroke, shape)
            .clearAndSetSemantics { }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Three faint placeholders drawn at 7% of the text color, so they read as filler beside
        // the real slots.
        repeat(3) {
            Box(Modifier.size(24.dp).clip(RoundedCornerShape(4.dp))
                .background(c.text.copy(alpha = 0.07f)))
        }
        // The weighted spacer takes all leftover width, pushing the slots and the clock to the
        // right edge.
        Spacer(Modifier.weight(1f))
        TraySlot(marked = false) {
            Box(
                Modifier
                    .size(16.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(c.text.copy(alpha = 0.85f)),
            )
        }
        // Only the app's own icon gets the marked slot.
        TraySlot(marked = true) {
            Image(painter = tray, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        TraySlot(marked = false) {
            Text(L("RS", "RS"), color = c.text, style = FluentType.caption)
        }
        Column(
            Modifier.padding(start = 6.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(L("16:05", "4:05 PM"), color = c.text, style = FluentType.caption)
            Text(L("02/11/2026", "11/2/2026"), color = c.text, style = FluentType.caption)
        }
    }
}

/** Box for one tray entry; [marked] highlights it with a coral border. */
@Composable private fun TraySlot(
    marked: Boolean = false,
    content: @Composable () -> Unit,
) {
    val c = LocalFluent.current
    val shape = RoundedCornerShape(4.dp)
    // A border only draws and takes no layout space, so marked and unmarked slots stay the same
    // 40dp-high, at-least-32dp-wide size.
    Box(
        Modifier
            .height(40.dp).widthIn(min = 32.dp)
            .clip(shape)
            .then(
                if (marked) Modifier
                    .background(c.subtleHover)
                    .border(2.dp, Brand.coral, shape) else Modifier,
            )
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}
