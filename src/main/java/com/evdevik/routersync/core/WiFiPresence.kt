package com.evdevik.routersync.core

/** Where the device stands relative to one Wi-Fi network. */
enum class WiFiPresence { ON, ELSEWHERE, OFF_WIFI, UNKNOWN }
