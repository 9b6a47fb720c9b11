package com.evdevik.routersync.windows

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.evdevik.routersync.core.L
import org.jetbrains.skia.Image

@Composable
private fun ReadyStep(
    launchAtLogin: Boolean,
    startupInWindowsSettings: Boolean,
    actions: SetupActions,
    locationOff: Boolean,
) {
    StepTitle(L("RouterSync è pronto", "RouterSync is ready"))
    TrayHint()
    Text(
        L(
            "Vive nell'area di notifica, accanto all'orologio: clicca l'icona del router. Se non la vedi, apri la freccia ^ e trascinala accanto alle altre.",
            "It lives in the notification area, next to the clock: click the router icon. If you don't see it, open the ^ arrow and drag it next to the others."
        ), color = LocalFluent.current.text, style = FluentType.body
    )
    // The location card appears only while location is off; the startup card below always shows.
    if (locationOff) SettingsCard(
        L("Consenti la posizione a RouterSync", "Allow location for RouterSync"),
        Glyphs.globe,
        SetupWizard.LOCATION_REASON,
        onAction = actions::openLocationSettings,
        actionIcon = Glyphs.openInNew
    )
    StartupCard(launchAtLogin, startupInWindowsSettings, actions::setLaunchAtLogin, actions::openStartupSettings)
}

/** Caricato in modo difensivo: se la risorsa manca o non si decodifica, restituisce null. */
private fun trayIcon(): Painter? = runCatching {
    // A missing resource makes !! throw, and runCatching turns that into null rather than a crash;
    // use closes the stream after reading.
    val bytes = SetupWizard::class.java.classLoader.getResourceAsStream("tray.png")!!.use { it.readBytes() }
    // A decode failure here is caught by the same runCatching and also yields null.
    BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}.getOrNull()
