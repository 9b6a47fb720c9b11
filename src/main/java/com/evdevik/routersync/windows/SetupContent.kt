package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.L
import com.evdevik.routersync.ui.WelcomeText
import kotlinx.coroutines.launch

@Composable
fun SetupContent(
    wizard: SetupWizard,
    launchAtLogin: Boolean,
    startupInWindowsSettings: Boolean,
    actions: SetupActions,
    /** Whether Windows location is off. */
    locationOff: Boolean = false
) {
    val c = LocalFluent.current
    val scope = rememberCoroutineScope()
    // Remembered so the same lambda is reused across recompositions and shared by Continue on
    // ROUTER and Retry on CHECK. The check runs in the composition's scope, which is cancelled
    // when this content leaves composition.
    val runCheck: () -> Unit = remember(scope, wizard) { { scope.launch { wizard.runCheck() } } }
    // Step indicator on top, scrolling step content, and the action bar at the bottom.
    Column(Modifier.fillMaxSize().background(c.background)) {
        StepSegments(wizard.step)
        // Keying on the step gives each step a fresh scroll state and fresh remembered values, so
        // a new step opens at the top instead of keeping the last step's scroll offset.
        key(wizard.step) {
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                when (wizard.step) {
                    SetupStep.WELCOME -> WelcomeStep()
                    SetupStep.ROUTER -> RouterStep(
                        wizard,
                        remember(scope, wizard) { { scope.launch { wizard.useCurrentNetwork() } } }
                    )
                    SetupStep.CHECK -> CheckStep(wizard)
                    SetupStep.READY -> ReadyStep(launchAtLogin, startupInWindowsSettings, actions, locationOff)
                }
            }
        }
        // Divider above the action bar.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.cardStroke))
        // Action bar: Back, the demo link, and the buttons of the current step.
        Row(
            Modifier.fillMaxWidth().background(c.card)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // WELCOME is the first step, so it has no Back.
            if (wizard.step != SetupStep.WELCOME) {
                FluentButton(L("Indietro", "Back"), remember(wizard) { wizard::back }, Modifier.widthIn(min = 96.dp))
            }
            // On WELCOME the demo is offered as a button instead, so the link appears only here.
            if (wizard.step == SetupStep.ROUTER) {
                FluentHyperlink(WelcomeText.tryDemo, remember(actions) { actions::startDemo })
            }
            // Pushes the step's own buttons to the right edge.
            Spacer(Modifier.weight(1f))
            when (wizard.step) {
                SetupStep.WELCOME -> {
                    FluentButton(WelcomeText.setUp, remember(wizard) { wizard::begin }, primary = true)
                    FluentButton(WelcomeText.tryDemo, remember(actions) { actions::startDemo })
                }
                SetupStep.ROUTER ->
                    FluentButton(
                        SetupButton.CONTINUE.title, runCheck,
                        Modifier.widthIn(min = 120.dp), primary = true,
                        enabled = wizard.canCheck
                    )
                SetupStep.CHECK -> {
                    // Continue / Retry / Edit depending on the last check result.
                    val buttons = wizard.check.buttons
                    // With no buttons from the check, a disabled Continue keeps a primary button
                    // in place so the bar layout does not jump.
                    if (buttons.isEmpty()) {
                        FluentButton(SetupButton.CONTINUE.title, {}, Modifier.widthIn(min = 120.dp), primary = true, enabled = false)
                    }
                    buttons.forEachIndexed { index, button ->
                        FluentButton(
                            button.title,
                            remember(button, wizard, runCheck) {
                                {
                                    when (button) {
                                        // Both continue variants accept the current result; they
                                        // differ only in title.
                                        SetupButton.CONTINUE, SetupButton.CONTINUE_ANYWAY -> wizard.accept()
                                        SetupButton.RETRY -> runCheck()
                                        SetupButton.EDIT -> wizard.edit()
                                    }
                                }
                            },
                            Modifier.widthIn(min = if (buttons.size == 1) 120.dp else 96.dp),
                            primary = index == 0   // the first button is the primary one
                        )
                    }
                }
                SetupStep.READY ->
                    FluentButton(L("Fine", "Done"), remember(actions) { actions::done }, Modifier.widthIn(min = 120.dp), primary = true)
            }
        }
    }
}
