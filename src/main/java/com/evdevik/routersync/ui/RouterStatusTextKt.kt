@file:JvmName("RouterStatusTextKt")

package com.evdevik.routersync.ui

import com.evdevik.routersync.core.HandoffStage
import com.evdevik.routersync.core.L
import kotlin.ranges.coerceAtLeast

/**
 * A relative time, such as "20 minuti fa" / "20 minutes ago".
 */
fun relativeTime(millis: Long, now: Long): String {
    // Integer division truncates, so 119 s counts as 1 minute. A negative gap clamps to 0.
    val minutes = ((now - millis) / 60000).coerceAtLeast(0)
    val hours = minutes / 60
    val days = hours / 24
    return when {
        minutes < 1 -> L("adesso", "just now")
        minutes < 60 -> if (minutes == 1L) L("1 minuto fa", "1 minute ago")
        else L("$minutes minuti fa", "$minutes minutes ago")
        // 90 minutes gives 1 hour. 24–47 hours give days = 1, which reads "yesterday", and 50
        // hours give 2 days.
        hours < 24 -> if (hours == 1L) L("1 ora fa", "1 hour ago")
        else L("$hours ore fa", "$hours hours ago")
        days == 1L -> L("ieri", "yesterday")
        else -> L("$days giorni fa", "$days days ago")
    }
}

/**
 * The title of a handoff stage.
 */
val HandoffStage.progressTitle: String
    get() = when (this) {
        HandoffStage.NETWORK ->
            L("Leggo la rete", "Reading the network")
        HandoffStage.ROUTER_WIFI ->
            L("Wi-Fi del router", "Router's Wi-Fi")
        HandoffStage.SENDING ->
            L("Passo al router", "Handing to the router")
        HandoffStage.ONLINE ->
            L("Collegamento", "Connecting")
    }
