package com.evdevik.routersync.windows

import androidx.compose.runtime.MutableState
import com.evdevik.routersync.core.RouterSettings
import com.evdevik.routersync.ui.cleaned

/** Tests the cleaned draft settings, stores the result and clears the testing flag. */
internal suspend fun runSettingsTest(
    actions: SettingsActions,
    draft: MutableState<RouterSettings>,
    isNew: MutableState<Boolean>,
    testResult: MutableState<Result<String>?>,
    testing: MutableState<Boolean>,
) { testResult.value = actions.test(draft.value.cleaned(), isNew.value); testing.value = false }
