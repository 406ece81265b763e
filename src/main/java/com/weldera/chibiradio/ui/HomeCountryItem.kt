package com.weldera.chibiradio.ui

import androidx.compose.runtime.Composable
import com.weldera.chibiradio.data.Settings

/** Home country row: tapping it opens the country picker. */
@Composable
fun HomeCountryItem(screen: KScreen, vm: AppViewModel, st: Settings) {
    // Only navigates to PICK_HOME, so there is no tick bump here.
    KItem(screen, "home", vm.t("home_country") + ": " + vm.countryName(st.homeCountry),
        onClick = { vm.keypad.go(KScreen.PICK_HOME) })
}
