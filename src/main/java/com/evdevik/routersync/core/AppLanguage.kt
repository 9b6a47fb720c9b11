package com.evdevik.routersync.core

/** The language of the interface; [L] picks the text for [current]. */
enum class AppLanguage {
    ITALIAN, ENGLISH;

    companion object {
        @Volatile
        private var chosen: AppLanguage = ENGLISH

        val current: AppLanguage get() = chosen

        fun setCurrent(language: AppLanguage) {
            chosen = language
        }

        /** Italian for the first tag that is Italian, English for anything else. */
        fun resolve(tags: List<String>): AppLanguage =
            if (tags.firstOrNull()?.lowercase()?.startsWith("it") == true) ITALIAN else ENGLISH
    }
}
