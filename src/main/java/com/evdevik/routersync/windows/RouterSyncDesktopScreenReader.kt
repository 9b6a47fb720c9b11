package com.evdevik.routersync.windows

/** Whether a Windows screen reader is currently running. */
internal fun readerRunning() =
    WindowsAccessibility.screenReaderRunning()
