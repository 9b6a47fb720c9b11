@file:Suppress("UnusedImport", "TrailingCommaOnCallSite")

package com.evdevik.routersync.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.evdevik.routersync.core.L

/**
 * Shared no-op for slots that must be given content but should show nothing.
 */
internal val emptyContent: @Composable () -> Unit = {}

/**
 * The localized description is what screen readers announce for this icon.
 */
internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = L("Chiudi", "Close"), tint = Brand.onSign) }
