/*
 * Checks UpdateCheck against a local Python site script that serves a JSON feed file the tests
 * rewrite. Each instance picks a free port, starts the script on that port, waits for its startup
 * line and points the routersync.site system property at it, and stop clears the property and ends
 * the process after each test. publish writes the feed, and the tests then check which offer
 * UpdateCheck exposes, whether the offer persists in prefs, when a new check is due, and which
 * download URLs count as the site's own.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.MemoryKeyValueStore
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The update check against the stand-in site (stubs/site/site.py), serving a feed the test writes. */
class UpdateCheckTest {
    private val feed = File.createTempFile("feed", ".json").apply { deleteOnExit() }
    /**
     * Binding port 0 lets the system choose a free port; the socket is closed at once so that the
     * script can bind that port itself.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val site = "http://127.0.0.1:$port"
    private val prefs = MemoryKeyValueStore()
    /**
     * Merging stderr into stdout means the first line read in init also captures any error the
     * script prints while starting.
     */
    private val process = ProcessBuilder("python3", File("stubs/site/site.py").absolutePath, "--port", "$port", "--feed", feed.path)
        .redirectErrorStream(true).start()

    init {
        // The stand-in prints one line once it listens.
        check("stand-in" in process.inputStream.bufferedReader().readLine().orEmpty()) { "the stand-in site did not start" }
        // UpdateCheck reads this property to find its site; the last test clears it and expects
        // the default site to be used.
        System.setProperty("routersync.site", site)
    }

    @AfterTest
    fun stop() {
        // Clearing the property and waiting for the process to exit keep one test's site from
        // leaking into the next test.
        System.clearProperty("routersync.site")
        process.destroy()
        process.waitFor()
    }

    /**
     * By default the feed's URL is a relative path, and the expected offer prefixes it with the
     * site, so a relative URL resolves against the site.
     */
    private fun publish(build: Int, url: String = "/download/RouterSync.msi") =
        feed.writeText("""{"build": $build, "version": "1.$build", "url": "$url"}""")

    @Test
    fun `offers a newer build from the site and keeps the offer across a restart`() = runBlocking {
        publish(BuildInfo.build + 1)
        val check = UpdateCheck(prefs)
        check.checkIfDue()
        val offer = AvailableUpdate(BuildInfo.build + 1, "1.${BuildInfo.build + 1}", "$site/download/RouterSync.msi")
        assertEquals(offer, check.available.value)
        // A fresh UpdateCheck over the same prefs exposes the same offer without checking again,
        // which shows the offer is stored in prefs.
        assertEquals(offer, UpdateCheck(prefs).available.value)
    }

    @Test
    fun `offers nothing for the same build and checks again only when due`() = runBlocking {
        publish(BuildInfo.build)
        val check = UpdateCheck(prefs)
        check.checkIfDue()
        assertNull(check.available.value)
        publish(BuildInfo.build + 1)
        check.checkIfDue()
        // The newer build published just before is not seen, because the previous check recorded
        // its time and a day has not yet passed.
        assertNull(check.available.value, "checked less than a day ago")
        // Backdating checkedAt by 25 × 3,600,000 ms, which is 25 hours, puts the last check more
        // than a day in the past, so the next call checks again.
        prefs.putString("update.checkedAt", (System.currentTimeMillis() - 25 * 3600_000L).toString())
        check.checkIfDue()
        assertEquals(BuildInfo.build + 1, check.available.value?.build)
    }

    @Test
    fun `refuses a download from another host`() = runBlocking {
        assertTrue(UpdateCheck.isSiteDownload("$site/download/RouterSync.msi"))
        // The same port on a different host is rejected, as is the same host over a different
        // scheme on the next line.
        assertFalse(UpdateCheck.isSiteDownload("http://downloads.example:$port/RouterSync.msi"))
        assertFalse(UpdateCheck.isSiteDownload("https://127.0.0.1:$port/RouterSync.msi"), "another scheme")
        // A feed naming an off-site URL produces no offer, even though its build is newer.
        publish(BuildInfo.build + 1, "http://downloads.example/RouterSync.msi")
        val check = UpdateCheck(prefs)
        check.checkIfDue()
        assertNull(check.available.value)
        System.clearProperty("routersync.site")
        assertTrue(UpdateCheck.isSiteDownload("https://routersync.example/download/RouterSync.msi"), "the real site by default")
    }
}
