@file:Suppress("UnusedImport", "TrailingCommaOnCallSite")

package com.evdevik.routersync.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.L

/**
 * Has no RowScope receiver, so it fits a text field's label slot rather than a button row.
 */
internal val roomNumberLabel: @Composable () -> Unit = { Text(L("Numero di camera", "Room number")) }

/**
 * Larger 16sp semibold text than other button labels.
 */
internal val connectButtonText: @Composable RowScope.() -> Unit = {
	Text(L("Connetti", "Connect"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
