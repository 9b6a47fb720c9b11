/*
 * Composables for the landing page's lobby sign, a banner shown while the demo runs, and a sample
 * captive-portal page drawn for that demo. The sign and banner hold no state: they read `Brand`
 * styling, shrink paddings, icons and font sizes when `compact` is true, and the banner hands its
 * button straight to `onLeave`. The portal page keeps the room number and terms switch in local
 * remembered state and wraps itself in its own light Material theme. Its connect button calls
 * `onConnect` only while the switch is on and the room text is not blank. Two internal lambdas at
 * the end fit a text field's label slot and a button's content slot.
 */
package com.evdevik.routersync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.L

/** The lobby sign on the landing page. Screen readers hear a single
 *  explicit phrase instead of the sign's individual parts. */
@Composable
fun WelcomeSign(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Clip comes before background so the dark fill is drawn inside the rounded corners.
    // `clearAndSetSemantics` drops the semantics of every text and icon inside, so accessibility
    // services read only the one phrase set below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Brand.signRadius(compact)))
            .background(Brand.nightDeep)
            .clearAndSetSemantics {
                // With the children's semantics cleared, this phrase is the sign's only accessible
                // label. Without it the sign would be silent to screen readers.
                contentDescription = L(
                    "La rete dell'hotel passa al tuo router",
                    "The hotel network goes to your router",
                )
            },
    ) {
        // Coral header strip. The padding is 14.dp, or 10.dp when compact.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brand.coral)
                .padding(if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon size is 44.dp, or 34.dp when compact.
            Backplate(Icons.AutoMirrored.Filled.ArrowForward, if (compact) 34.dp else 44.dp)
            Column {
                Text(
                    "Hotel Roma",
                    style = Brand.sign(if (compact) 22.sp else 28.sp).copy(color = Brand.nightDeep),
                )
                // The arrow is prepended outside the `L` call, so it shows whatever phrase is
                // returned.
                Text(
                    "→ " + L("il tuo router", "your router"),
                    color = Brand.nightDeep,
                    fontSize = if (compact) 13.sp else 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Only the vertical padding changes with `compact` (10.dp to 8.dp); the horizontal 14.dp
        // stays fixed.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = if (compact) 8.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Decorative icon with no description. The parent's cleared semantics would hide it
            // anyway.
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Brand.onSign.copy(alpha = .82f),
            )
            // Lock icon, both texts in this row and their tint share the 0.82 alpha, so changing
            // one means changing all of them to keep the row uniform.
            Text(
                L("Protetta", "Secured"),
                color = Brand.onSign.copy(alpha = .82f),
                fontSize = 13.sp,
            )
            StatusDot(Brand.green)
            // A fixed literal, unlike the phrases passed to `L` beside it.
            Text(
                "Router online",
                color = Brand.onSign.copy(alpha = .82f),
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Banner for demo mode that holds no state of its own: tapping its button calls `onLeave`
 * directly. Sizes drop by a step when `compact` is true, for example the icon goes from 20.dp to
 * 18.dp.
 */
@Composable
fun DemoBar(
    onLeave: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Brand.night)
            .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 8.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            Icons.Filled.SmartDisplay,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 18.dp else 20.dp),
            tint = Brand.onSign,
        )
        // `weight(1f)` gives the text whatever width the icon and button leave. The text then
        // wraps instead of pushing the button off the row.
        Text(
            L("Demo: rete e router di prova", "Demo: sample network and router"),
            modifier = Modifier.weight(1f),
            color = Brand.onSign,
            fontSize = if (compact) 13.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = if (compact) 17.sp else 20.sp,
        )
        // The narrower text-button padding and a minimum height of 36.dp (30.dp compact) keep the
        // button slim inside the bar.
        Button(
            onClick = onLeave,
            modifier = Modifier.heightIn(min = if (compact) 30.dp else 36.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Brand.onSign,
                contentColor = Brand.nightDeep,
            ),
            contentPadding = ButtonDefaults.TextButtonContentPadding,
        ) {
            Text(
                L("Esci dalla demo", "Leave the demo"),
                fontSize = if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shared by the portal theme's primary colour and the connect button's fill, so both change
 * together.
 */
private val portalRed = Color(0xFF8C2E33)

/** A sample captive-portal page for the demo, drawn in Compose. */
@Composable
fun DemoPortalPage(
    onConnect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered state survives recomposition but resets when the page leaves composition. The
    // defaults ("214", accepted) mean the connect button starts enabled.
    var room by remember { mutableStateOf("214") }
    var accepted by remember { mutableStateOf(true) }

    // This theme overrides the app theme only inside this page. Material components that read
    // `primary`, such as the focused field and the checked switch, pick up `portalRed`.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = portalRed,
            background = Color.White,
            surface = Color.White,
        ),
    ) {
        Column(
            modifier = modifier
                .background(Color.White)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                L("Pagina d'esempio della demo", "The demo's sample page"),
                color = Color(0xFF6E6E73),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Hotel Roma",
                    color = Color(0xFF1C1C1E),
                    fontSize = 32.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    L("Wi-Fi per gli ospiti", "Guest Wi-Fi"),
                    color = Color(0xFF6E6E73),
                    fontSize = 19.sp,
                )
            }

            // `KeyboardType.Number` only selects the keyboard and does not filter input. Any
            // non-blank text, digits or not, enables the button.
            OutlinedTextField(
                value = room,
                onValueChange = { room = it },
                label = { Text(L("Numero camera", "Room number")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    L(
                        "Accetto le condizioni d'uso",
                        "I accept the terms of use",
                    ),
                    color = Color(0xFF1C1C1E),
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f),
                )
                // Turning this off disables the connect button below.
                Switch(checked = accepted, onCheckedChange = { accepted = it })
            }

            // The button is enabled only when `accepted` is true and `room` is not blank. With
            // "214" and the switch on it is enabled; clearing the room to "" or " " disables it.
            // `onConnect` takes no arguments, so the room value stays inside this page.
            Button(
                onClick = onConnect,
                enabled = accepted && room.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = portalRed,
                    contentColor = Color.White,
                ),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text(
                    L("Connetti alla rete", "Connect to the network"),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Typed to fit `OutlinedTextField`'s `label` slot.
 */
internal val roomNumberLabel: @Composable () -> Unit = { Text(L("Numero di camera", "Room number")) }

/**
 * The `RowScope` receiver matches `Button`'s content slot. It uses the same 16.sp semibold style
 * as the portal page's button text.
 */
internal val connectButtonText: @Composable RowScope.() -> Unit = {
	Text(L("Connetti", "Connect"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
