package com.evdevik.routersync.core

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Guesses the router's address from the host's own network interfaces: the first
 * host (`.1`) of the first private IPv4 subnet found.
 *
 * Loopback, virtual and tunnel interfaces are skipped or sorted last, and among
 * physical interfaces Wi-Fi (`en0`/`wl*`) is preferred over Ethernet.
 */
object LocalNetwork {

    private class Found(val name: String, val address: Long, val mask: Long)

    /** The router's guessed IPv4 address (`<net>.1`), or null if undetectable. */
    fun gatewayGuess(): String? {
        val found = ArrayList<Found>()
        // A failure to enumerate the interfaces counts as "undetectable".
        val interfaces =
            runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull()
                ?: return null

        for (nic in interfaces) {
            // An interface whose status query throws is skipped.
            if (!runCatching { nic.isUp && !nic.isLoopback && !nic.isVirtual }.getOrDefault(false)) {
                continue
            }
            for (iface in nic.interfaceAddresses) {
                val ipv4 = iface.address as? Inet4Address ?: continue
                val prefix = iface.networkPrefixLength.toInt()
                if (prefix <= 0 || prefix >= 32) continue // skip host routes and "everything"
                val ip = ipv4.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
                // For /24 this is 0xFFFFFF00; the final `and` trims the bits shifted past 32.
                val mask = (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
                found.add(Found(nic.name, ip, mask))
            }
        }

        // Wi-Fi first, then wired, then anything else likely physical; virtual/tunnel last.
        // Only the RFC-1918 ranges routers are addressed on are considered.
        val candidate = found.sortedBy { rank(it.name) }.firstOrNull {
            // sortedBy is stable, so interfaces of equal rank keep their enumeration order.
            val a = it.address shr 24
            val b = (it.address shr 16) and 0xFF
            a == 10L ||
                (a == 172L && b in 16..31) ||
                (a == 192L && b == 168L)
        } ?: return null

        // The first host of the subnet: `.1` of the network.
        val network = candidate.address and candidate.mask
        val gateway = network + 1
        val a = (gateway shr 24) and 0xFF
        val b = (gateway shr 16) and 0xFF
        val c = (gateway shr 8) and 0xFF
        val d = gateway and 0xFF
        return "$a.$b.$c.$d"
    }

    /** Lower sorts first: Wi-Fi, then wired, then other physical, then virtual/tunnels. */
    @JvmStatic
    internal fun rank(name: String): Int = when {
        // Exactly "en0" ranks ahead of the other en* interfaces, which count as wired.
        name == "en0" || name.startsWith("wl") -> 0
        name.startsWith("en") || name.startsWith("eth") -> 1
        listOf("lo", "utun", "tun", "awdl", "llw", "bridge", "rmnet", "p2p")
            .any { name.startsWith(it) } -> 9
        else -> 5
    }
}
