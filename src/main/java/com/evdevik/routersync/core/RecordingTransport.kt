/*
 * Forwards raw POST and general HTTP requests to an inner UrlConnectionTransport and appends a
 * one-line record of each exchange to a RouterTrace. Request and response text pass through
 * RouterTrace.redact before being recorded. A failed call is recorded with its exception text and
 * then rethrown, so callers see the same failure as without the wrapper.
 */
package com.evdevik.routersync.core

import java.net.URI

/** Wraps a transport to record every exchange into a RouterTrace (the shared one by default). */
class RecordingTransport(
    private val inner: UrlConnectionTransport = UrlConnectionTransport(),
    private val trace: RouterTrace = RouterTrace.shared,
) : HttpTransport, RpcTransport {

    private fun path(url: String): String = runCatching { URI(url).path }.getOrNull() ?: url

    override suspend fun post(body: ByteArray, url: String, timeoutSeconds: Double): ByteArray {
        val req = RouterTrace.redact(body.decodeToString())
        return try {
            val data = inner.post(body, url, timeoutSeconds)
            trace.record("POST ${path(url)} $req → ${RouterTrace.redact(data.decodeToString())}")
            data
        } catch (e: Exception) {
            // Rethrowing leaves the caller's error handling unchanged.
            trace.record("POST ${path(url)} $req → error: ${RouterTrace.redact(e.toString(), 200)}")
            throw e
        }
    }

    override suspend fun send(request: HttpRequest): HttpResponse {
        // A null body gives an empty suffix, so bodyless requests record no stray space.
        val req = request.body?.let { " " + RouterTrace.redact(it.decodeToString()) } ?: ""
        return try {
            val r = inner.send(request)
            trace.record("${request.method} ${path(request.url)}$req → ${r.status} ${RouterTrace.redact(r.text)}")
            r
        } catch (e: Exception) {
            trace.record("${request.method} ${path(request.url)}$req → error: ${RouterTrace.redact(e.toString(), 200)}")
            throw e
        }
    }
}
