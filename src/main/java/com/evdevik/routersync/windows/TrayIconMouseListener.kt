package com.evdevik.routersync.windows

import java.awt.MouseInfo
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import kotlinx.coroutines.launch

internal class TrayIconMouseListener(
    private val desktop: RouterSyncDesktop,
    private val trayIcon: TrayIcon,
) : MouseAdapter() {
    override fun mousePressed(event: MouseEvent) {
        // Stamped on the press, whatever the button, so the icon's action for the same click,
        // which some toolkits send before the click itself, finds it.
        desktop.lastTrayPress = System.currentTimeMillis()
    }

    override fun mouseClicked(event: MouseEvent) {
        // Only the left button starts the tray action.
        if (event.button == MouseEvent.BUTTON1) desktop.scope.launch { desktop.togglePanel() }
    }

    override fun mouseReleased(event: MouseEvent) {
        // An attached popup menu is shown by the toolkit itself.
        if (trayIcon.popupMenu != null) return
        // On platforms that flag the popup trigger on press, BUTTON3 still catches the
        // right-button release.
        if (event.isPopupTrigger || event.button == MouseEvent.BUTTON3) {
            // Capture the pointer *before* hopping onto the dispatcher. TrayIcon has no
            // queryable screen location, so the pointer position anchors the tray menu.
            val clickAt = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()
            desktop.scope.launch {
                // The panel is hidden before the menu request is set.
                desktop.hidePanel()
                desktop.trayMenu = TrayMenuRequest(clickAt)
            }
        }
    }
}
