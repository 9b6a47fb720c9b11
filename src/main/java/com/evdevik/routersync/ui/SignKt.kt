package com.evdevik.routersync.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError

/** Link-style secondary button: ghosted label + icon, no pill. */
@Composable
private fun SecondaryLink(title: String, icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true) {
    // The clip comes before clickable so the press ripple stays inside the 8dp rounded corners,
    // and the 44dp minimum height keeps the touch target usable with a one-line label. When
    // disabled, the row is dimmed to 45% and ignores taps but still takes space.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it already names the action.
        // It shares the label's 85% tint so both read as one ghosted link.
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = Brand.onSign.copy(alpha = 0.85f))
        Text(title, color = Brand.onSign.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The card's action label per recovery, or null when there is none. [inlinePassword] when the
 *  password field is already visible: reuse "Riprova" rather than asking to enter the password. */
private fun recoveryLabel(recovery: RouterSyncError.Recovery, inlinePassword: Boolean): String? = when (recovery) {
    RouterSyncError.Recovery.RETRY -> L("Riprova", "Try again")
    // With the password field already on screen, asking to enter the password would be redundant,
    // so this falls back to the retry label.
    RouterSyncError.Recovery.ENTER_PASSWORD ->
        if (inlinePassword) L("Riprova", "Try again") else L("Inserisci la password…", "Enter the password…")
    RouterSyncError.Recovery.OPEN_SETTINGS -> L("Apri le impostazioni", "Open settings")
    RouterSyncError.Recovery.OPEN_LOCATION_SETTINGS -> L("Consenti la posizione", "Allow location")
    RouterSyncError.Recovery.OPEN_SYSTEM_SETTINGS -> L("Apri le impostazioni di sistema", "Open system settings")
    RouterSyncError.Recovery.OPEN_ROUTER_PANEL -> L("Apri il pannello del router", "Open the router's panel")
    // A null label means the card shows no action, so callers must handle null rather than render
    // an empty button.
    RouterSyncError.Recovery.NONE -> null
}

/** Semantic glyph per recovery. */
private fun recoveryIcon(recovery: RouterSyncError.Recovery): ImageVector = when (recovery) {
    RouterSyncError.Recovery.RETRY -> Icons.Filled.Refresh
    RouterSyncError.Recovery.ENTER_PASSWORD -> Icons.Filled.Key
    RouterSyncError.Recovery.OPEN_SETTINGS -> Icons.Filled.Tune
    RouterSyncError.Recovery.OPEN_LOCATION_SETTINGS -> Icons.Filled.LocationOn
    RouterSyncError.Recovery.OPEN_SYSTEM_SETTINGS -> Icons.Filled.Settings
    RouterSyncError.Recovery.OPEN_ROUTER_PANEL -> Icons.Filled.OpenInBrowser
    // NONE still needs a glyph because this when must cover every Recovery. Adding a constant
    // forces a branch here and in recoveryLabel.
    RouterSyncError.Recovery.NONE -> Icons.AutoMirrored.Filled.ArrowForward
}

/** Announces band changes politely to accessibility services. */
private fun SemanticsPropertyReceiver.bandLiveRegion() {
    // Polite announcements wait for current speech instead of interrupting it.
    liveRegion = LiveRegionMode.Polite
}

/** Band content swap: new content slides up from half its height and fades in,
 *  old content slides up out by half its height and fades out faster. */
private fun AnimatedContentTransitionScope<*>.bandTransition(): ContentTransform =
    (slideInVertically(tween(320)) { it / 2 } + fadeIn(tween(320))) togetherWith
        (slideOutVertically(tween(320)) { -it / 2 } + fadeOut(tween(200)))

private fun SemanticsPropertyReceiver.bandFrostedDark() {
}
