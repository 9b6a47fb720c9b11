package com.evdevik.routersync.core

/** Google Drive needs the user to sign in. */
class DriveAuthError : Exception("Google Drive: sign-in needed")
