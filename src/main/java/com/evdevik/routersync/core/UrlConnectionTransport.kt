package com.evdevik.routersync.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Default socket I/O for both [HttpTransport] and [RpcTransport], backed by
 * `HttpURLConnection`: plain HTTP plus a timeout.
 *
 * `disconnect` tears a request down from under a blocked read. We disconnect from
 * [suspendCancellableCoroutine]'s `invokeOnCancellation`, so cancelling the coroutine cancels
 * the in-flight call promptly instead of leaving it to run to its timeout.
 *
 * A cancellation surfaces as the resumed exception and is re-thrown to the caller.
 *
 * @param open creates the connection for a URL. By default it opens it directly.
 */
class UrlConnectionTransport private constructor(
    private val open: (URL) -> URLConnection,
) : HttpTransport, RpcTransport {

    constructor() : this({ it.openConnection() })

    override suspend fun post(body: ByteArray, url: String, timeoutSeconds: Double): ByteArray {
        val response = send(
            HttpRequest(
                method = "POST",
                url = url,
                headers = mapOf("Content-Type" to "application/json"),
                body = body,
                timeoutSeconds = timeoutSeconds,
            ),
        )
        // Only post treats non-2xx as an error; send hands back any status.
        if (response.status !in 200..299) throw RouterSyncError.BadResponse("HTTP ${response.status}")
        return response.body
    }

    override suspend fun send(request: HttpRequest): HttpResponse =
        suspendCancellableCoroutine { cont ->
            val live = AtomicReference<HttpURLConnection?>(null)
            // The coroutine can be cancelled before the executor runs the task, or between the
            // check below and the connection being opened. Either way the task must not go on
            // to hit the network, so the flag is checked both before `exchange` and once the
            // connection is open.
            val cancelled = AtomicBoolean(false)
            cont.invokeOnCancellation {
                cancelled.set(true)
                live.get()?.runCatching { disconnect() }
            }
            Dispatchers.IO.asExecutor().execute {
                val result = if (cancelled.get()) {
                    Result.failure(CancellationException("cancelled before the request"))
                } else {
                    runCatching {
                        exchange(request) {
                            live.set(it)
                            // Covers a cancel that ran before live was set and so found nothing to
                            // disconnect.
                            if (cancelled.get()) it.disconnect()
                        }
                    }
                }
                cont.resumeWith(result)
            }
        }

    private fun exchange(request: HttpRequest, onOpen: (HttpURLConnection) -> Unit): HttpResponse {
        val conn = (open(URL(request.url)) as? HttpURLConnection)
            ?: throw RouterSyncError.BadResponse(L("risposta non HTTP", "not an HTTP response"))
        // Published before any setup or connect, so a cancel during a slow connect can still
        // disconnect it.
        onOpen(conn)
        try {
            // Truncates to whole milliseconds with a floor of 1, because 0 would mean no timeout:
            // 2.5 s gives 2500, while 0.0004 s or NaN gives 1.
            val millis = (request.timeoutSeconds * 1000.0).toInt().coerceAtLeast(1)
            conn.connectTimeout = millis
            conn.readTimeout = millis
            conn.requestMethod = request.method
            conn.useCaches = false
            // One exchange per socket, and send the body in a single fixed-length write via
            // `setFixedLengthStreamingMode` rather than chunked.
            conn.setRequestProperty("Connection", "close")
            // Applied after "Connection", so a caller header of that name replaces it.
            for ((name, value) in request.headers) conn.setRequestProperty(name, value)
            request.body?.let { body ->
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }

            val status = conn.responseCode
            // Error statuses carry their body on errorStream, which can be null; either way the
            // status is returned, not thrown. A body cut short is dropped only for an error status:
            // a success whose body fails to arrive is an error, not an empty answer.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val data = try {
                stream?.use { it.readBytes() } ?: ByteArray(0)
            } catch (e: IOException) {
                if (status < 400) throw e
                ByteArray(0)
            }
            val headers = conn.headerFields
                .filterKeys { it != null }
                .mapValues { it.value.joinToString(", ") }
            return HttpResponse(status, headers, data)
        } finally {
            // End this exchange's socket here, for every outcome.
            conn.disconnect()
        }
    }
}
