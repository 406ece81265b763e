package com.weldera.chibiradio.ui

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Genres
import com.weldera.chibiradio.data.Station
import com.weldera.chibiradio.data.ThemeMode
import com.weldera.chibiradio.player.SleepTimer
import com.weldera.chibiradio.rec.Alarms
import com.weldera.chibiradio.rec.RecordingHub
import java.util.Calendar

private val Pad = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)

/** The touch root: the tab that [AppViewModel.tab] names with the tab chips to switch, the sub-panel
 *  that [AppViewModel.sub] opens over it, and the sheets and dialogs the view model's flags open.
 *  The keypad profile draws [KeypadApp] instead; LARGE uses this root too. */
@Composable
fun ChibiApp(vm: AppViewModel) {
    if (vm.profile == UiProfile.KEYPAD) { KeypadApp(vm); return }
    // The app's language for the pieces that read LocalLang (the facet sheet's "any" row, KAiSettings' rows).
    CompositionLocalProvider(LocalLang provides vm.lang) { TouchRoot(vm) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TouchRoot(vm: AppViewModel) {
    Box(Modifier.fillMaxSize().background(C.bg)) {
        FestiveWallpaper(vm.festive, vm.festiveWall)
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            FestiveGarland(vm.festive, vm.festiveImage)
            Box(Modifier.weight(1f)) {
                // The theme's particles behind the page, as the keypad root draws them.
                FestiveBackground(vm.festive)
                when (vm.sub) {
                    Sub.AI -> KAiSettings(vm)
                    Sub.ABOUT -> AboutScreen(vm) { vm.sub = Sub.NONE }
                    Sub.AI_LOG -> AiLogScreen(vm) { vm.sub = Sub.NONE }
                    Sub.NONE -> when (vm.tab) {
                        Tab.STATIONS -> StationsTab(vm)
                        Tab.CATALOG -> CatalogScreen(vm)
                        Tab.FAVORITES -> FavoritesTab(vm)
                        Tab.RECORDS -> RecordsTab(vm)
                        Tab.ASSISTANT -> AssistantTab(vm)
                        Tab.SETTINGS -> SettingsTab(vm)
                    }
                }
            }
            vm.message?.let { m ->
                LaunchedEffect(m) { clearMessageAfterDelay(vm, m) }
                Text(m, Modifier.fillMaxWidth().background(C.navy2).padding(8.dp), color = C.text, fontSize = 14.sp)
            }
            // The mini player opens the player sheet.
            vm.current?.let { st ->
                CardRow(Ic.radio, C.blue, st.name, statusText(vm) + (if (vm.title.isNotBlank()) " · " + vm.title else ""),
                    onClick = { vm.playerOpen = true }) {
                    SmallButton(vm.t(if (vm.playState == PlayState.PLAYING) "pause" else "play")) { vm.togglePlay() }
                }
            }
            RiskChekStrip(vm)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp), horizontalArrangement = Gap8) {
                Tab.entries.forEach { t -> Chip(vm.t(t.key), vm.tab == t && vm.sub == Sub.NONE) { vm.tab = t; vm.sub = Sub.NONE } }
            }
        }
    }
    // Back closes a sub-panel, back to its tab.
    BackHandler(enabled = vm.sub != Sub.NONE) { vm.sub = Sub.NONE }
    if (vm.genreSheet) ModalBottomSheet({ vm.genreSheet = false }, containerColor = C.card) {
        val counts = Genres.counts(vm.stations)
        LazyColumn {
            item { with(AllGenresItem(vm.lang, vm.genreFilter, vm)) { invoke() } }
            items(counts.size) { i -> StationsGenreItem(counts, vm.lang, vm.genreFilter, vm)(this, i) }
        }
    }
    if (vm.playerOpen) ModalBottomSheet({ vm.playerOpen = false }, containerColor = C.card) { PlayerSheet(vm) }
    if (vm.sleepSheet) ModalBottomSheet({ vm.sleepSheet = false }, containerColor = C.card) { SleepSheet(vm) }
    vm.previewFor?.let { q -> PreviewDialog(vm, q, { vm.confirmPreview(true) }) { vm.confirmPreview(false) } }
}

@Composable
private fun StationsTab(vm: AppViewModel) {
    val g = vm.genreFilter
    val shown = if (g == null) vm.stations else vm.stations.filter { g in it.genres }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("stations"))
        Row(Pad, horizontalArrangement = Gap8) { Chip("${vm.t("genres")}: ${g?.let { vm.t("genre_$it") } ?: vm.t("all_genres")}", g != null) { vm.genreSheet = true }
            Chip(vm.t("refresh"), false) { vm.refresh() } }
        when (vm.catalog) {
            Catalog.OFFLINE_CACHE -> Note(vm.t("offline_cache", "t" to vm.savedAtText()), Pad)
            Catalog.OFFLINE_EMPTY -> Note(vm.t("offline_empty"), Pad)
            Catalog.LOADING -> if (vm.stations.isEmpty()) Centered(vm.t("loading"))
            else -> {}
        }
        DeadBanner(vm)
        LazyColumn(Modifier.weight(1f)) {
            items(shown.size, key = { shown[it].uuid }) { i -> StationRowItem(shown, vm.lang, vm, vm.stations)(this, i) }
        }
    }
}

@Composable
private fun FavoritesTab(vm: AppViewModel) {
    val edit = remember { mutableStateOf<Station?>(null) }
    val editOpen = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("favorites"))
        LazyColumn(Modifier.weight(1f)) {
            if (vm.favorites.isEmpty()) item { Centered(vm.t("fav_empty")) }
            items(vm.favorites.size, key = { "fav" + vm.favorites[it].uuid }) { i -> StationRowItem(vm.favorites, vm.lang, vm, vm.favorites)(this, i) }
            item { FavoritesMyStationsContent(vm, edit, editOpen)(this) }
        }
    }
    if (editOpen.value) EditStationDialog(vm, edit.value) { editOpen.value = false }
}

@Composable
private fun RecordsTab(vm: AppViewModel) {
    val ctx = LocalContext.current
    val active by RecordingHub.active.collectAsState()
    val addOpen = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.reloadRecordings() }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("records"))
        LazyColumn(Modifier.weight(1f)) {
            items(active.size) { i -> RecordingItemContent(active, i, vm.lang, vm, ctx) }
            item { AddScheduleRow(vm, addOpen)(this) }
            if (!Alarms.canExact(ctx))
                item { RecordingsExactAlarmItem(vm, ctx)(this) }
            items(vm.jobs.size) { i -> JobItemContent(vm.jobs, i, vm) }
            item { SectionTitle(vm.t("files")); Note(vm.t("rec_personal"), Pad) }
            if (vm.files.isEmpty()) item { Centered(vm.t("no_files")) }
            items(vm.files.size) { i -> RecFileItem(vm.files, vm)(this, i) }
        }
    }
    if (addOpen.value) AddScheduleDialog(vm) { addOpen.value = false }
}

/** What [AddScheduleRow] opens: station, start time (today or tomorrow) and minutes, then [AppViewModel.addJob]. */
@Composable
private fun AddScheduleDialog(vm: AppViewModel, onClose: () -> Unit) {
    val all = (vm.favorites + vm.custom + vm.stations).distinctBy { it.uuid }
    var uuid by remember { mutableStateOf(vm.current?.uuid ?: all.firstOrNull()?.uuid ?: "") }
    var time by remember { mutableStateOf("") }
    var tomorrow by remember { mutableStateOf(false) }
    var minutes by remember { mutableStateOf("60") }
    val hm = Regex("(\\d{1,2}):(\\d{2})").matchEntire(time.trim())
    val st = all.firstOrNull { it.uuid == uuid }
    AlertDialog(onDismissRequest = onClose, containerColor = C.card,
        title = { Text(vm.t("add_schedule"), color = C.text) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Gap8) {
            SelectBox(vm.t("station"), st?.name ?: "", all.map { it.uuid to it.name }, uuid, { uuid = it })
            Field(vm.t("start_time"), time, "21:00") { time = it }
            Row(horizontalArrangement = Gap8) {
                Chip(vm.t("today"), !tomorrow) { tomorrow = false }
                Chip(vm.t("tomorrow"), tomorrow) { tomorrow = true }
            }
            Field(vm.t("minutes"), minutes, "60") { minutes = it.filter(Char::isDigit) }
        } },
        confirmButton = { TextButton(enabled = st != null && hm != null && (minutes.toIntOrNull() ?: 0) > 0, onClick = {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, hm!!.groupValues[1].toInt()); c.set(Calendar.MINUTE, hm.groupValues[2].toInt())
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            if (tomorrow) c.add(Calendar.DAY_OF_MONTH, 1)
            vm.addJob(st!!, c.timeInMillis, minutes.toInt()); onClose()
        }) { Text(vm.t("add"), color = C.blue, fontWeight = FontWeight.SemiBold) } },
        dismissButton = { TextButton(onClose) { Text(vm.t("cancel"), color = C.text) } })
}

@Composable
private fun AssistantTab(vm: AppViewModel) {
    val query = rememberSaveable { mutableStateOf("") }
    var text by rememberSaveable { mutableStateOf("") }
    // Voice input: the phone's speech recognizer fills the field and searches.
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { query.value = it; vm.aiSearch(it) }
    }
    val voice = { runCatching { speech.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)) }; Unit }
    val found = vm.aiResults.map { it.first }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("assistant"))
        LazyColumn(Modifier.weight(1f)) {
            item { AssistantPrivacyBadge(vm, { vm.sub = Sub.AI })(this) }
            item { AssistantSearchField(vm, query, voice)(this) }
            item { AssistantButtonRow(vm, query)(this) }
            item { AssistantActionsContent(vm)(this) }
            // Translation into the app's language; the answer shows as aiText.
            item { SearchField(text, vm.t("ai_text_ph"), { text = it }, null) { vm.aiTranslate(text, vm.lang) }
                Row(Pad) { SmallButton(vm.t("ai_translate")) { vm.aiTranslate(text, vm.lang) } } }
            if (vm.aiBusy) item { Centered(vm.t("ai_thinking")) }
            if (vm.aiText.isNotEmpty()) item { Text(vm.aiText, Pad, color = C.text, fontSize = 14.sp) }
            if (vm.aiNoAiNote.isNotEmpty()) item { AssistantNoAiNote(vm)(this) }
            if (found.isNotEmpty()) item { AssistantFoundText(vm)(this) }
            items(found.size, key = { "ai" + found[it].uuid }) { i -> AssistantFoundContent(found, vm, found)(this, i) }
            items(vm.aiRecs.size) { i -> AssistantPairContent(vm.aiRecs, vm)(this, i) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsTab(vm: AppViewModel) {
    val tick = remember { mutableIntStateOf(0) }
    var home by remember { mutableStateOf(false) }
    tick.intValue
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("settings"))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SelectBox(vm.t("language"), L.LANGS.firstOrNull { it.first == vm.lang }?.second ?: vm.lang, L.LANGS, vm.lang,
                { vm.setLanguage(it) }, Pad)
            SelectBox(vm.t("theme_mode"), vm.t("theme_" + vm.themeMode.key), ThemeMode.entries.map { it.key to vm.t("theme_" + it.key) },
                vm.themeMode.key, { vm.setTheme(ThemeMode.of(it)) }, Pad)
            CardRow(Ic.radio, C.blue, vm.t("home_country"), vm.countryName(vm.settings.homeCountry), onClick = { vm.loadFacets(); home = true })
            SettingsScreenRows(vm, vm.settings, tick)()
            CardRow(Ic.gear, C.blue, vm.t("ai_settings"), vm.privacy().first, onClick = { vm.sub = Sub.AI })
            CardRow(Ic.clock, C.muted, vm.t("ai_log"), vm.t("ai_log_sub"), onClick = { vm.sub = Sub.AI_LOG })
            if (vm.settings.aiMode == "device") {
                SectionTitle(vm.t("dev_model", "m" to vm.llmModel.title))
                remember(tick.intValue) { vm.deviceReason() }?.let { Note(vm.t("dev_na_$it"), Pad) }
                DeviceModelCardContent(vm, tick)()
                FlowRow(Pad, horizontalArrangement = Gap8) {
                    SmallButton(vm.t("dev_download")) { vm.downloadModel() }
                    SmallButton(vm.t("dev_cancel")) { vm.cancelDownload() }
                    SmallButton(vm.t("dev_delete")) { vm.deleteModel() }
                    SmallButton(vm.t("dev_check")) { vm.testDevice { vm.message = it } }
                }
            }
            if (vm.selfUpdate) CardRow(Ic.down, C.blue, vm.t(if (vm.update != null) "upd_install" else "upd_check"), vm.updText().ifEmpty { null },
                onClick = { if (vm.update != null) vm.installUpdate() else vm.checkUpdates() })
            vm.update?.notesFor(vm.lang)?.takeIf { vm.selfUpdate && it.isNotBlank() }?.let { SectionTitle(vm.t("upd_whats_new")); Text(it, Pad, color = C.text, fontSize = 14.sp) }
            CardRow(Ic.delete, C.muted, vm.t("clear_history"), onClick = { vm.clearHistory() })
            CardRow(Ic.clock, C.muted, vm.t("battery_opt"), onClick = { openBatterySettings(vm) })
            CardRow(Ic.radio, C.blue, vm.t("about"), onClick = { vm.sub = Sub.ABOUT })
        }
    }
    if (home) FacetSheet(vm, vm.t("home_country"), vm.countries, vm.settings.homeCountry, { it.code }, false) { f ->
        f?.let { vm.setHomeCountry(it.code) }; home = false
    }
}

/** The player sheet: station, state and title, visualizer, sleep time left, and the player buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PlayerSheet(vm: AppViewModel) {
    val st = vm.current ?: return
    // Read as state, so the button turns when the recording service starts or ends the recording.
    val recording = RecordingHub.active.collectAsState().value.any { it.key == "manual" }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Gap8) {
        Row { StationLogo(st, 64.dp, vm.logosOn())
            Column(Modifier.padding(start = 12.dp)) {
                Text(st.name, color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(statusText(vm), color = C.muted, fontSize = 13.sp)
                if (vm.title.isNotBlank()) Text(vm.title, color = C.text, fontSize = 14.sp)
            } }
        VizBars(vm, 48.dp)
        if (vm.sleepLeftMs > 0) Text(vm.t("sleep_left", "t" to SleepTimer.format(vm.sleepLeftMs)), color = C.muted, fontSize = 13.sp)
        DeadBanner(vm)
        FlowRow(horizontalArrangement = Gap8, verticalArrangement = Gap8) {
            SmallButton("◀") { vm.step(-1) }
            SmallButton(vm.t(if (vm.playState == PlayState.PLAYING) "pause" else "play")) { vm.togglePlay() }
            SmallButton("▶") { vm.step(1) }
            SmallButton(vm.t("stop")) { vm.stop() }
            SmallButton(vm.t(if (recording) "stop_rec" else "record")) { vm.toggleRecording() }
            SmallButton(vm.t("sleep")) { vm.sleepSheet = true }
            StarButton(vm.isFavorite(st.uuid)) { vm.toggleFavorite(st) }
        }
    }
}

/** The sleep sheet: the presets, a custom number of minutes, and turning the timer off. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SleepSheet(vm: AppViewModel) {
    val custom = remember { mutableStateOf(false) }
    var minutes by remember { mutableStateOf("") }
    val close = { vm.sleepSheet = false }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Gap8) {
        Text(vm.t("sleep"), color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Gap8, verticalArrangement = Gap8) { with(SleepSheetPresets(vm, close, custom)) { invoke() } }
        if (custom.value) SearchField(minutes, vm.t("minutes"), { minutes = it.filter(Char::isDigit) }, null) {
            minutes.toIntOrNull()?.takeIf { it > 0 }?.let { vm.startSleep(it); close() }
        }
        Text(vm.t("sleep_fade"), color = C.muted, fontSize = 12.sp)
        if (vm.sleepLeftMs > 0) TextButton({ vm.cancelSleep(); close() }) { with(SleepSheetOffLabel(vm)) { invoke() } }
    }
}
