/*
 * Exception whose fixed message says Google doesn't answer from this network.
 */
package com.evdevik.routersync.core

class GoogleUnreachableError : Exception("Google doesn't answer from this network")
