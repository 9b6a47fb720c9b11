/*
 * Turns the result of a router check into what the setup wizard's check step shows: a status line
 * and the buttons it offers. `of` maps a `Result` to one of four states, and `message` and
 * `buttons` follow from that state. `SetupButton` gives each button a title in Italian or English
 * through `L`.
 */
package com.evdevik.routersync.windows

import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncError

/** What the check step shows: its status line plus the buttons worth offering. */
internal sealed interface SetupCheck {
    /**
     * Only `FromItsWiFi` gets its text here; `Passed` and `Failed` override it, and `Running` has
     * none.
     */
    val message: String? get() = if (this == FromItsWiFi) L(
        "Il router si raggiunge dal suo Wi-Fi: lo provo quando ci sarai.",
        "The router answers from its own Wi-Fi: RouterSync will check it once you're on it.",
    ) else null
    val buttons: List<SetupButton>
        get() = when (this) {
            // No buttons appear while the check runs.
            Running -> emptyList()
            is Passed, FromItsWiFi -> listOf(SetupButton.CONTINUE)
            is Failed -> listOf(SetupButton.RETRY, SetupButton.EDIT, SetupButton.CONTINUE_ANYWAY)
        }

    data object Running : SetupCheck
    data object FromItsWiFi : SetupCheck
    data class Passed(override val message: String) : SetupCheck
    data class Failed(override val message: String) : SetupCheck

    companion object {
        fun of(result: Result<String>): SetupCheck {
            // On success, the returned string becomes the `Passed` message.
            val error = result.exceptionOrNull() ?: return Passed(result.getOrThrow())

            // An unreachable router leads to `FromItsWiFi`, so it offers Continue rather than
            // Retry. Other errors use their message, or the class's simple name if there is none.
            return if (error is RouterSyncError.RouterUnreachable) FromItsWiFi else if (error is RouterSyncError.WrongRouterPassword) Failed(
                L(
                    "Il router ha rifiutato la password di amministrazione: correggila con «Modifica».",
                    "The router rejected the admin password: fix it with “Edit”.",
                ),
            ) else Failed(error.message ?: error.javaClass.simpleName)
        }
    }
}

/** The buttons the check step can offer, with their titles. */
internal enum class SetupButton(private val italian: String, private val english: String) {
    CONTINUE("Continua", "Continue"),
    RETRY("Riprova", "Retry"),
    EDIT("Modifica", "Edit"),
    CONTINUE_ANYWAY("Continua comunque", "Continue anyway");

    val title: String get() = L(italian, english)
}
