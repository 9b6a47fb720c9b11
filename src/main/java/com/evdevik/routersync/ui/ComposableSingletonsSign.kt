@file:Suppress("UnusedImport", "TrailingCommaOnCallSite")

package com.evdevik.routersync.ui

import androidx.compose.runtime.Composable

/**
 * Shared no-op for slots that must be given content but should show nothing.
 */
internal val emptyContent: @Composable () -> Unit = {}
