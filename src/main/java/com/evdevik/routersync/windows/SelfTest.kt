package com.evdevik.routersync.windows

import com.evdevik.routersync.core.ProLicense
import com.evdevik.routersync.windows.WindowsWiFi.WlanApi
import com.sun.jna.platform.win32.Crypt32Util
import kotlinx.coroutines.runBlocking

/**
 * Checks the native bindings, the license key and the environment on this machine and returns one
 * result per line.
 *
 * Each check runs in its own `runCatching`, so a single failure does not hide the rest.
 */
object SelfTest {
    @JvmStatic
    internal fun report(arguments: Array<String>): List<String> {
        val lines = ArrayList<String>()

        fun check(name: String, block: () -> Any?) {
            // toString runs inside runCatching, so a null result prints as "null" and a throwing
            // toString also becomes a FAIL line.
            val result = runCatching { block().toString() }
            // Failure lines read "name: FAIL ExceptionClass: message"; the value is used only on
            // success.
            val value = result.exceptionOrNull()?.let { "FAIL ${it::class.java.simpleName}: ${it.message}" }
                ?: result.getOrNull()
            lines.add("$name: $value")
        }

        check("java") { System.getProperty("java.version") }

        // The test license must verify against the test key.
        check("license") {
            val license = ProLicense.verify(
                "RS1-eyJ2IjoxLCJwIjoicHJvIiwiZSI6InByb3ZhQGV4YW1wbGUuY29tIiwibyI6ImNzX3Rlc3RfZml4dHVyZSIsInQiOjE3OTIxMDg4MDB9.cnQWsa3haB3YvlqVKzQMeX8CmgTVZU14iyB5XcH2GDyyT4BH4jz0jJlTAji4IYu-YWwHVJ5LvTN6v3sTeMARBA",
                "7KlgYXrNkIV6ZCRd0NXvZ2j/onmLoj+EPbx6SZLUYU4=",
            )
            // A refused license yields a FAIL value instead of throwing, so the line still
            // appears.
            license?.email ?: "FAIL not verified"
        }
        // The same test license must be refused by the production key.
        check("licenseRefused") {
            // With no key argument, null means refused, which is the expected outcome here.
            if (ProLicense.verify(
                    "RS1-eyJ2IjoxLCJwIjoicHJvIiwiZSI6InByb3ZhQGV4YW1wbGUuY29tIiwibyI6ImNzX3Rlc3RfZml4dHVyZSIsInQiOjE3OTIxMDg4MDB9.cnQWsa3haB3YvlqVKzQMeX8CmgTVZU14iyB5XcH2GDyyT4BH4jz0jJlTAji4IYu-YWwHVJ5LvTN6v3sTeMARBA"
                ) == null
            ) "yes" else "FAIL the production key accepts the test license"
        }
        check("version") { "${BuildInfo.version} (${BuildInfo.build})" }

        // These checks are Windows-only; elsewhere their lines are absent from the report.
        if (isWindows) {
            check("dpapi") {
                val secret = "prova".toByteArray()
                val back = Crypt32Util.cryptUnprotectData(Crypt32Util.cryptProtectData(secret))
                // Printing the round-tripped text lets the reader compare it with the input.
                String(back)
            }
            // Touching INSTANCE loads wlanapi; a missing library is reported without failing the check.
            check("wlanapi") { runCatching { WlanApi.INSTANCE; "loaded" }.getOrElse { "missing (${it::class.java.simpleName})" } }
            // The check block cannot suspend, so a slow Wi-Fi query stalls the whole report.
            check("wifi") { runBlocking { WindowsWiFi().currentNetwork()?.ssid ?: "none" } }
            check("instance") { SingleInstance.selfTest() }
            check("accessBridge") { if (NativeWindow.accessBridgeAvailable()) "available" else "FAIL missing" }
        }

        check("launchAtLogin") { WindowsShell.getLaunchAtLogin() }
        check("packaged") { WindowsShell.isPackaged }
        check("arguments") { arguments.joinToString(" ") }
        return lines
    }
}
