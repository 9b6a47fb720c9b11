@file:Suppress("UnusedImport", "TrailingCommaOnCallSite")

package com.evdevik.routersync.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evdevik.routersync.core.L

/**
 * Kept as one top-level lambda so every caller shares the same instance; the RowScope receiver
 * fits a Button's content slot.
 */
internal val closeButtonText: @Composable RowScope.() -> Unit = { Text(L("Chiudi", "Close")) }
