/*
 * Message-less exception; callers can tell it apart only by its type.
 */
package com.evdevik.routersync.core

class GoogleUnavailableError : Exception()
