package com.evdevik.routersync.windows

/** The SSID [wifi] reports as connected, read as the later of two samples. */
fun nowSsid(wifi: WindowsWiFi): String? = wifi.currentSSID()
