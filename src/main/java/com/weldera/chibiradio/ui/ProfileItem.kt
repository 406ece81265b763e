package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibiradio.data.Settings

/** UI Profile row: tap cycles auto > phone > keypad > auto and applies the profile. */
@Composable
fun ProfileItem(screen: KScreen, vm: AppViewModel, st: Settings, tick: MutableIntState) {
    // Any profile other than auto or phone, including an unknown one, cycles back to auto. The
    // label key is "ui_" plus the profile, such as ui_phone. The setting is written before
    // applyProfileSetting runs.
    KItem(screen, "profile", vm.t("ui_profile") + ": " + vm.t("ui_" + st.uiProfile), onClick = {
        // Cycle: auto > phone > keypad > auto.
        val next = when (st.uiProfile) {
            "auto" -> "phone"; "phone" -> "keypad"; else -> "auto"
        }
        st.uiProfile = next
        vm.applyProfileSetting()
        tick.intValue++
    })
}
