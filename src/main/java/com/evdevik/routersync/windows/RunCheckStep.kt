package com.evdevik.routersync.windows

/** Runs the wizard's check step. */
internal suspend fun runCheckStep(wizard: SetupWizard) { wizard.runCheck() }
