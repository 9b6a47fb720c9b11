package com.evdevik.routersync.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.RouterKind
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.core.RouterSyncError
import com.evdevik.routersync.core.RouterSyncModel
import com.evdevik.routersync.ui.cleaned

/** The wizard's pages, in order. */
internal enum class SetupStep { WELCOME, ROUTER, CHECK, READY }

/** Setup in quattro schermate nella stessa finestra. */
internal class SetupWizard(
    initial: RouterSettings,
    private val test: suspend (RouterSettings) -> Result<String>,
    private val save: (RouterSettings) -> Unit,
    private val readNetwork: suspend () -> Result<String>,
) {
    /**
     * Il setup sul modello: prova il router, legge la rete e salva attraverso [model], poi lo
     * dice ad [actions].
     */
    constructor(model: RouterSyncModel, actions: SetupActions) : this(
        model.current.settings,
        { settings -> model.testRouter(settings) },
        { settings ->
            model.updateSettings(settings)
            actions.onSetupSaved(settings)
        },
        {
            model.refreshNetwork()
            // With no SSID and no recorded issue, the failure is NotOnWiFi.
            model.current.currentNetwork?.ssid?.let { Result.success(it) }
                ?: Result.failure(model.current.networkIssue ?: RouterSyncError.NotOnWiFi)
        },
    )

    var step by mutableStateOf(SetupStep.WELCOME)
        private set
    var draft by mutableStateOf(initial)
    var check by mutableStateOf<SetupCheck>(SetupCheck.Running)
        private set
    var showsAddress by mutableStateOf(false)
    /** Vero mentre si legge il nome della rete a cui è collegato il PC. */
    var readingNetwork by mutableStateOf(false)
        private set
    var networkNote by mutableStateOf<String?>(null)
        private set

    /** Per avviare la verifica servono la password e il nome del Wi-Fi. */
    val canCheck: Boolean
        get() = draft.adminPassword.isNotEmpty() && draft.wifiSSID.isNotBlank()

    /** Numero della verifica in corso: i risultati di una verifica vecchia si ignorano. */
    private var run = 0

    fun begin() {
        step = SetupStep.ROUTER
    }

    fun back() {
        step = when (step) {
            SetupStep.WELCOME, SetupStep.ROUTER -> SetupStep.WELCOME
            SetupStep.CHECK -> {
                // Raising run here means a check still in flight gets its result dropped when it
                // returns, so it can't overwrite the state after leaving the page.
                run++
                SetupStep.ROUTER
            }
            // Going back from READY shows the last result again without running a new check.
            SetupStep.READY -> SetupStep.CHECK
        }
    }

    /**
     * Avvia la verifica con la bozza ripulita; un risultato arrivato dopo
     * un cambio di pagina si scarta.
     */
    suspend fun runCheck() {
        // Returns without changing step. The password may be all spaces, but the Wi-Fi name needs
        // a visible character.
        if (!canCheck) return
        // Each check takes a new number. If check A got 1, and edit() and then runCheck() bring
        // run to 3, A's result is ignored.
        run++
        val mine = run
        step = SetupStep.CHECK
        check = SetupCheck.Running
        val result = test(draft.cleaned())
        // A stale result leaves check as the newer run set it.
        if (mine == run) check = SetupCheck.of(result)
    }

    /** Torna alla pagina del router tenendo quello che c'è già scritto. */
    fun edit() {
        run++
        step = SetupStep.ROUTER
    }

    fun accept() {
        // Saving needs a finished check on the CHECK page. On any other step, or while Running,
        // nothing is saved.
        if (step != SetupStep.CHECK || check == SetupCheck.Running) return
        val settings = draft.cleaned()
        // The draft becomes the cleaned copy, so the form shows exactly what was saved.
        draft = settings
        save(settings)
        // If save throws, step stays on CHECK.
        step = SetupStep.READY
    }

    /** Compila il nome della rete a cui è collegato il PC adesso. */
    suspend fun useCurrentNetwork() {
        readingNetwork = true
        try {
            readNetwork().onSuccess { ssid ->
                networkNote = null
                draft = draft.copy(wifiSSID = ssid)
            }.onFailure { error ->
                // Senza il permesso di posizione il nome va scritto a mano;
                // ogni altro errore si mostra come "non sul Wi-Fi".
                networkNote = when {
                    // Only this error gets its own text. Any other failure reads as not being on
                    // Wi-Fi.
                    error == RouterSyncError.LocationDenied -> L(
                        "Senza la posizione Windows non dice il nome del Wi-Fi: " +
                            "scrivilo qui.",
                        "Without location access, Windows hides the Wi-Fi name. " +
                            "Type it here.",
                    )
                    else -> RouterSyncError.NotOnWiFi.message
                }
            }
        } finally {
            // In finally, so the flag also clears when readNetwork throws or the coroutine is
            // cancelled.
            readingNetwork = false
        }
    }

    companion object {
        /** Testo del pulsante che usa il nome del Wi-Fi attuale. */
        val USE_CURRENT_NETWORK get() = L(
            "Sono sul Wi-Fi del router: usa questo nome",
            "I'm on the router's Wi-Fi: use its name",
        )

        /** Spiega perché serve il permesso di posizione. */
        val LOCATION_REASON get() = L(
            "Da Windows 11 24H2 il nome del Wi-Fi arriva alle app solo con la posizione: " +
                "senza, RouterSync non sa a quale rete \u00e8 collegato il PC. " +
                "La usa solo per questo e non la registra. " +
                "Puoi sempre scegliere tra le reti che vede il router.",
            "Since Windows 11 24H2 apps get the Wi-Fi's name only with location access: " +
                "without it, RouterSync can't tell which network the PC is on. " +
                "It uses it only for that and never stores it. " +
                "You can always pick among the networks the router sees.",
        )

        /**
         * Il setup si apre da solo quando manca la configurazione, fuori dalla
         * demo, se la demo non è stata scelta e non all'avvio con il login.
         */
        fun opensBySelf(
            needsSetup: Boolean,
            inDemo: Boolean,
            demoChosen: Boolean,
            atLogin: Boolean,
        ): Boolean = needsSetup && !inDemo && !demoChosen && !atLogin

        /**
         * Only ASUS gets the testing suffix. Other kinds show their plain label.
         */
        fun kindLabel(kind: RouterKind) =
            if (kind == RouterKind.ASUS) L("${kind.label} (in prova)", "${kind.label} (in testing)") else kind.label
    }
}
