package com.evdevik.routersync.core

/** Return the Italian or English variant of a UI string based on the active [AppLanguage]. */
fun L(italian: String, english: String): String =
    if (AppLanguage.current == AppLanguage.ITALIAN) italian else english
