/*
 * Forwards to the given driver's wifiSettings call and returns its JSON result unchanged.
 */
package com.evdevik.routersync.core

import kotlinx.serialization.json.JsonElement

/**
 * A null from the driver passes straight through to the caller.
 */
internal suspend fun fetchWifiSettings(client: RouterDriver): JsonElement? = client.wifiSettings()
