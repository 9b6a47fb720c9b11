package com.evdevik.routersync.core

// Platform HTTP behind one interface.
fun interface HttpTransport {
    /**
     * Suspends, so callers must invoke it from a coroutine or another suspend function.
     */
    suspend fun send(request: HttpRequest): HttpResponse
}
