package com.evdevik.routersync.windows

import com.evdevik.routersync.core.RouterKind

/** The router kind's display name. */
private class SetupKindLabel(private val companion: SetupWizard.Companion) : (RouterKind) -> String { override fun invoke(kind: RouterKind): String = companion.kindLabel(kind) }
