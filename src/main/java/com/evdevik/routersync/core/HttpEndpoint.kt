package com.evdevik.routersync.core

import java.net.URI

object HttpEndpoint {
    // Parses the given host and keeps only scheme://authority, then appends
    // path. Falls back to http://fallbackHost + path when it can't be parsed.
    fun url(host: String, path: String, fallbackHost: String): String {
        val trimmed = host.trim().ifEmpty { fallbackHost }
        // A scheme is added so that URI reads "name:port" as an authority rather than as a scheme.
        val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
        val fallback = "http://$fallbackHost$path"
        return try {
            val uri = URI(withScheme)
            val authority = uri.rawAuthority ?: return fallback
            val scheme = uri.scheme ?: "http"
            "$scheme://$authority$path"
        } catch (_: Throwable) {
            fallback
        }
    }

    fun base(host: String, fallbackHost: String): String = url(host, "/", fallbackHost)
}
