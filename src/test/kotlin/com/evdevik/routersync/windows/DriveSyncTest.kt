/*
 * Runs Drive sync end to end against a local Python server started from stubs/google, on a free
 * port, with WindowsGoogleAuth doing the sign-in. The consent "browser" is a lambda that fetches
 * the consent URL, so sign-in needs no person, and it counts each consent. Each test enables
 * DriveSyncController over a test model and store, then reads Drive back through a separate
 * DriveCloudStore, as another copy of the app would. The server process and the coroutine scope
 * are per test instance, and stop() ends both.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.DriveCloudStore
import com.evdevik.routersync.core.DriveSyncController
import com.evdevik.routersync.core.MemoryKeyValueStore
import com.evdevik.routersync.core.MemorySecretStore
import com.evdevik.routersync.core.SyncStatus
import com.evdevik.routersync.core.TestRouter
import com.evdevik.routersync.core.TestWiFi
import com.evdevik.routersync.core.UrlConnectionTransport
import com.evdevik.routersync.core.testModel
import com.evdevik.routersync.core.testStore
import com.evdevik.routersync.core.travelRouter
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Drive sync with WindowsGoogleAuth, both pointed at the Google stand-in (stubs/google). */
class DriveSyncTest {
    /**
     * Binding port 0 lets the OS pick a free port, and the socket is closed at once so the server
     * can take it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val google = ProcessBuilder("python3", File("stubs/google/google.py").absolutePath, "--port", "$port")
        .redirectErrorStream(true).start()
        .also { check("stand-in" in it.inputStream.bufferedReader().readLine().orEmpty()) { "the Google stand-in did not start" } }
    /**
     * The sync controllers launch on this scope, and stop() cancels it after each test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /** Consent pages opened; the "browser" follows the stand-in's redirect to the loopback address. */
    private var consents = 0
    private val secrets = MemorySecretStore()
    /**
     * The browser lambda counts consents and reads the page; URL.readBytes follows the redirect
     * back to the app's loopback listener.
     */
    private val auth = WindowsGoogleAuth(secrets) { url -> consents++; URL(url).readBytes() }
    /**
     * This store already holds travelRouter, and enabling sync uploads it.
     */
    private val store = testStore()
    private val drive = DriveSyncController(testModel(TestWiFi(), TestRouter(), store), auth, MemoryKeyValueStore(), scope)

    /**
     * Init blocks run in declaration order, so this runs after auth and drive are built; only
     * reads of the property made after construction see this address.
     */
    init { System.setProperty("routersync.google", "http://127.0.0.1:$port") }

    @AfterTest
    fun stop() { scope.cancel(); google.destroy(); google.waitFor() }

    /** What Drive holds now, as another copy of the app reads it. */
    private suspend fun remote() = DriveCloudStore({ auth.token(false)!! }, UrlConnectionTransport()).also { it.pull() }

    @Test
    fun `enabling signs in, uploads the routers, and a second PC pulls them back`() = runBlocking {
        // The first enable signs in interactively, so exactly one consent page opens.
        assertTrue(drive.enable())
        assertEquals(1, consents)
        assertIs<SyncStatus.Synced>(drive.status.value)
        // The uploaded routers list is checked as a string that contains the router's id.
        assertTrue(travelRouter.id in remote().string("routers.list").orEmpty())

        // testStore(null) starts with no router, so the only router it can end up with is the
        // pulled one.
        val other = testStore(null)
        // A second auth with its own empty secrets, so it signs in afresh; its browser lambda does
        // not add to consents.
        val otherAuth = WindowsGoogleAuth(MemorySecretStore()) { URL(it).readBytes() }
        assertTrue(DriveSyncController(testModel(TestWiFi(), TestRouter(), other), otherAuth, MemoryKeyValueStore(), scope).enable())
        // Enabling on the second PC pulls the router named "Travel" into its store.
        assertEquals(listOf("Travel"), other.routers.map { it.name })
    }

    @Test
    fun `passwords go to Drive only while that is on`() = runBlocking {
        // Router secrets are stored on Drive under this key, built from the router id.
        val key = "secret.router.${travelRouter.id}.adminPassword"
        drive.enable()
        // By default no password is uploaded.
        assertNull(remote().string(key))
        drive.setPasswords(true)
        // The change takes effect only on the next sync, hence syncNow after each toggle.
        drive.syncNow()
        assertEquals("admin", remote().string(key))
        drive.setPasswords(false)
        drive.syncNow()
        // Turning the option off removes the value already on Drive, not just further uploads.
        assertNull(remote().string(key))
    }

    @Test
    fun `a revoked sign-in is forgotten and asks to sign in again`() = runBlocking {
        drive.enable()
        // Revokes the refresh token that WindowsGoogleAuth stored under "google.refresh", by
        // calling the server's revoke endpoint directly.
        val revoke = URL("http://127.0.0.1:$port/revoke?token=${secrets.string("google.refresh")}").openConnection() as HttpURLConnection
        revoke.requestMethod = "POST"
        assertEquals(200, revoke.responseCode)

        // A non-interactive sync cannot sign in again, so it ends in NeedsSignIn and drops the
        // revoked token.
        drive.syncNow()
        assertEquals(SyncStatus.NeedsSignIn, drive.status.value)
        assertNull(secrets.string("google.refresh"))
        // An interactive sync opens a second consent and succeeds.
        assertTrue(drive.syncNow(interactive = true))
        assertEquals(2, consents)
    }
}
