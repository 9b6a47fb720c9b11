package com.evdevik.routersync.windows

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Each call except WlanFreeMemory returns a Win32 error code, with 0 meaning success.
 */
interface WlanApi : Library {
    fun WlanOpenHandle(clientVersion: Int, reserved: Pointer?, negotiated: IntByReference?, handle: PointerByReference?): Int
    fun WlanCloseHandle(handle: Pointer?, reserved: Pointer?): Int
    fun WlanEnumInterfaces(handle: Pointer?, reserved: Pointer?, list: PointerByReference?): Int
    fun WlanQueryInterface(handle: Pointer?, guid: Pointer?, opcode: Int, reserved: Pointer?, size: IntByReference?, data: PointerByReference?, valueType: IntByReference?): Int
    fun WlanGetProfile(handle: Pointer?, guid: Pointer?, name: WString?, reserved: Pointer?, xml: PointerByReference?, flags: IntByReference?, access: IntByReference?): Int
    fun WlanGetProfileList(handle: Pointer?, guid: Pointer?, reserved: Pointer?, list: PointerByReference?): Int
    fun WlanSetProfile(handle: Pointer?, guid: Pointer?, flags: Int, xml: WString?, security: WString?, overwrite: Boolean, reserved: Pointer?, reason: IntByReference?): Int
    fun WlanConnect(handle: Pointer?, guid: Pointer?, parameters: Pointer?, reserved: Pointer?): Int
    fun WlanScan(handle: Pointer?, guid: Pointer?, ssid: Pointer?, ie: Pointer?, reserved: Pointer?): Int
    fun WlanGetAvailableNetworkList(handle: Pointer?, guid: Pointer?, flags: Int, reserved: Pointer?, list: PointerByReference?): Int
    /**
     * Lists, profile XML and query data returned through PointerByReference are owned by the API
     * and must be released here, once each.
     */
    fun WlanFreeMemory(memory: Pointer?)

    companion object {
        // Loaded on first access; if loading throws, the next access tries again.
        val INSTANCE: WlanApi by lazy { Native.load("wlanapi", WlanApi::class.java) }
    }
}
