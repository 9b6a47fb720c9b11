/*
 * Exception that carries an HTTP status code from Google Drive and shows it in its message.
 */
package com.evdevik.routersync.core

class DriveHTTPError(val status: Int) : Exception("Google Drive HTTP $status")
