package com.evdevik.routersync.core

import java.util.concurrent.CancellationException

/**
 * True only for WrongRouterPassword, RouterLocked and AsusCaptcha; every other error, including
 * Cancelled and BadResponse, gives false.
 */
val RouterSyncError.refusesSignIn: Boolean
    get() = this == RouterSyncError.WrongRouterPassword ||
        this == RouterSyncError.RouterLocked ||
        this == RouterSyncError.AsusCaptcha

/**
 * Maps any throwable to a [RouterSyncError]. Cancellation becomes [RouterSyncError.Cancelled];
 * anything else becomes a [RouterSyncError.BadResponse] with the message or the class name.
 */
fun Throwable.asRouterSyncError(): RouterSyncError = when (this) {
    is RouterSyncError -> this
    is CancellationException -> RouterSyncError.Cancelled
    else -> RouterSyncError.BadResponse(message ?: javaClass.simpleName)
}
