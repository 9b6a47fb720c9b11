package com.evdevik.routersync.windows

import com.evdevik.routersync.core.KeyValueStore
import com.evdevik.routersync.core.get
import com.evdevik.routersync.core.int
import com.evdevik.routersync.core.parseJson
import com.evdevik.routersync.core.str
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Looks for a newer build in the feed on the program's site, at most once a day. The time of the
 * last successful check and the feed it read are kept in [prefs], so an offer outlives a restart.
 */
class UpdateCheck(private val prefs: KeyValueStore) {
    private val _available = MutableStateFlow(stored())

    /** A newer build than this one, with a download on the site; null when there is none. */
    val available: StateFlow<AvailableUpdate?> = _available.asStateFlow()

    /** Reads the feed unless the last successful check is less than a day old. A failed read changes nothing. */
    suspend fun checkIfDue() {
        val last = prefs.getString(KEY_CHECKED)?.toLongOrNull()
        val now = System.currentTimeMillis()
        if (last != null && now - last in 0 until DAY_MS) return
        val feed = runCatching { withContext(Dispatchers.IO) { readFeed() } }.getOrNull() ?: return
        prefs.putString(KEY_BUILD, feed.build.toString())
        prefs.putString(KEY_VERSION, feed.version)
        prefs.putString(KEY_URL, feed.url)
        prefs.putString(KEY_CHECKED, now.toString())
        _available.value = stored()
    }

    /** What the last feed offered: only a newer build than this one, whose download is on the site. */
    private fun stored(): AvailableUpdate? {
        val build = prefs.getString(KEY_BUILD)?.toIntOrNull() ?: return null
        val update = AvailableUpdate(build, prefs.getString(KEY_VERSION) ?: return null, prefs.getString(KEY_URL) ?: return null)
        // An offer that this build has caught up with is dropped.
        return update.takeIf { it.build > BuildInfo.build && isSiteDownload(it.url) }
    }

    /** The feed's build, version and download; a relative download address counts from the feed's. */
    private fun readFeed(): AvailableUpdate? {
        val address = URI(site()).resolve(FEED_PATH)
        val conn = address.toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 15_000
        try {
            if (conn.responseCode != 200) return null
            val json = parseJson(conn.inputStream.use { it.readBytes() })
            val url = json["url"].str ?: return null
            return AvailableUpdate(json["build"].int ?: return null, json["version"].str ?: return null, address.resolve(url).toString())
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** The program's site; the system property `routersync.site` points the check at another address. */
        private const val SITE = "https://routersync.example"
        private const val FEED_PATH = "/update/windows.json"
        private const val DAY_MS = 24 * 3600_000L
        private const val KEY_CHECKED = "update.checkedAt"
        private const val KEY_BUILD = "update.build"
        private const val KEY_VERSION = "update.version"
        private const val KEY_URL = "update.url"

        private fun site(): String = System.getProperty("routersync.site")?.takeIf { it.isNotBlank() } ?: SITE

        /** The scheme, host and port of [address]; null when it is no web address. */
        private fun origin(address: String): String? = runCatching {
            val u = URI(address).toURL()
            "${u.protocol}://${u.host.lowercase()}:${if (u.port < 0) u.defaultPort else u.port}"
        }.getOrNull()

        /** True when [url] is on the site: the same scheme, host and port. */
        fun isSiteDownload(url: String): Boolean = origin(url)?.let { it == origin(site()) } ?: false
    }
}
