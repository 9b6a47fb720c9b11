@file:Suppress("UnusedImport", "TrailingCommaOnCallSite")

package com.evdevik.routersync.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.evdevik.routersync.core.L

/**
 * Has no RowScope receiver, so it fits an icon slot rather than a button row.
 */
internal val pasteIcon: @Composable () -> Unit =
	{ Icon(Icons.Filled.ContentPaste, contentDescription = L("Incolla", "Paste"), tint = Brand.onSign) }

internal val removeButtonText: @Composable RowScope.() -> Unit =
	{ Text(L("Togli", "Remove"), color = Brand.onSign, fontWeight = FontWeight.SemiBold) }
