package com.evdevik.routersync.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.math.ceil

/**
 * Carries a network from the device to the router.
 *
 * [platform] reads and joins the device's Wi-Fi; the driver made by
 * [makeClient] talks to the router.
 */
class Handoff(
    private val settings: RouterSettings,
    private val platform: WiFiPlatform,
    private val timing: Timing = Timing(),
    private val makeClient: (RouterSettings) -> RouterDriver = defaultClient,
    /** Suspends for the given number of seconds. */
    private val sleep: suspend (Double) -> Unit = defaultSleep,
    /** A monotonic "now", in seconds. */
    private val clock: () -> Double = defaultClock,
    /** Other SSIDs that also count as the router's Wi-Fi. */
    private val otherRouterSSIDs: List<String> = emptyList(),
) {
    /**
     * How long the handoff waits and how often it looks, in seconds.
     */
    data class Timing(
        val reachAttempts: Int = 20,
        val pollInterval: Double = 1.5,
        /**
         * The longest wait for the router to join the network; never less
         * than the driver's own [RouterDriver.handoffTimeout].
         */
        val connectTimeout: Double = 75.0,
        /**
         * How long a "failed" reading for the handed-over network is ignored.
         */
        val failureGrace: Double = 8.0,
        /**
         * How long the router's Wi-Fi must be missing before rejoining it.
         */
        val rejoinAfter: Double = 10.0,
        /**
         * The shortest wait before rejoining while the phone is off Wi-Fi.
         */
        val offWiFiGrace: Double = 20.0,
        val firstCheckLimit: Double = 6.0,
    )

    companion object {
        val defaultClient: (RouterSettings) -> RouterDriver = { RouterDrivers.make(it) }

        val defaultSleep: suspend (Double) -> Unit = { seconds ->
            if (seconds > 0) delay((seconds * 1000).toLong())
        }

        val defaultClock: () -> Double = { System.nanoTime() / 1_000_000_000.0 }
    }

    /**
     * Works out what to offer the router: the device's current network,
     * its password and, if asked, the device's MAC address.
     */
    suspend fun captureCurrentNetwork(
        remembered: (String) -> String?,
        prompt: suspend (String) -> String?,
        cloneMAC: Boolean,
        progress: (HandoffStep) -> Unit,
    ): HandoffTarget {
        progress(HandoffStep.ReadingNetwork)
        val network = platform.currentNetwork() ?: throw RouterSyncError.NotOnWiFi
        val routerSSID = settings.trimmedSSID
        // With no router SSID set, no network counts as the router's.
        if (routerSSID.isNotEmpty() && (network.ssid == routerSSID || otherRouterSSIDs.contains(network.ssid))) {
            throw RouterSyncError.AlreadyOnRouter(network.ssid)
        }

        var password: String? = null
        var source = HandoffTarget.PasswordSource.DEVICE
        if (network.security != CurrentNetwork.Security.OPEN) {
            // The platform is asked, and progress shown, only when no password is remembered.
            val known = remembered(network.ssid) ?: run {
                progress(HandoffStep.ReadingPassword(network.ssid))
                platform.knownPassword(network.ssid)
            }
            if (known == null) {
                password = prompt(network.ssid)
                source = HandoffTarget.PasswordSource.PERSON
            } else {
                password = known
            }
        }
        // An empty password counts as none.
        if (password?.isEmpty() == true) password = null

        val mac = if (cloneMAC) platform.currentMACAddress()?.let { MACAddress.normalize(it) } else null
        return HandoffTarget(network.ssid, password, network.security, mac, source)
    }

    /** Where the phone stands relative to the router's Wi-Fi, counting [otherRouterSSIDs] as the router. */
    private suspend fun routerPresence(routerSSID: String): WiFiPresence {
        val presence = platform.presence(routerSSID)
        if (presence != WiFiPresence.ELSEWHERE) return presence
        // Cancellation is rethrown so the catch-all never swallows it; any other failure falls
        // back to the platform's reading.
        val network = try { platform.currentNetwork() } catch (ce: CancellationException) { throw ce } catch (e: Exception) { null }
            ?: return presence
        return if (network.ssid in otherRouterSSIDs) WiFiPresence.ON else presence
    }

    /** Returns true only if the phone joined Wi-Fi to reach the router. */
    suspend fun reachRouter(client: RouterDriver, progress: (HandoffStep) -> Unit): Boolean {
        progress(HandoffStep.ReachingRouter)
        // When the router sends its password in the clear, join its Wi-Fi
        // first if the phone is on another network.
        if (settings.kind.sendsPasswordInClear) {
            if (isOffRouterWiFi() == true) {
                joinRouterWiFi(client, progress)
                return true
            }
            // When being off the router's Wi-Fi can't be confirmed, reachability decides.
            if (client.isReachable()) return false
            joinRouterWiFi(client, progress)
            return true
        }
        if (client.isReachable()) return false
        joinRouterWiFi(client, progress)
        return true
    }

    /**
     * Whether the phone is on a Wi-Fi network other than the router's.
     *
     * Null when no router SSID is set or the current network can't be read.
     */
    suspend fun isOffRouterWiFi(): Boolean? {
        val routerSSID = settings.trimmedSSID.ifEmpty { return null }
        // While this app holds the router's Wi-Fi the phone is on it,
        // whatever network it reports.
        if (platform.holdsRouterWiFi) return false
        val network = try { platform.currentNetwork() } catch (ce: CancellationException) { throw ce } catch (e: Exception) { null } ?: return null
        return network.ssid != routerSSID && network.ssid !in otherRouterSSIDs
    }

    suspend fun joinRouterWiFi(client: RouterDriver, progress: (HandoffStep) -> Unit) {
        val routerSSID = settings.trimmedSSID.ifEmpty { throw RouterSyncError.RouterWiFiNotConfigured }
        currentCoroutineContext().ensureActive()
        progress(HandoffStep.JoiningRouterWiFi(routerSSID))
        platform.join(routerSSID, settings.wifiPassword.ifEmpty { null })
        // Always at least one attempt; each waits up to 2 seconds for a reply, then 1 second.
        repeat(maxOf(timing.reachAttempts, 1)) {
            currentCoroutineContext().ensureActive()
            if (client.isReachable(2.0)) return
            sleep(1.0)
        }
        throw RouterSyncError.RouterUnreachable(client.displayHost)
    }

    /**
     * Hands [target] to the router and waits until the router reports being
     * connected to it.
     */
    suspend fun send(target: HandoffTarget, progress: (HandoffStep) -> Unit): HandoffResult {
        if (!settings.isConfigured) throw RouterSyncError.RouterNotConfigured

        val client = makeClient(settings)
        val routerPassword = settings.wifiPassword.ifEmpty { null }

        var wifiJoined = reachRouter(client, progress)

        progress(HandoffStep.LoggingIn)
        // A router that refuses sign-in from another network gets one retry
        // after joining its Wi-Fi.
        try {
            client.login()
        } catch (e: RouterSyncError) {
            // Retries only when the error refuses sign-in, the phone hasn't joined yet, and it is
            // known to be on another network; an unreadable network counts as no.
            if (!e.refusesSignIn || wifiJoined || isOffRouterWiFi() != true) throw e
            joinRouterWiFi(client, progress)
            wifiJoined = true
            progress(HandoffStep.LoggingIn)
            client.login()
        }

        var password = target.password
        // A network the router has saved already has its key there.
        val saved = try { client.savedNetworks() } catch (ce: CancellationException) { throw ce } catch (e: Exception) { null }
        val match = saved?.firstOrNull { it.ssid == target.ssid }
        // The router's saved key replaces the password when the password came from the router or
        // none is known.
        match?.let { if (target.passwordSource == HandoffTarget.PasswordSource.ROUTER || password == null) password = it.key }

        progress(HandoffStep.Scanning)
        val entries = (try { client.scan() } catch (ce: CancellationException) { throw ce } catch (e: Exception) { null } ?: emptyList())
            .filter { it.ssid == target.ssid }
        // The strongest entry is kept; when none is seen, connect is told the network was missing
        // from the scan.
        val seen = entries.maxByOrNull { it.signal }
        val seenOpen = entries.isNotEmpty() && entries.none { it.encrypted }
        // With no scan entry, the network's own reported security decides; with entries, a
        // password is wanted unless every entry is open or the network is open.
        val wantsPassword = if (entries.isEmpty()) target.security == CurrentNetwork.Security.SECURED else !seenOpen && target.security != CurrentNetwork.Security.OPEN

        // An open network gets no password, unless the person typed one in.
        if (seenOpen && target.passwordSource != HandoffTarget.PasswordSource.PERSON) password = null
        // A network the router has saved may go ahead without a password.
        if (wantsPassword && password == null && match == null) throw RouterSyncError.PasswordNeeded(target.ssid)

        progress(HandoffStep.Sending(target.ssid))
        client.connect(target.ssid, password, seen == null, target.clonedMAC)

        val waiting = if (client.restartsToApply) HandoffStep.RouterRestarting(target.ssid) else HandoffStep.WaitingForRouter(target.ssid)
        progress(waiting)

        // The interval is floored at 0.1 only for the counts derived from it, so the divisions
        // stay finite; the sleep still uses pollInterval as given.
        val interval = maxOf(timing.pollInterval, 0.1)
        val timeout = maxOf(timing.connectTimeout, client.handoffTimeout)
        // The poll count is the timeout in intervals, e.g. 75 / 1.5 = 50, and never less than one.
        val budget = maxOf(ceil(timeout / interval).toInt(), 1)
        // A "Failed" reading is ignored until this many polls have run, e.g. ceil(8 / 1.5) = 6.
        val failureThreshold = ceil(timing.failureGrace / interval).toInt()
        // Until a restarting router has gone quiet once, its readings are
        // ignored for the restart grace.
        var stranded = client.restartsToApply
        // The restart grace is a fixed 90 seconds turned into iterations, e.g. 90 / 1.5 = 60
        // polls.
        val restartGraceIterations = ceil(90.0 / interval).toInt()
        val routerSSID = settings.trimmedSSID
        // A router that restarts to apply the network gets at least 60 seconds of silence before
        // the phone rejoins its Wi-Fi.
        var rejoinAfter = if (client.restartsToApply) maxOf(timing.rejoinAfter, 60.0) else timing.rejoinAfter
        var lostWifiSince: Double? = null
        var lastPresence = WiFiPresence.ON
        var rejoinAttempts = 0
        val deadline = clock() + timeout
        var timedOut = false

        for (i in 0 until budget) {
            // timedOut is set after this check, so one more poll runs after the deadline passes
            // before the loop stops.
            if (timedOut) break
            timedOut = timedOut || clock() >= deadline
            currentCoroutineContext().ensureActive()
            sleep(timing.pollInterval)
            // Once the Wi-Fi has gone quiet, re-read where the phone stands.
            if (lostWifiSince != null && lastPresence != WiFiPresence.ON && lastPresence != WiFiPresence.UNKNOWN) {
                lastPresence = routerPresence(routerSSID)
            }
            // While the phone is on another network, the router is not polled.
            val status = if (lastPresence == WiFiPresence.ELSEWHERE) null
            else try { client.repeaterStatus() } catch (ce: CancellationException) { throw ce } catch (e: Exception) { null }
            if (status != null) {
                lostWifiSince = null
                lastPresence = WiFiPresence.ON
                if (!stranded || i >= restartGraceIterations) {
                    // A status naming another network is not treated as a failure for the target.
                    val noLongerTheAnswer = status.ssid != null && status.ssid != target.ssid
                    if (status.isConnected && status.ssid == target.ssid) {
                        return HandoffResult(target.ssid, status, wifiJoined, password, WiFiBand.upstream(entries))
                    }
                    if (status.state == RepeaterStatus.State.Failed && !noLongerTheAnswer && i >= failureThreshold) {
                        throw RouterSyncError.ConnectFailed(target.ssid)
                    }
                }
                continue
            }
            stranded = false
            // The router is silent: track how long, and rejoin its Wi-Fi
            // once the silence has lasted long enough.
            if (routerSSID.isEmpty()) continue
            val wasSilent = lostWifiSince != null
            // The first silent poll records when the silence began and reads where the phone
            // stands.
            val since = lostWifiSince ?: clock().also { lostWifiSince = it; lastPresence = routerPresence(routerSSID) }
            // While the phone still reads as on the router's Wi-Fi, its standing is read again on
            // each silent poll.
            if (wasSilent && lastPresence == WiFiPresence.ON) lastPresence = routerPresence(routerSSID)
            val lostFor = clock() - since
            val keepTrying: Boolean = when (lastPresence) {
                WiFiPresence.ON -> false
                WiFiPresence.ELSEWHERE, WiFiPresence.UNKNOWN -> lostFor >= rejoinAfter
                WiFiPresence.OFF_WIFI -> lostFor >= maxOf(rejoinAfter, timing.offWiFiGrace)
            }
            // At most four rejoins per handoff.
            if (keepTrying && rejoinAttempts < 4) {
                rejoinAttempts += 1
                progress(HandoffStep.JoiningRouterWiFi(routerSSID))
                try {
                    platform.join(routerSSID, routerPassword)
                    lastPresence = WiFiPresence.ON
                } catch (e: RouterSyncError.JoinRouterManually) {
                    throw e
                } catch (e: RouterSyncError.JoinDeclined) {
                    throw RouterSyncError.LeftRouterWiFi(routerSSID)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    // A failed join doubles the silence needed before the next try.
                    rejoinAfter *= 2
                }
                // The silence is measured again from the rejoin.
                lostWifiSince = clock()
                progress(waiting)
            }
        }

        // Out of time while the phone was off the router's Wi-Fi.
        if ((lastPresence == WiFiPresence.ELSEWHERE || lastPresence == WiFiPresence.OFF_WIFI) && routerSSID.isNotEmpty()) {
            throw RouterSyncError.LeftRouterWiFi(routerSSID)
        }
        throw RouterSyncError.ConnectTimedOut(target.ssid)
    }

}
