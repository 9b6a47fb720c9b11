package com.evdevik.routersync.core

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Backup opzionale su Google Drive.
 *
 * • Il token arriva da [GoogleAuth].
 * • Le richieste a Drive passano da [HttpTransport] tramite [DriveCloudStore].
 */
class DriveSyncController(
    private val model: RouterSyncModel,
    private val auth: GoogleAuth,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
    private val transport: HttpTransport = UrlConnectionTransport(),
    /** Debounce delle scritture (ms). */
    internal val pushDelayMillis: Long = 2000,
) {
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Off)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    private val _enabled = MutableStateFlow(prefs.getBoolean("sync.drive"))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _passwords = MutableStateFlow(prefs.getBoolean("sync.drive.passwords"))
    val passwords: StateFlow<Boolean> = _passwords.asStateFlow()

    private var cloud: DriveCloudStore? = null
    private var token: String? = null
    private var pushJob: Job? = null
    private val lock = Mutex()

    /** Stato di partenza: se era attivo, prova un sync silenzioso. */
    fun start() {
        if (!auth.isAvailable) _status.value = SyncStatus.Unavailable
        // The start-up sync is non-interactive, so it never opens a sign-in dialog.
        if (_enabled.value && auth.isAvailable) scope.launch { syncNow(false) }
    }

    /**
     * Attiva il backup Drive. Tenta un accesso interattivo se serve. Ritorna `true` su successo.
     */
    suspend fun enable(): Boolean {
        if (!auth.isAvailable) {
            _status.value = SyncStatus.Unavailable
            return false
        }
        _enabled.value = true
        prefs.putBoolean("sync.drive", true)
        val ok = syncNow(interactive = true)
        if (ok) return true
        val s = _status.value
        if (s == SyncStatus.NeedsSignIn || s == SyncStatus.Unavailable) {
            disable()
            // `disable()` overwrites the status with Off/Unavailable; restoring `s` keeps the real
            // reason (sign-in or unavailability) visible to the UI.
            _status.value = s // riespone l'ostacolo
        }
        return false
    }

    /** Disattiva: scollega il cloud e dimentica il token. Non tocca l'account. */
    fun disable() {
        _enabled.value = false
        prefs.putBoolean("sync.drive", false)
        pushJob?.cancel()
        model.store.detach()
        cloud = null
        token = null
        _status.value = if (auth.isAvailable) SyncStatus.Off else SyncStatus.Unavailable
    }

    /** Porta le password dentro/fuori dal backup. */
    fun setPasswords(on: Boolean) {
        _passwords.value = on
        prefs.putBoolean("sync.drive.passwords", on)
        // Without an attached cloud, the flag only takes effect at the next `attach`, which reads
        // `_passwords`.
        if (cloud != null) {
            model.store.setSyncsSecrets(on)
            model.reloadFromStore() // riapplica
            schedulePush(immediate = true)
        }
    }

    /**
     * Un giro di sync. `interactive` permette a [GoogleAuth] di aprire un dialogo di accesso.
     * Salvo la cancellazione, non lancia: ogni esito entra in [status].
     */
    suspend fun syncNow(interactive: Boolean = false): Boolean =
        lock.withLock {
            // Checked inside the lock so a push queued before `disable()` does nothing once it
            // gets the lock.
            if (!_enabled.value) return false
            _status.value = SyncStatus.Working
            try {
                var t = auth.token(interactive)
                if (t == null) {
                    _status.value = SyncStatus.NeedsSignIn
                    return false
                }
                token = t
                try {
                    exchange()
                } catch (e: DriveAuthError) {
                    // Token rifiutato: un solo nuovo tentativo silenzioso con un token rinnovato.
                    t = auth.token(false, true)
                        ?: throw DriveAuthError()
                    token = t
                    exchange()
                }
                _status.value = SyncStatus.Synced(System.currentTimeMillis())
                true
            } catch (e: DriveAuthError) {
                token = null
                _status.value = SyncStatus.NeedsSignIn
                false
            } catch (e: GoogleUnavailableError) {
                _status.value = SyncStatus.Unavailable
                false
            } catch (e: GoogleUnreachableError) {
                _status.value = SyncStatus.Failed(UNREACHABLE)
                false
            } catch (e: DriveHTTPError) {
                _status.value = SyncStatus.Failed(
                    L(
                        "Google Drive ha risposto con un errore (${e.status}). Riprova più tardi.",
                        "Google Drive returned an error (${e.status}). Try again later.",
                    )
                )
                false
            } catch (e: IOException) {
                _status.value = SyncStatus.Failed(UNREACHABLE)
                false
            } catch (e: CancellationException) {
                // Must come before the generic `Exception` catch, otherwise a cancelled push job
                // would be swallowed and reported as a Drive failure.
                throw e
            } catch (e: Exception) {
                _status.value = SyncStatus.Failed(
                    L(
                        "Google Drive ha dato una risposta che RouterSync non conosce. Riprova più tardi.",
                        "Google Drive gave an answer RouterSync doesn't know. Try again later.",
                    )
                )
                false
            }
        }

    /**
     * Il giro vero e proprio, col token già in mano. Al primo accoppiamento: pull, aggancio e
     * push del locale; poi pull e, se c'è del locale non inviato, push.
     */
    private suspend fun exchange() {
        val c = cloud
        if (c == null) {
            val fresh = DriveCloudStore(::currentToken, transport)
            fresh.pull()
            model.store.attach(fresh, _passwords.value)
            // Local edits trigger a debounced push of `pushDelayMillis` (2000 ms by default), not
            // an immediate one.
            fresh.setOnDirty { schedulePush(immediate = false) }
            // Assigned only after `pull` and `attach` succeed, so if they throw, the next round
            // retries the first pairing.
            cloud = fresh
            fresh.push()
            model.reloadFromStore()
            if (!fresh.hasUnsentChanges) model.store.cloudCaughtUp()
            return
        }
        apply(c.pull())
        if (c.hasUnsentChanges) apply(c.push())
        // Mark the store caught up only when no local changes remain unsent.
        if (!c.hasUnsentChanges) model.store.cloudCaughtUp()
    }

    /** Applica le chiavi remote cambiate e ricarica il modello se serve. */
    private fun apply(keys: List<String>) {
        // Skip the reload when there are no keys or the store reports no effective change.
        if (keys.isEmpty() || !model.store.cloudDidChange(keys)) return
        model.reloadFromStore()
    }

    /** Pianifica una scrittura (debounce): annulla quella già in attesa. */
    private fun schedulePush(immediate: Boolean) {
        // Each call restarts the debounce. A push that is already running is cancelled, and the
        // lock is released through `withLock`.
        pushJob?.cancel()
        pushJob = scope.launch {
            if (!immediate) delay(pushDelayMillis)
            syncNow(false)
        }
    }

    private companion object {
        /**
         * This is a getter, so each use builds a new `L`.
         */
        val UNREACHABLE get() = L(
            "Google non risponde da questa rete.",
            "Google isn't responding from this network.",
        )
    }

    /**
     * A token cleared by `disable()` or a failed sign-in surfaces as `DriveAuthError`, which
     * `syncNow` maps to NeedsSignIn.
     */
    private suspend fun currentToken(): String = token ?: throw DriveAuthError()
}
