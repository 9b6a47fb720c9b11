package com.evdevik.routersync.core

/** What RouterSync does on joining a network the router doesn't have yet. */
enum class AutoMode(val id: String) {
    OFF("off"),
    ASK("ask"),
    AUTOMATIC("automatic");

    val label: String
        get() = when (this) {
            OFF -> L("Spento", "Off")
            ASK -> L("Chiedi prima", "Ask first")
            AUTOMATIC -> L("Automatico", "Automatic")
        }

    companion object {
        fun fromId(id: String?): AutoMode? = entries.firstOrNull { it.id == id }
    }
}
