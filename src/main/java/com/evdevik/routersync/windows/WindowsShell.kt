package com.evdevik.routersync.windows

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import java.awt.Desktop
import java.net.URI

object WindowsShell {
    // 15700 means the process has no package identity (not running as an MSIX/Store app)
    @JvmStatic
    val isPackaged: Boolean by lazy {
        if (!isWindows) {
            false
        } else {
            // A failed load or call counts as not packaged.
            runCatching {
                // An empty buffer only probes for identity; a packaged process reports the buffer
                // as too small, so any code other than 15700 counts as packaged.
                Native.load("kernel32", PackageApi::class.java)
                    .GetCurrentPackageFullName(IntByReference(0), null) != 15700
            }.getOrDefault(false)
        }
    }

    fun getLaunchAtLogin(): Boolean {
        // Registry errors also read as disabled.
        if (!isWindows || isPackaged) return false
        return runCatching {
            Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "RouterSync")
        }.getOrDefault(false)
    }

    fun setLaunchAtLogin(enabled: Boolean) {
        if (isPackaged) return
        // Without the launcher path there is nothing to register, so nothing is written.
        val exe = System.getProperty("jpackage.app-path") ?: return
        runCatching {
            // Quotes keep a path with spaces intact.
            if (enabled) Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "RouterSync", "\"$exe\" --background")
            else Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "RouterSync")
        }
    }

    fun registerLinks() {
        if (isPackaged) return
        val exe = System.getProperty("jpackage.app-path") ?: return
        runCatching {
            val root = WinReg.HKEY_CURRENT_USER
            Advapi32Util.registryCreateKey(root, "Software\\Classes\\routersync")
            Advapi32Util.registrySetStringValue(root, "Software\\Classes\\routersync", "", "URL:RouterSync")
            // An empty "URL Protocol" value marks this key as a link scheme.
            Advapi32Util.registrySetStringValue(root, "Software\\Classes\\routersync", "URL Protocol", "")
            Advapi32Util.registryCreateKey(root, "Software\\Classes\\routersync\\DefaultIcon")
            Advapi32Util.registrySetStringValue(root, "Software\\Classes\\routersync\\DefaultIcon", "", "\"$exe\",0")
            Advapi32Util.registryCreateKey(root, "Software\\Classes\\routersync\\shell\\open\\command")
            // The clicked link arrives quoted as one argument.
            Advapi32Util.registrySetStringValue(root, "Software\\Classes\\routersync\\shell\\open\\command", "", "\"$exe\" \"%1\"")
        }
    }

    fun open(target: String) {
        runCatching {
            if (isWindows) ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", target).start()
            else Desktop.getDesktop().browse(URI(target))
        }
    }

    private interface PackageApi : Library {
        fun GetCurrentPackageFullName(length: IntByReference, name: Pointer?): Int
    }
}
