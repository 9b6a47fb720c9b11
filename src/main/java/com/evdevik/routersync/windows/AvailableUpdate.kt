package com.evdevik.routersync.windows

/** An available update. */
data class AvailableUpdate(val build: Int, val version: String, val url: String)
