/*
 * Shows a row with the current cloud consent state. Tapping it turns consent off at once, but
 * turning it on only sets consentOpen.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.weldera.chibiradio.data.Settings

class KAiSettingsConsentSwitch(
    private val screen: KScreen,
    private val vm: AppViewModel,
    private val st: Settings,
    private val tick: MutableIntState,
    private val consentOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Revoking writes cloudConsent and bumps tick with no confirmation. Granting never writes
        // cloudConsent here; that is left to whatever reads consentOpen.
        KItem(screen, "consent", "${vm.t("consent_switch")}: ${onOff(vm, st.cloudConsent)}", onClick = {
            if (st.cloudConsent) { st.cloudConsent = false; tick.intValue += 1 }
            else consentOpen.value = true
        })
    }
}
