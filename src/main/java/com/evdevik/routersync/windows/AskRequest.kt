package com.evdevik.routersync.windows

import kotlinx.coroutines.CompletableDeferred

/**
 * What the engine asks of the person about the network `ssid`.
 *
 * `answer` is completed with the person's [Choice].
 */
class AskRequest(
    val ssid: String,
    val answer: CompletableDeferred<Choice>
)

/** The person's answer to an [AskRequest]: hand the network to the router, not now, or never for it. */
enum class Choice { PASS, LATER, NEVER }
