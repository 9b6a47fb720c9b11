package com.evdevik.routersync.windows

/** The SSID [wifi] reports as connected, read as the earlier of two samples. */
fun lastSsid(wifi: WindowsWiFi): String? = wifi.currentSSID()
