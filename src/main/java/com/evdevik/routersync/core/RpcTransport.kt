package com.evdevik.routersync.core

/** Carries one JSON-RPC request to the router. */
interface RpcTransport {

    /** POSTs a body with an explicit `timeoutSeconds` transport timeout and returns the raw response bytes. */
    suspend fun post(body: ByteArray, url: String, timeoutSeconds: Double): ByteArray
}
