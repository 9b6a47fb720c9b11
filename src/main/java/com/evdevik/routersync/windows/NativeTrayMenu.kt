package com.evdevik.routersync.windows

import com.evdevik.routersync.core.RouterSyncModel
import java.awt.MenuItem
import java.awt.PopupMenu

/**
 * The tray icon's AWT popup menu.
 *
 * One [MenuItem] is created per [TrayItem] up front; [update] relabels, enables and re-adds them
 * whenever the wanted entries change.
 */
internal class NativeTrayMenu(
    onOpen: () -> Unit,
    onHandOff: () -> Unit,
    onSettings: () -> Unit,
    onQuit: () -> Unit,
) {
    val menu = PopupMenu()

    private val actions = mapOf(
        TrayItem.OPEN to onOpen,
        TrayItem.HAND_OFF to onHandOff,
        TrayItem.SETTINGS to onSettings,
        TrayItem.QUIT to onQuit,
    )

    /**
     * Listeners are attached once here, so relabelling in update never stacks duplicate handlers.
     */
    private val items = TrayItem.entries.associateWith { item ->
        MenuItem().apply { addActionListener { actions.getValue(item)() } }
    }

    /**
     * Null until the first update, so that call always builds the menu.
     */
    private var shown: List<Triple<TrayItem, String, Boolean>>? = null

    fun update(state: RouterSyncModel.State) {
        val wanted = nativeTrayItems(state)
        // List and Triple compare by value, so an unchanged state leaves the menu untouched.
        if (wanted == shown) return
        shown = wanted

        // Cleared first so re-adding does not duplicate entries or separators.
        menu.removeAll()
        wanted.forEach { (item, label, enabled) ->
            // Quit is set apart from the other entries by a separator.
            if (item == TrayItem.QUIT) menu.addSeparator()
            // The existing item is reused and relabelled rather than recreated.
            items.getValue(item).apply {
                this.label = label
                this.isEnabled = enabled
            }
            menu.add(items.getValue(item))
        }
    }
}
