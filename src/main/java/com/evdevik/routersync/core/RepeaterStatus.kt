package com.evdevik.routersync.core

import kotlinx.serialization.json.JsonElement

/** State of the router's uplink connection. */
data class RepeaterStatus(
    val state: State,
    val ssid: String? = null,
    val ipAddress: String? = null,
    private val gateway: String? = null,
    val signal: Int? = null,
) {
    sealed interface State {
        data object Initializing : State
        data object Idle : State
        data object Connecting : State
        data object Connected : State
        data object Failed : State
        data object Online : State
        data class Unknown(val code: Int) : State

        companion object {
            /**
             * Codes -1 through 4 are known; any other code is kept as Unknown with its raw value
             * rather than rejected.
             */
            fun of(code: Int): State = when (code) {
                -1 -> Initializing
                0 -> Idle
                1 -> Connecting
                2 -> Connected
                3 -> Failed
                4 -> Online
                else -> Unknown(code)
            }
        }
    }

    /**
     * Online counts as connected too; Failed and Connecting do not.
     */
    val isConnected: Boolean get() = state == State.Connected || state == State.Online

    /**
     * A one-line human summary. When the router reported an SSID, it names
     * the network instead of giving the generic text.
     */
    val summary: String
        get() = when (state) {
            State.Connected, State.Online -> ssid?.let { L("Collegato a «$it»", "Connected to “$it”") } ?: L("Collegato", "Connected")
            State.Connecting -> ssid?.let { L("Si sta collegando a «$it»", "Connecting to “$it”") } ?: L("Si sta collegando", "Connecting")
            State.Failed -> ssid?.let { L("Non riesce a collegarsi a «$it»", "Can't connect to “$it”") } ?: L("Collegamento non riuscito", "Connection failed")
            else -> L("Nessuna rete collegata", "No network connected")
        }

    companion object {
        /**
         * Parse a status result. Missing keys yield null; a missing state
         * counts as Idle and an empty SSID as none.
         */
        fun fromJson(json: JsonElement): RepeaterStatus {
            val ssid = json["ssid"].str
            val ipv4 = json["ipv4"]
            val ip = ipv4["ip"].str
            // A missing or non-integer state becomes 0, so it parses as Idle.
            val code = json["state"].int ?: 0
            return RepeaterStatus(
                state = State.of(code),
                ssid = ssid?.takeIf { it.isNotEmpty() },
                ipAddress = ip?.substringBefore('/'),
                gateway = ipv4["gateway"].str,
                signal = json["signal"].int,
            )
        }
    }
}
