/*
 * Builds the hotel sign-in caption as one string: a fixed explanation, then a rounded duration
 * sentence when the sign-in length in milliseconds is known, or else a note that the length will
 * be learned when learnsLength is set, then an optional Pro alert. Each sentence after the first
 * is appended with a leading space.
 */
package com.evdevik.routersync.ui

import com.evdevik.routersync.core.L
import kotlin.math.max

/**
 * The caption explaining hotel sign-in, with the sign-in length when it is known.
 */
object HotelLoginText {
    fun info(length: Long?, alertsWithPro: Boolean, learnsLength: Boolean): String = buildString {
        append(
            L(
                "Molti hotel chiedono di accettare le condizioni o il numero di camera, e dopo qualche ora lo richiedono. Accedi da qui: vale per tutti i dispositivi sul router.",
                "Many hotels ask you to accept their terms or enter your room number, and ask again after some hours. Sign in from here: it counts for every device on the router.",
            ),
        )
        if (length != null) {
            // Rounds to the nearest hour: 5,400,000 ms (1.5 h) gives 2, while 1,500,000 ms (25
            // min) gives 0 and falls to the minute branch.
            val hours = Math.round(length / 3_600_000.0).toInt()
            append(" ")
            if (hours > 0) {
                if (hours == 1) {
                    append(L("Qui l'accesso dura circa un'ora.", "Sign-in lasts about an hour here."))
                } else {
                    append(L("Qui l'accesso dura circa ${hours} ore.", "Sign-in lasts about $hours hours here."))
                }
            } else {
                // Floors the count at 1, so 20,000 ms still reads as about a minute.
                val minutes = max(1, Math.round(length / 60_000.0).toInt())
                if (minutes == 1) {
                    append(L("Qui l'accesso dura circa un minuto.", "Sign-in lasts about a minute here."))
                } else {
                    append(L("Qui l'accesso dura circa $minutes minuti.", "Sign-in lasts about $minutes minutes here."))
                }
            }
        } else if (learnsLength) {
            append(" ")
            append(
                L(
                    "Alla prima scadenza su questa rete RouterSync impara quanto dura l'accesso: dalla volta dopo ti avvisa.",
                    "The first time the sign-in runs out on this network, RouterSync learns how long it lasts: from then on it tells you.",
                ),
            )
        }
        // Appended whichever branch ran above; its text carries its own leading space.
        if (alertsWithPro) {
            append(L(" Con Pro RouterSync ti avvisa quando scade.", " With Pro, RouterSync tells you when it runs out."))
        }
    }
}
