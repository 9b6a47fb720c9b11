package com.evdevik.routersync.core

/** The kind of device RouterSync runs on, for texts that differ between them. */
enum class DevicePlatform { ANDROID, WINDOWS }
