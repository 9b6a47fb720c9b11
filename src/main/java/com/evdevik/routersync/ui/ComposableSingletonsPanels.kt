@file:Suppress("UnusedImport", "TrailingCommaOnCallSite")

package com.evdevik.routersync.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.L

internal val setUpButtonText: @Composable RowScope.() -> Unit = { Text(L("Configura", "Set up")) }

internal val tryAgainButtonText: @Composable RowScope.() -> Unit = { Text(L("Riprova", "Try again")) }

/**
 * Smaller 13sp text than the other button labels, so the longer free-versus-Pro line fits on the
 * button.
 */
internal val proNetworksButtonText: @Composable RowScope.() -> Unit = {
	Text(
		L("3 gratis · tutte con Pro", "3 free · all with Pro"),
 		fontSize = 13.sp,
 		fontWeight = FontWeight.SemiBold,
	)
}

/**
 * Reuses KnownNetworkText.forgetButton so this label always matches the forget modal, and uses the
 * error colour for a destructive action.
 */
internal val forgetButtonText: @Composable RowScope.() -> Unit = {
	Text(KnownNetworkText.forgetButton, color = MaterialTheme.colorScheme.error)
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(L("Annulla", "Cancel")) }

/**
 * Has no RowScope receiver, so it fits an icon slot rather than a button row.
 */
internal val pasteIcon: @Composable () -> Unit =
	{ Icon(Icons.Filled.ContentPaste, contentDescription = L("Incolla", "Paste"), tint = Brand.onSign) }

internal val removeButtonText: @Composable RowScope.() -> Unit =
	{ Text(L("Togli", "Remove"), color = Brand.onSign, fontWeight = FontWeight.SemiBold) }
