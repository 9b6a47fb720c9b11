package com.evdevik.routersync.windows

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evdevik.routersync.core.L
import com.evdevik.routersync.ui.KnownNetworkText

/**
 * Each lambda is created once, when the object initializes, and then reused. The texts inside are
 * still read each time the content composes.
 */
internal object ComposableSingletons {
    /** Empty row content. */
    val emptyRowContent: @Composable RowScope.() -> Unit = {}

    /** Dialog content explaining the use of a known network. */
    val knownNetworkUseBody: @Composable ColumnScope.() -> Unit = {
        Text(
            text = KnownNetworkText.useBody,
            style = FluentType.body
        )
    }

    /** The "More actions" icon. */
    val moreActionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = L("Altre azioni", "More actions")
        )
    }
}
