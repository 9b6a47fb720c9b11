package com.evdevik.routersync.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the model of a running demo. [signIn] stands in for signing on at the portal:
 * it clears the portal and checks the internet again.
 */
class DemoSession {
    private val _model = MutableStateFlow<RouterSyncModel?>(null)
    val model: StateFlow<RouterSyncModel?> = _model.asStateFlow()

    /** True while a demo is running. */
    val isActive: Boolean get() = _model.value != null

    /**
     * Replaced on each start, so a new demo never inherits a raised portal.
     */
    private var portal = DemoPortal()

    /**
     * Start the walkthrough and hand back its model.
     * A session already running is returned as it is.
     */
    fun start(pause: suspend (Long) -> Unit = { delay(it) }): RouterSyncModel {
        // The running model is returned unchanged and the new pause is ignored.
        _model.value?.let { return it }
        val fresh = DemoPortal()
        portal = fresh
        val built = Demo.makeModel(portal = fresh, isPro = true, pause = pause)
        _model.value = built
        return built
    }

    fun stop() {
        _model.value = null
    }

    suspend fun signIn() {
        // The portal is cleared first so the check sees it gone; with no demo running, nothing is
        // checked.
        portal.required = false
        _model.value?.checkInternet()
    }
}
