/*
 * Renders the Windows setup wizard in Compose: a step indicator, a scrolling body for the current
 * SetupStep, and an action bar whose buttons move a SetupWizard forward or back. The wizard holds
 * the state that these composables read, such as step, draft, check, readingNetwork, networkNote
 * and showsAddress. The form fields write edits back as copied RouterSettings drafts. The router
 * check and the current-network lookup run as coroutines in a scope tied to SetupContent, and the
 * ready step hands its actions to SetupActions callbacks. Semantics helpers give screen readers
 * headings, polite live regions and single merged descriptions.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.ui.Backplate
import com.evdevik.routersync.ui.Brand
import com.evdevik.routersync.ui.WelcomeSign
import com.evdevik.routersync.ui.WelcomeText
import com.evdevik.routersync.ui.cleaned
import kotlinx.coroutines.launch

@Composable
internal fun SetupContent(
    wizard: SetupWizard,
    launchAtLogin: Boolean,
    startupInWindowsSettings: Boolean,
    actions: SetupActions,
    /** Whether Windows location is off. */
    locationOff: Boolean = false
) {
    val c = LocalFluent.current
    val scope = rememberCoroutineScope()
    // Remembered per scope and wizard, so recompositions reuse one lambda. Each call launches
    // wizard.runCheck in the composition's coroutine scope, which is cancelled when SetupContent
    // leaves the composition. The router step's Continue button and the check step's Retry button
    // share this launcher.
    val runCheck: () -> Unit = remember(scope, wizard) { { scope.launch { wizard.runCheck() } } }
    // Step indicator on top, scrolling step content, and the action bar at the bottom.
    Column(Modifier.fillMaxSize().background(c.background)) {
        StepSegments(wizard.step)
        // Keying the body on the step rebuilds it whenever the step changes. The
        // rememberScrollState inside is then recreated, so every step opens scrolled to the top
        // rather than at the previous step's position.
        key(wizard.step) {
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                when (wizard.step) {
                    SetupStep.WELCOME -> WelcomeStep()
                    // The use-current-network callback is built the same way as runCheck: it is
                    // remembered per scope and wizard, and it launches wizard.useCurrentNetwork as
                    // a coroutine.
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
            // The welcome step has nothing to go back to, so Back appears only from the router
            // step onward.
            if (wizard.step != SetupStep.WELCOME) {
                FluentButton(L("Indietro", "Back"), remember(wizard) { wizard::back }, Modifier.widthIn(min = 96.dp))
            }
            // The demo entry is a link only on the router step; the welcome step offers it as a
            // full button on the right instead.
            if (wizard.step == SetupStep.ROUTER) {
                FluentHyperlink(WelcomeText.tryDemo, remember(actions) { actions::startDemo })
            }
            // The weighted spacer takes the free width, which pushes the step's own buttons to the
            // right edge of the bar.
            Spacer(Modifier.weight(1f))
            when (wizard.step) {
                SetupStep.WELCOME -> {
                    FluentButton(WelcomeText.setUp, remember(wizard) { wizard::begin }, primary = true)
                    FluentButton(WelcomeText.tryDemo, remember(actions) { actions::startDemo })
                }
                // Continue stays disabled until wizard.canCheck is true. When pressed, it launches
                // the check through the shared runCheck launcher.
                SetupStep.ROUTER ->
                    FluentButton(
                        SetupButton.CONTINUE.title, runCheck,
                        Modifier.widthIn(min = 120.dp), primary = true,
                        enabled = wizard.canCheck
                    )
                SetupStep.CHECK -> {
                    // Continue / Retry / Edit depending on the last check result.
                    val buttons = wizard.check.buttons
                    // When the current check offers no buttons, a disabled Continue fills the
                    // slot, so the bar's layout and primary position stay the same.
                    if (buttons.isEmpty()) {
                        FluentButton(SetupButton.CONTINUE.title, {}, Modifier.widthIn(min = 120.dp), primary = true, enabled = false)
                    }
                    buttons.forEachIndexed { index, button ->
                        FluentButton(
                            button.title,
                            remember(button, wizard, runCheck) {
                                {
                                    // Both continue variants accept the current result. Retry
                                    // reruns the check through the same coroutine launcher, and
                                    // Edit hands control back to the wizard.
                                    when (button) {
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

// Progress bar of the setup wizard: one segment per step, filled up to the current step.
@Composable
private fun StepSegments(step: SetupStep) {
    val f = LocalFluent.current
    // Unfilled segments use a faint white on a dark theme and a faint black on a light one. Either
    // way they stay visible against the background without competing with the coral.
    val inactive = if (f.dark) Color.White.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.12f)
    val count = SetupStep.entries.size
    Row(
        Modifier
            .padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 6.dp)
            .clearAndSetSemantics {
                // clearAndSetSemantics replaces the individual segment boxes with one spoken
                // description. For example, on the step with ordinal 1 out of 4 entries, the
                // description reads "Step 2 of 4".
                stepSegmentDescription(step, count)
            },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (s in SetupStep.entries) {
            // Enum comparison follows declaration order, so the current step and every earlier one
            // are filled; on step three of four, three segments are coral and one inactive.
            val color = if (s <= step) Brand.coral else inactive
            Box(
                Modifier
                    .width(24.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
    }
}

@Composable
private fun StepTitle(text: String) {
    // The brand's sign style at 28 sp is copied with the theme's text color, so the title follows
    // light and dark themes.
    val style = Brand.sign(size = 28.sp)
    val f = LocalFluent.current
    Text(
        text,
        style = style.copy(color = f.text),
        modifier = Modifier.semantics { headingSemantics() },
    )
}

/**
 * Label column width shared by every FormRow. Together with fieldGap it gives a 208 dp column, so
 * fields in different rows and cards start at the same x position.
 */
private val labelWidth = 196.dp
private val fieldGap = 12.dp

@Composable
private fun FormRow(
    label: String?,
    content: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label box keeps its full width even when the label is null. This lets an unlabelled
        // row, such as the network link row, line up under the fields above it.
        Box(Modifier.width(labelWidth + fieldGap), contentAlignment = Alignment.TopStart) {
            if (label != null) {
                // The label may wrap to two lines. The end padding keeps wrapped text at least
                // fieldGap away from the field.
                Text(
                    text = label,
                    style = FluentType.body,
                    color = LocalFluent.current.text,
                    maxLines = 2,
                    modifier = Modifier.padding(end = fieldGap),
                )
            }
        }
        // The field takes all the width that is left after the fixed label column.
        Box(Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun Note(text: String, modifier: Modifier = Modifier) {
    Text(text, style = FluentType.caption, color = LocalFluent.current.textSecondary, modifier = modifier)
}

@Composable
private fun RouterStep(wizard: SetupWizard, onUseCurrentNetwork: () -> Unit) {
    // The draft is read once for display. Every field's change handler copies wizard.draft with
    // one property replaced and assigns the copy back, rather than changing the draft in place.
    val draft = wizard.draft

    StepTitle(L("Il tuo router", "Your router"))

    FormCard {
        RouterStepCard(draft = draft, wizard = wizard)
    }

    SettingsGroup(L("Wi-Fi del router", "Router's Wi-Fi")) {
        RouterStepWiFi(draft = draft, wizard = wizard, useCurrentNetwork = onUseCurrentNetwork)
    }

    SettingsGroup(L("Accesso al router", "Router sign-in")) {
        RouterStepSignIn(draft = draft, wizard = wizard)
    }
}

@Composable
private fun RouterStepCard(draft: RouterSettings, wizard: SetupWizard) {
    FormRow(L("Tipo di router", "Router type")) { RouterStepKind(draft = draft, wizard = wizard) }
    // The note under the combo box shows the detail text of the currently selected router kind, so
    // it changes when the kind changes.
    Note(draft.kind.detail)
}

// Settings group of the router step: the router's Wi-Fi name, the
// "use current network" link with its note, and the Wi-Fi password.
@Composable
private fun RouterStepWiFi(draft: RouterSettings, wizard: SetupWizard, useCurrentNetwork: () -> Unit) {
    FormCard {
        val ssidLabel = L("Nome del Wi-Fi del router", "Router's Wi-Fi name")
        FormRow(L("Nome", "Name")) {
            RouterSsidField(draft, wizard, ssidLabel)
        }
        // A null label leaves the label column empty, so the link and its note sit directly under
        // the name field.
        FormRow(null) {
            Column {
                // Pulled left so the link text lines up with the fields above
                Row(
                    Modifier.offset(x = (-11).dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The link is disabled while the network is being read, so a second lookup
                    // cannot start before the first one finishes.
                    FluentHyperlink(
                        SetupWizard.USE_CURRENT_NETWORK,
                        useCurrentNetwork,
                        enabled = !wizard.readingNetwork,
                    )
                    // The progress ring appears beside the link only for the duration of the read.
                    if (wizard.readingNetwork) {
                        FluentProgressRing()
                    }
                }
                // The note appears only when the wizard has one. Its polite live region lets
                // screen readers announce a new lookup result without interrupting.
                wizard.networkNote?.let { note ->
                    Box(
                        Modifier
                            .padding(bottom = 4.dp)
                            .semantics { ssidLiveRegion() },
                    ) {
                        Note(note)
                    }
                }
            }
        }
        FormRow("Password") {
            FluentTextBox(
                draft.wifiPassword,
                { wizard.draft = wizard.draft.copy(wifiPassword = it) },
                Modifier.fillMaxWidth(),
                isPassword = true,
                placeholder = L("Password del Wi-Fi del router", "Router's Wi-Fi password"),
            )
        }
    }
    Note(
        L(
            "Nome e password di fabbrica sono sull'etichetta sotto il router. Servono per riportarti sul suo Wi-Fi quando passi una rete.",
            "The factory name and password are on the label under the router. They bring you back to its Wi-Fi when you hand over a network.",
        ),
        Modifier.padding(start = 2.dp, top = 4.dp),
    )
}

@Composable
private fun RouterStepSignIn(draft: RouterSettings, wizard: SetupWizard) {
    FormCard {
        // The user row appears only for router kinds whose username can be set. The placeholder
        // shows that kind's default username while the field is empty.
        if (draft.kind.hasConfigurableUsername) {
            FormRow(L("Utente", "User")) {
                FluentTextBox(
                    value = draft.username,
                    onValueChange = {
                        wizard.draft = wizard.draft.copy(username = it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = draft.kind.defaultUsername,
                    accessibilityName = L("Utente", "User"),
                )
            }
        }
        FormRow(L("Password di amministrazione", "Admin password")) {
            FluentTextBox(
                value = draft.adminPassword,
                onValueChange = {
                    wizard.draft = wizard.draft.copy(adminPassword = it)
                },
                modifier = Modifier.fillMaxWidth(),
                isPassword = true,
                accessibilityName = L("Password di amministrazione", "Admin password"),
            )
        }
        // The address disclosure sits inside the sign-in card, below the admin password.
        AddressExpander(wizard)
    }
    // The note names the selected kind's default host, so the hint follows the kind chosen in the
    // combo box.
    Note(
        L(
            "La password è quella che usi nel pannello del router (${draft.kind.defaultHost}).",
            "The password is the one you use in the router's panel (${draft.kind.defaultHost}).",
        ),
        modifier = Modifier.padding(start = 2.dp, top = 4.dp),
    )
}

@Composable
private fun AddressExpander(wizard: SetupWizard) {
    val c = LocalFluent.current
    val draft = wizard.draft

    // The open flag lives on the wizard rather than in a remember. It therefore outlives the keyed
    // step body being rebuilt when the user goes to the check step and back.
    val open = wizard.showsAddress

    // The header row is the toggle; one interaction source tracks its hover and focus.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()

    // Clip and border both take Corner, so the hover fill and the focus ring follow the same
    // corners.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // hoverable and clickable share one interaction source, so the hovered and focused flags
        // collected above describe this header. Turning the default indication off leaves the
        // hover fill and the focus border as the only visual feedback.
        Row(
            Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .clip(Corner)
            .background(
            if (hovered) {
                c.subtleHover
            } else {
                Color.Transparent
            }
        )
            .then(
                if (focused) {
                    // Focus ring around the header.
                    Modifier.border(2.dp, c.text, Corner)
                } else {
                    Modifier
                }
            )
            .hoverable(source)
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Button,
                onClick = { wizard.showsAddress = !open },
            )
            .semantics { addressExpanderSemantics(this, open) }
            .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A down chevron marks the expanded state and a right chevron the collapsed one,
            // matching the state description set in the semantics.
            val chevron = if (open) Glyphs.chevronDown else Glyphs.chevronRight
            FluentIcon(chevron, size = 12.dp, tint = c.textSecondary)
            Text(
                L(
                    "Indirizzo del router",
                    "Router address",
                ),
                Modifier.weight(1f),
                color = c.text,
                style = FluentType.body,
            )
            // While collapsed, the header previews the host that the check will use. This is the
            // cleaned value, not the raw text typed into the field.
            if (!open) {
                // Collapsed: preview of the host as `cleaned()` normalises it.
                Text(
                    draft.cleaned().host,
                    color = c.textSecondary,
                    style = FluentType.body.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }

        // The editable address field exists only while the disclosure is expanded. Collapsing it
        // removes the field, but the draft keeps the host value.
        if (open) {
            FormRow(label = L("Indirizzo", "Address")) {
                AddressExpanderField(draft, wizard)
            }
        }
    }
}

// ── Test the connection ───────────────────────────────────────────────────────

/**
 * Router check step: shows the router and Wi-Fi of the cleaned draft,
 * then the current state of the wizard's check.
 */
@Composable
private fun CheckStep(wizard: SetupWizard) {
    val c = LocalFluent.current
    // The cards show the cleaned draft, so the host and Wi-Fi name match what the check works with
    // rather than the raw input.
    val draft = wizard.draft.cleaned()

    StepTitle(L("Prova del router", "Router check"))

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SettingsCard(
            SetupWizard.kindLabel(draft.kind),
            Glyphs.router,
            draft.host,
        )
        SettingsCard(
            draft.trimmedSSID,
            Glyphs.wifi,
            L("Wi-Fi del router", "Router's Wi-Fi"),
        )
    }

    // The result box is a polite live region. When the check moves from running to passed, failed
    // or the Wi-Fi message, screen readers announce the change.
    Box(Modifier.semantics { contentDescription = "setup_check_state"; checkStepSemantics(this) }) {
        when (val check = wizard.check) {
            SetupCheck.Running -> Row(
                modifier = Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FluentProgressRing(20.dp)
                Text(L("Controllo il router…", "Checking the router…"), color = c.text, style = FluentType.body)
            }
            is SetupCheck.Passed -> FluentInfoBar(InfoSeverity.SUCCESS, check.message)
            // A null message becomes an empty string, so the info bar always receives a String.
            SetupCheck.FromItsWiFi -> FluentInfoBar(InfoSeverity.INFORMATIONAL, check.message ?: "")
            is SetupCheck.Failed -> FluentInfoBar(InfoSeverity.ERROR, check.message)
        }
    }
}

/** A stylized Windows system-tray excerpt: the app's tray icon, the clock
 *  and the date. */
@Composable private fun TrayHint() {
    val c = LocalFluent.current
    // Remembering the painter means the image resource is loaded and decoded once while the hint
    // stays composed, not on every recomposition.
    val tray = remember { trayIcon() }
    val shape = RoundedCornerShape(8.dp)
    // clearAndSetSemantics gives the whole row one spoken description in place of its parts, which
    // is why the tray image below can use a null contentDescription.
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .background(if (c.dark) Color(0xFF1C1C1C) else Color(0xFFEEEEEE))
            .border(1.dp, c.cardStroke, shape)
            .clearAndSetSemantics { trayHintDescription(this) }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Three faint rounded boxes stand for other taskbar items on the left side of the picture.
        repeat(3) {
            Box(Modifier.size(24.dp).clip(Corner)
                .background(c.text.copy(alpha = 0.07f)))
        }
        Spacer(Modifier.weight(1f))
        // From left to right, the slots show the overflow chevron, the app's icon with the coral
        // highlight, and the Wi-Fi and volume icons. This is the order the ready-step text points
        // the user to.
        TraySlot(marked = false) { TrayHintChevron(c) }
        TraySlot(marked = true) {
            TrayHintImage(tray)
        }
        TraySlot(marked = false) { TrayHintRow(c) }
        Column(
            Modifier.padding(start = 6.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top,
        ) {
            // The clock and date are fixed strings, so the picture never follows the real time.
            Text(L("16:05", "4:05 PM"), color = c.text, style = FluentType.caption)
            Text(L("02/11/2026", "11/2/2026"), color = c.text, style = FluentType.caption)
        }
    }
}

/** Box for one tray entry; [marked] highlights it with a coral border. */
@Composable private fun TraySlot(
    marked: Boolean = false,
    content: @Composable () -> Unit,
) {
    val c = LocalFluent.current
    Box(
        Modifier
            .height(40.dp).widthIn(min = 32.dp)
            .clip(Corner)
            .then(
                if (marked) Modifier
                    .background(c.subtleHover)
                    .border(2.dp, Brand.coral, Corner) else Modifier,
            )
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
private fun RouterStepKind(draft: RouterSettings, wizard: SetupWizard) {
    // Switching the kind replaces the draft with one adapted to the new router kind.
    FluentComboBox(
        items = RouterKind.entries,
        selected = draft.kind,
        itemLabel = SetupWizard.Companion::kindLabel,
        onSelected = { kind -> wizard.draft = wizard.draft.switchingKind(kind) },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun RouterSsidField(draft: RouterSettings, wizard: SetupWizard, ssidLabel: String) {
    // The visible label doubles as the accessible name.
    FluentTextBox(
        value = draft.wifiSSID,
        onValueChange = { ssid -> wizard.draft = wizard.draft.copy(wifiSSID = ssid) },
        modifier = Modifier.fillMaxWidth(),
        accessibilityName = ssidLabel,
        placeholder = ssidLabel,
    )
}

/** Heading semantics for the step title (screen-reader structure). */
private fun SemanticsPropertyReceiver.headingSemantics() {
    // Applied through the title's semantics modifier, this makes every StepTitle a navigation
    // heading.
    heading()
}

/** Polite live region for the SSID area. */
private fun SemanticsPropertyReceiver.ssidLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

/** The step indicator's accessible name, e.g. "Step 2 of 4". */
private fun SemanticsPropertyReceiver.stepSegmentDescription(step: SetupStep, count: Int) {
    // The ordinal is zero-based, so one is added. The welcome step, with ordinal 0, is announced
    // as step 1.
    contentDescription = L("Passo ${step.ordinal + 1} di $count", "Step ${step.ordinal + 1} of $count")
}

/** Tells assistive technology whether the router address disclosure is open. */
private fun addressExpanderSemantics(receiver: SemanticsPropertyReceiver, open: Boolean) {
    // The state description is updated on each composition from the same open flag that chooses
    // the chevron, so spoken and visual state stay in step.
    receiver.stateDescription = if (open) L("Aperto", "Expanded") else L("Chiuso", "Collapsed")
}

/** The router address field inside the disclosure, defaulting to the kind's usual host. */
@Composable
private fun AddressExpanderField(draft: RouterSettings, wizard: SetupWizard) {
    // When the host is empty, the placeholder shows the kind's default host. The Uri keyboard type
    // suits typing an address.
    FluentTextBox(
        value = draft.host,
        onValueChange = { wizard.draft = wizard.draft.copy(host = it) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = draft.kind.defaultHost,
        keyboardType = KeyboardType.Uri,
        accessibilityName = L("Indirizzo del router", "Router address"),
    )
}

/** Check results are announced politely as they change. */
private fun checkStepSemantics(receiver: SemanticsPropertyReceiver) {
    receiver.liveRegion = LiveRegionMode.Polite
}

private fun trayHintDescription(receiver: SemanticsPropertyReceiver) {
    // This single description replaces all the children of the tray row, because the row sets it
    // through clearAndSetSemantics.
    receiver.contentDescription =
        L("L'icona di RouterSync nell'area di notifica, accanto all'orologio", "RouterSync's icon in the notification area, next to the clock")
}

/** The up arrow that opens the hidden notification area icons. */
@Composable
private fun TrayHintChevron(c: FluentColors) {
    FluentIcon(Glyphs.chevronUp, size = 12.dp, tint = c.text)
}

@Composable
private fun TrayHintImage(tray: Painter?) {
    // The plate is only the fallback when there is no tray painter.
    if (tray != null) {
        Image(tray, null, Modifier.size(16.dp))
    } else {
        // The fallback is the router icon on a night-colored plate, at the same 16 dp size as the
        // image.
        Backplate(Icons.Filled.Router, 16.dp, Brand.night)
    }
}

@Composable
private fun TrayHintRow(c: FluentColors) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The Wi-Fi and volume glyphs share one slot, as they do next to the clock.
        FluentIcon(Glyphs.wifi, size = 16.dp, tint = c.text)
        FluentIcon(Glyphs.volume, size = 16.dp, tint = c.text)
    }
}

@Composable
private fun WelcomeStep() {
    val c = LocalFluent.current
    WelcomeSign()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        StepTitle(WelcomeText.title)
        Text(
            WelcomeText.body(DevicePlatform.WINDOWS),
            style = FluentType.body,
            color = c.textSecondary,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each point is numbered from its zero-based index plus one, so the first point reads 1.
        WelcomeText.points(DevicePlatform.WINDOWS).forEachIndexed { index, point ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("${index + 1}", style = FluentType.body, color = c.textSecondary)
                Text(point, style = FluentType.body, color = c.text)
            }
        }
    }
    Text(
        WelcomeText.routers,
        style = FluentType.caption,
        color = c.textSecondary,
    )
}

@Composable
private fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    val c = LocalFluent.current
    // Clip comes before background so the fill follows the rounded corners, and the border takes
    // the same Corner. Padding comes last, keeping content inside the stroke.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Corner)
            .background(c.card)
            .border(1.dp, c.cardStroke, Corner)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

@Composable
private fun ReadyStep(
    launchAtLogin: Boolean,
    startupInWindowsSettings: Boolean,
    actions: SetupActions,
    locationOff: Boolean,
) {
    StepTitle(L("RouterSync è pronto", "RouterSync is ready"))
    TrayHint()
    Text(
        L(
            "Vive nell'area di notifica, accanto all'orologio: clicca l'icona del router. Se non la vedi, apri la freccia ^ e trascinala accanto alle altre.",
            "It lives in the notification area, next to the clock: click the router icon. If you don't see it, open the ^ arrow and drag it next to the others."
        ), color = LocalFluent.current.text, style = FluentType.body
    )
    // The location card appears only when the caller reports location as off. Its action opens the
    // location settings through SetupActions.
    if (locationOff) SettingsCard(
        L("Consenti la posizione a RouterSync", "Allow location for RouterSync"),
        Glyphs.globe,
        SetupWizard.LOCATION_REASON,
        onAction = actions::openLocationSettings,
        actionIcon = Glyphs.openInNew
    )
    // Both startup flags and both callbacks go to StartupCard: one callback switches launch at
    // login, and the other opens the startup settings.
    StartupCard(launchAtLogin, startupInWindowsSettings, actions::setLaunchAtLogin, actions::openStartupSettings)
}

/** Caricato in modo difensivo: se la risorsa manca o non si decodifica, restituisce null. */
private fun trayIcon(): Painter? = runCatching {
    // The resource is looked up by name through the class loader. A missing resource makes the
    // non-null assertion throw, and that exception, like a decode failure, is caught by
    // runCatching, so the function returns null. use closes the stream after the bytes are read.
    val bytes = SetupWizard::class.java.classLoader.getResourceAsStream("tray.png")!!.use { it.readBytes() }
    BitmapPainter(org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap())
}.getOrNull()
