package com.evdevik.routersync.windows

/** Runs the wizard's use-current-network step. */
internal suspend fun runUseCurrentNetwork(wizard: SetupWizard) { wizard.useCurrentNetwork() }
