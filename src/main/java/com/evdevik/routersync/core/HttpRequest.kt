package com.evdevik.routersync.core

/** One HTTP request for an [HttpTransport]. */
class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val timeoutSeconds: Double = 10.0,
)
