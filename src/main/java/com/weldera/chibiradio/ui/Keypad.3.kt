package com.weldera.chibiradio.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Used when no provider is above; staticCompositionLocalOf recomposes the whole provided subtree
 * when the value changes.
 */
private val LocalFestive = staticCompositionLocalOf { false }
private val LocalLang = staticCompositionLocalOf { "en" }

// List state that restores and saves the scroll position kept per screen.
@Composable
fun rememberKList(vm: AppViewModel, screen: KScreen): LazyListState {
    val saved = vm.keypad.scroll[screen]
    // With nothing saved for this screen, the list starts at the top.
    val state = rememberLazyListState(saved?.first ?: 0, saved?.second ?: 0)
    DisposableEffect(screen) {
        onDispose {
            // Runs when this screen leaves composition or the screen key changes, so the position
            // is stored before the list state is dropped and can be restored on return.
            vm.keypad.scroll[screen] = state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset
        }
    }
    return state
}

@Composable
fun KeypadApp(vm: AppViewModel) {
    val nav = vm.keypad
    // The screen shown is always the top of the navigation stack.
    val screen = nav.top

    // Publish the active language and festive flag to descendants.
    CompositionLocalProvider(
        LocalLang provides vm.lang,
        // No garlands / wallpaper on the Player.
        LocalFestive provides (vm.festive != null && screen != KScreen.PLAYER),
    ) {
    Box(
        Modifier
            .fillMaxSize()
            .background(C.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Festive wallpaper drawn under the whole column. Suppressed on Player.
            if (screen != KScreen.PLAYER) FestiveWallpaper(vm.festive, vm.festiveWall, true)
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            horizontalAlignment = Alignment.Start,
        ) {
            // Festive garland strip above the content; hidden on the Player.
                if (screen != KScreen.PLAYER) FestiveGarland(vm.festive, vm.festiveImage, 14.dp)

            // Wallpaper backing: darken behind list text for contrast.
            val backing = if (C.wall && screen != KScreen.PLAYER &&
                screen != KScreen.MENU && screen != KScreen.STATIONS)
                (if (screen == KScreen.ABOUT || screen == KScreen.AI_LOG) 0.62f else 0.4f) else 0f
            // weight(1f) gives the screen content all height left over by the garland and the
            // bottom lines. The backing alpha is 0.62 on About and AI log, 0.4 elsewhere, and 0
            // (transparent) on Player, Menu, Stations or without wallpaper.
            Box(Modifier.weight(1f).fillMaxWidth().background(C.bg.copy(backing)), contentAlignment = Alignment.TopStart) {
                // Festive background behind the screen content.
                FestiveBackground(vm.festive)
                when (screen) {
                    KScreen.MENU -> KMenu(vm)
                    KScreen.STATIONS -> KStations(vm)
                    KScreen.AI_LOG -> KAiLog(vm)
                    KScreen.CATALOG -> KCatalog(vm)
                    KScreen.PICK_COUNTRY -> KPicker(vm, "kp_country", vm.countries, vm.catQuery.countrycode, { it.code }) {
                        vm.setCatFilter(vm.catQuery.copy(countrycode = it?.code ?: "")); nav.back()
                    }
                    // A null choice leaves the home country unchanged but still closes the picker.
                    KScreen.PICK_HOME -> KPicker(vm, "kp_home", vm.countries, vm.settings.homeCountry, { it.code }, false) {
                        if (it != null) vm.setHomeCountry(it.code)
                        nav.back()
                    }
                    KScreen.PICK_LANGUAGE -> KPicker(vm, "kp_language", vm.languages, vm.catQuery.language, { it.name }) {
                        vm.setCatFilter(vm.catQuery.copy(language = it?.name ?: "")); nav.back()
                    }
                    KScreen.PICK_GENRE -> KPicker(vm, "kp_genre", genreFacets(vm), vm.catQuery.tag, { it.code }) {
                        vm.setCatFilter(vm.catQuery.copy(tag = it?.code ?: "")); nav.back()
                    }
                    KScreen.FAVORITES -> KFavorites(vm)
                    KScreen.EDIT_STATION -> KEditStation(vm)
                    KScreen.RECORDS -> KRecords(vm)
                    KScreen.ASSISTANT -> KAssistant(vm)
                    KScreen.SETTINGS -> KSettings(vm)
                    KScreen.AI_SETTINGS -> KAiSettings(vm)
                    KScreen.ABOUT -> AboutScreen(vm) { nav.back() }
                    KScreen.PLAYER -> KPlayer(vm)
                }
            }
            vm.message?.let { m ->
                // Clear the message again after a short while.
                LaunchedEffect(m) {
                    delay(2500)
                    // The timer restarts for each new message, so check before clearing: an older
                    // timer must not erase a newer message that replaced it.
                    if (vm.message == m) vm.message = null
                }
                Text(m, color = Color.White, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().background(C.navy2).padding(6.dp))
            }
            // Now-playing mini readout on every screen except the Player.
            if (screen != KScreen.PLAYER && vm.current != null) KMiniLine(vm)
            if (screen in setOf(KScreen.MENU, KScreen.STATIONS, KScreen.CATALOG, KScreen.FAVORITES, KScreen.RECORDS)) KRiskChekLine(vm)
            SoftKeyBar(vm.t("kp_menu"), vm.t("kp_select"), vm.t("kp_back"))
        }
    }
    }
    // Only enabled with more than one entry on the stack; at the root screen the back press goes
    // to the system instead.
    BackHandler(enabled = nav.stack.size > 1) { nav.back() }
}
