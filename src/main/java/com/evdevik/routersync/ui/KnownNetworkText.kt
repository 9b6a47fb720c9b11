package com.evdevik.routersync.ui

import com.evdevik.routersync.core.L

/**
 * Microcopy for the per-network modals: using, unlocking and forgetting a network
 * the router already knows.
 */
object KnownNetworkText {

	/**
	 * Italian quotes the name with «», English with curly quotes.
	 */
	fun useTitle(ssid: String): String =
		L("Usare «$ssid» sul router?", "Use “$ssid” on the router?")

	/**
	 * Computed on each read, so L is called every time instead of once when the object is created.
	 */
	val useBody: String
		get() = L(
			"Il router usa la password che ha già salvato per questa rete.",
			"The router uses the password it already saved for this network.",
		)

	val useButton: String
		get() = L("Usa", "Use")

	fun useLabel(ssid: String): String = L("Usa «$ssid»", "Use “$ssid”")

	fun unlockLabel(ssid: String): String =
		L("«$ssid»: sblocca con RouterSync Pro", "“$ssid”: unlock with RouterSync Pro")

	fun forgetTitle(ssid: String): String =
		L("Dimenticare «$ssid»?", "Forget “$ssid”?")

	/**
	 * The consequence of forgetting: either the network only leaves the app's own
	 * list, or the router removes the network and its password.
	 */
	fun forgetBody(appKeepsList: Boolean): String =
		if (appKeepsList) {
			L(
				"RouterSync la toglie dal suo elenco: sul router non cambia niente.",
				"RouterSync removes it from its list: nothing changes on the router.",
			)
		} else {
			L(
				"Il router toglie la rete e la sua password: per riusarla dovrai passargliela di nuovo.",
				"The router removes the network and its password: to use it again you'll hand it over again.",
			)
		}

	/**
	 * Also the label of forgetButtonText.
	 */
	val forgetButton: String
		get() = L("Dimentica", "Forget")
}
