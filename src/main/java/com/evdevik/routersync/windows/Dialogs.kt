package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.HandoffTarget
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.KnownNetworkText
import com.evdevik.routersync.ui.NearbyPicker
import kotlinx.coroutines.CompletableDeferred

// The dialogs the program draws beside the panel: nearby networks, a network's password, the
// hand-off question and the use of a known network.

/**
 * A password ask for the network [ssid]: [answer] is completed with the typed password, or null
 * for none. [cancel] runs [onCancel] (which cancels the hand-off) and cancels the ask.
 */
class PasswordRequest(val ssid: String, val answer: CompletableDeferred<String?>, private val onCancel: () -> Unit) {
    fun cancel() {
        onCancel()
        answer.cancel()
    }
}

/**
 * Finestra di dialogo Fluent. La barra del titolo e' quella NATIVA di Windows, colorata secondo il tema
 * dell'app.
 */

@Composable
private fun FluentDialog(
    icon: BitmapPainter,
    width: Dp,
    onClose: () -> Unit,
    onEnter: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The size is Unspecified, so the window is packed around its content, which is laid out at
    // the dialog's width below: the height then follows the text as it wraps at that width.
    val state = rememberDialogState(size = DpSize.Unspecified)
    // Esc chiude il dialogo, Invio conferma (se c'e' un'azione per Invio).
    val handleKey = remember(onClose, onEnter) { FluentDialogKeyHandler(onClose, onEnter) }
    DialogWindow(
        onClose,
        state,
        title = "RouterSync",
        icon = icon,
        resizable = false,
        alwaysOnTop = true,
        onPreviewKeyEvent = handleKey,
    ) {
        FluentTheme {
            val f = LocalFluent.current
            NativeTitleBar(window, f.dark, f.card)
            Box(Modifier.width(width)) { content() }
        }
    }
}

/** Riquadro + riga separatrice + pulsanti. */
@Composable
fun FluentDialogLayout(
    title: String,
    buttons: @Composable () -> Unit,
    fill: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val f = LocalFluent.current
    // Con fill il riquadro prende il peso della colonna e spinge i pulsanti in fondo al dialogo.
    Column((if (fill) Modifier.fillMaxSize() else Modifier.fillMaxWidth()).background(f.background)) {
        Column(
            (if (fill) Modifier.weight(1f) else Modifier)
                .fillMaxWidth()
                .background(f.card)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                color = f.text,
                style = FluentType.subtitle,
                modifier = Modifier.semantics { heading() },
            )
            content()
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(f.cardStroke))
        FluentDialogButtons(Modifier.fillMaxWidth().padding(24.dp)) { buttons() }
    }
}

@Composable
internal fun NearbyDialog(
    model: RouterSyncModel,
    routerName: String,
    icon: BitmapPainter,
    onHandOff: (HandoffTarget) -> Unit,
    onSettings: () -> Unit,
    onClose: () -> Unit,
) {
    // The picker is created once per dialog, so a reload keeps its choice and typed text.
    val picker = remember { NearbyPicker(model.store::rememberedPassword) }
    // Una chiave che cambia fa RIPARTIRE l'effetto = ripetere la ricerca da capo.
    var round by remember { mutableStateOf(0) }
    // Each increment of round cancels the running search and starts picker.load again from
    // scratch.
    LaunchedEffect(round) { picker.load(model, DevicePlatform.WINDOWS) }
    val state = rememberDialogState(size = DpSize(460.dp, 560.dp))
    // Esc torna indietro nel selettore, oppure chiude il dialogo.
    val handleKey = remember(picker, onClose) { NearbyDialogKeyHandler(picker, onClose) }
    DialogWindow(
        onClose,
        state,
        title = "RouterSync",
        icon = icon,
        resizable = false,
        alwaysOnTop = true,
        onPreviewKeyEvent = handleKey,
    ) {
        FluentTheme {
            val f = LocalFluent.current
            NativeTitleBar(window, f.dark, f.card)
            NearbyPickerContent(picker, routerName, onHandOff, { round++ }, onSettings, onClose)
        }
    }
}

@Composable
internal fun NearbyPickerContent(
    picker: NearbyPicker,
    routerName: String,
    onHandOff: (HandoffTarget) -> Unit,
    onReload: () -> Unit,
    onSettings: () -> Unit,
    onClose: () -> Unit,
) {
    NearbyContent(
        routerName, picker.load, picker.chosen, picker.password,
        { picker.password = it }, picker::choose, { picker.target?.let(onHandOff) },
        picker::back, onReload, onClose,
        picker.typing, picker.typedName, { picker.typedName = it }, picker::typeIn,
        onSettings,
    )
}

/** Chiede la password di una rete che Windows non conosce. */

@Composable
internal fun PasswordDialog(request: PasswordRequest, icon: BitmapPainter) {
    // Closing the window cancels the request, the same as the Cancel button.
    FluentDialog(icon, width = 460.dp, onClose = { request.cancel() }) {
        PasswordContent(request)
    }
}

@Composable
internal fun PasswordContent(request: PasswordRequest) {
    var password by remember { mutableStateOf("") }
    // An empty box answers null rather than "". The lambda is rebuilt only when the request
    // changes, and it reads the box's current text when it runs.
    val send = remember(request) { { request.answer.complete(password.ifEmpty { null }) } }
    // Invio nella casella manda la password.
    val handleKey = remember(send) { PasswordSendKeyHandler(send) }
    val focus = remember { FocusRequester() }
    // If the focus request fails, it is ignored and the box simply starts unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    FluentDialogLayout(
        L(
            "Password di «${request.ssid}»",
            "Password for “${request.ssid}”",
        ),
        {
            FluentButton(L("Passa al router", "Hand to router"), { send() }, primary = true)
            FluentButton(L("Annulla", "Cancel"), { request.cancel() })
        },
    ) {
        Text(
            L(
                "Windows non conosce la password di «${request.ssid}». Scrivila: RouterSync la passa al " +
                    "router e la ricorda.",
                "Windows doesn't know the password for “${request.ssid}”. Type it: RouterSync hands it to " +
                    "the router and remembers it.",
            ),
            style = FluentType.body,
        )
        FluentTextBox(
            password,
            { password = it },
            Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent(handleKey),
            "Password",
            isPassword = true,
            accessibilityName = L(
                "Password di «${request.ssid}»",
                "Password for “${request.ssid}”",
            ),
        )
    }
}

/** Prima di riusare la password gia' memorizzata chiede il permesso. */

@Composable
internal fun UseKnownDialog(ssid: String, icon: BitmapPainter, onUse: () -> Unit, onClose: () -> Unit) {
    FluentDialog(icon, width = 460.dp, onClose = onClose, onEnter = onUse) {
        UseKnownContent(ssid, onUse, onClose)
    }
}

/** I testi del dialogo vengono da KnownNetworkText. */

@Composable
private fun UseKnownContent(ssid: String, onUse: () -> Unit, onClose: () -> Unit) {
    FluentDialogLayout(
        KnownNetworkText.useTitle(ssid),
        {
            FluentButton(KnownNetworkText.useButton, onUse, primary = true)
            FluentButton(L("Annulla", "Cancel"), onClose)
        },
        content = knownNetworkUseBody,
    )
}

@Composable
internal fun AskDialog(request: AskRequest, icon: BitmapPainter) {
    // Closing the window counts as "Not now", never as "Never".
    FluentDialog(icon, width = 500.dp, onClose = { request.answer.complete(Choice.LATER) }) {
        AskContent(request)
    }
}

@Composable
internal fun AskContent(request: AskRequest) {
    FluentDialogLayout(
        L("Passare «${request.ssid}» al router?", "Hand “${request.ssid}” to the router?"),
        {
            FluentButton(
                L("Passa al router", "Hand to router"),
                { request.answer.complete(Choice.PASS) },
                primary = true,
            )
            FluentButton(L("Non ora", "Not now"), { request.answer.complete(Choice.LATER) })
            FluentButton(L("Mai per questa rete", "Never for this network"), {
                request.answer.complete(Choice.NEVER)
            })
        },
    ) {
        Text(
            L(
                "Il PC si è collegato a «${request.ssid}». RouterSync può passarla al router e riportare " +
                    "il PC sul Wi-Fi del router.",
                "The PC joined “${request.ssid}”. RouterSync can hand it to the router and bring the PC " +
                    "back to the router's Wi-Fi.",
            ),
            style = FluentType.body,
        )
    }
}

/** Empty row content. */
internal val emptyRowContent: @Composable RowScope.() -> Unit = {}

/** Dialog content explaining the use of a known network. */
internal val knownNetworkUseBody: @Composable ColumnScope.() -> Unit = {
    Text(
        text = KnownNetworkText.useBody,
        style = FluentType.body
    )
}

/** The "More actions" icon. */
internal val moreActionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.MoreHoriz,
        contentDescription = L("Altre azioni", "More actions")
    )
}
