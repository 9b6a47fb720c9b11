/*
 * Holds the welcome panel's text as getters and functions, each building an Italian and English
 * pair through L on every read rather than storing it. Only body and the middle entry of points
 * depend on the platform: ANDROID gets wording about typing the password, and every other
 * DevicePlatform value gets the PC wording. The remaining texts are the same on all platforms.
 */
package com.evdevik.routersync.ui

import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L

/**
 * The words of the welcome panel, in one place.
 *
 * Each text is computed on access, in the current language.
 */
object WelcomeText {

    /** Two lines. */
    @JvmStatic
    val title: String
        get() = L(
            "Il Wi-Fi dell'hotel,\nal tuo router",
            "The hotel's Wi-Fi,\nto your router"
        )

    /**
     * The body text, worded for the platform.
     */
    @JvmStatic
    fun body(platform: DevicePlatform): String = when (platform) {
        // Only ANDROID is matched by name; any other platform, including values added to
        // DevicePlatform later, falls to the PC text, where the password comes along instead of
        // being typed.
        DevicePlatform.ANDROID -> L(
            "RouterSync passa al tuo travel router la rete a cui è collegato il " +
                "telefono, con la password che scrivi tu. Così tutti i tuoi " +
                "dispositivi vanno online dal router.",
            "RouterSync hands your travel router the network your phone is on, " +
                "with the password you type in. Then all your devices get " +
                "online through the router."
        )

        else -> L(
            "RouterSync passa al tuo travel router la rete a cui è collegato il PC, " +
                "password compresa. Così tutti i tuoi dispositivi vanno online dal router.",
            "RouterSync hands your travel router the network your PC is on, " +
                "password included. Then all your devices get online through " +
                "the router."
        )
    }

    /**
     * The three steps of how it works; the second one depends on the platform.
     */
    @JvmStatic
    fun points(platform: DevicePlatform): List<String> = listOf(
        L(
            "Collegati al Wi-Fi dell'hotel, come sempre",
            "Join the hotel Wi-Fi, as usual"
        ),
        when (platform) {
            // This matches body: the typing step appears only for Android, and the other platforms
            // just click.
            DevicePlatform.ANDROID -> L(
                "Scrivi la password e tocca «Passa al router»",
                "Type the password and tap “Hand to router”"
            )

            else ->
                L("Clicca «Passa al router»", "Click “Hand to router”")
        },
        L(
            "Il router si collega e ricorda la rete per la prossima volta",
            "The router connects and remembers the network for next time"
        )
    )

    /**
     * Like the other properties, these are getters, so each read builds the text again instead of
     * returning a stored value.
     */
    @JvmStatic val setUp: String get() = L("Configura il router", "Set up your router")
    @JvmStatic val tryDemo: String get() = L("Prova senza router", "Try it without a router")

    /**
     * Tells that Pro is unlocked in the demo.
     */
    @JvmStatic
    val demoProUnlocked: String
        get() = L("Nella demo Pro è sbloccato.", "Pro is unlocked in the demo.")

    /**
     * Names the supported router families and marks one of them as still in testing.
     */
    @JvmStatic
    val routers: String
        get() = L(
            "Per GL.iNet, OpenWrt con travelmate e, in prova, ASUS serie Go.",
            "For GL.iNet, OpenWrt with travelmate and, in testing, the ASUS Go series."
        )
}
