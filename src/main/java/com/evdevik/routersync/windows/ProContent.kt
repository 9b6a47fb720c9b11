/*
 * Builds the Pro screen as one scrollable column: the Pro feature list always comes first,
 * followed either by a success banner when Pro is active or by a purchase block and a key-entry
 * group. The typed key and the last activation error live in remembered state local to this
 * composable. Activation itself is handed to the onActivate callback, whose Boolean result decides
 * whether an error banner appears, and editing the key clears any error shown.
 */
package com.evdevik.routersync.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevik.routersync.core.DevicePlatform
import com.evdevik.routersync.core.L
import com.evdevik.routersync.core.ProLicense
import com.evdevik.routersync.ui.ProFeatures
import com.evdevik.routersync.ui.WelcomeText

/** Schermata Pro: funzioni Pro e, in coda, la chiave di licenza. */
@Composable
fun ProContent(
    isPro: Boolean,
    license: ProLicense?,
    onBuy: () -> Unit,
    onActivate: (String) -> Boolean,
    inDemo: Boolean = false,
    revoked: Boolean = false,
    bandTuning: Boolean = true,
) {
    // Both key and error survive recomposition but reset to empty when this screen leaves the
    // composition.
    var key by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val c = LocalFluent.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        ProFeatures(DevicePlatform.WINDOWS, showIntro = true, bandTuning = bandTuning)

        if (isPro) {
            // The licensee suffix is added only when a license object is present; with isPro true
            // but license null, who becomes an empty string and the banner shows just the base
            // sentence.
            val who = license?.let {
                L(" Licenza di ${it.email}.", " Licensed to ${it.email}.")
            } ?: ""
            FluentInfoBar(
                InfoSeverity.SUCCESS,
                L("Pro è attivo su questo PC.", "Pro is active on this PC.") + who,
            )
            // return@Column leaves only the Column's content lambda, so with Pro active neither
            // the buy block nor the key field is composed, and the outer function then returns
            // normally.
            return@Column
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The revoked and inDemo flags are checked independently, so both banners can appear
            // together above the buy button, with the revoked one first.
            if (revoked) {
                FluentInfoBar(
                    message = ProLicense.REVOKED_TEXT,
                    severity = InfoSeverity.ERROR,
                )
            }
            if (inDemo) {
                FluentInfoBar(InfoSeverity.INFORMATIONAL, WelcomeText.demoProUnlocked)
            }
            FluentButton(
                L("Compra Pro · 1,99 $", "Buy Pro · $1.99"),
                onBuy,
                modifier = Modifier.fillMaxWidth(),
                primary = true,
            )
            Text(
                L(
                    "Un solo acquisto, pagato con Stripe: vale su Mac e Windows. La " +
                        "chiave arriva per email: il pulsante nell'email attiva Pro.",
                    "One purchase, paid through Stripe: it works on Mac and Windows. The " +
                        "key arrives by email: the button in it turns Pro on.",
                ),
                style = FluentType.caption,
                color = c.textSecondary,
            )
        }

        SettingsGroup(L("Hai già la chiave?", "Already have a key?")) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit also clears error, so an old failure message never stays beside a
                // changed key.
                FluentTextBox(
                    value = key,
                    onValueChange = { key = it; error = null },
                    modifier = Modifier.weight(1f),
                    placeholder = L("Incolla la chiave RS1-…", "Paste the RS1-… key"),
                    singleLine = true,
                    accessibilityName = L("Chiave di licenza", "License key"),
                )
                FluentButton(
                    L("Attiva", "Activate"),
                    {
                        // The key is passed exactly as typed, without trimming; blank input never
                        // gets here because the button is disabled while key is blank.
                        val ok = onActivate(key)
                        // Success sets nothing here, so the screen switches only when the caller
                        // recomposes with isPro true. On failure the key stays in the box so it
                        // can be corrected.
                        if (!ok) {
                            error = L(
                                "Questa chiave non è valida. Copiala intera dall'email, da " +
                                    "«RS1-» fino alla fine.",
                                "This key isn't valid. Copy all of it from the email, from " +
                                    "“RS1-” to the end.",
                            )
                        }
                    },
                    enabled = key.isNotBlank(),
                )
            }
            // The error banner sits inside the settings group under the key row and disappears as
            // soon as the key is edited.
            error?.let { msg ->
                FluentInfoBar(InfoSeverity.ERROR, msg)
            }
        }
    }
}
