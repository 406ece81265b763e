package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.Station
import kotlinx.coroutines.delay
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.weldera.chibiradio.data.Facet
import com.weldera.chibiradio.data.GenreTags
import com.weldera.chibiradio.data.Genres
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import com.weldera.chibiradio.data.SearchQuery
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.collectAsState
import com.weldera.chibiradio.data.UrlCheck
import com.weldera.chibiradio.player.SleepTimer
import com.weldera.chibiradio.rec.RecordingHub
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.mutableIntStateOf
import com.weldera.chibiradio.BuildConfig
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.weldera.chibiradio.data.Settings
import com.weldera.chibiradio.rec.RecInfo

/**
 * Routes a resolved [KeypadKeys.action] to whichever layer owns it. Navigation
 * commands (menu, back, open screen, list jump) go to [KeypadNav]; playback,
 * volume and sleep go to the [AppViewModel].
 *
 * @return true if the key was handled.
 */
object Keypad {
    fun handle(vm: AppViewModel, code: Int): Boolean {
        val nav = vm.keypad
        // The action depends on nav.top, so one keycode can mean different things per screen.
        when (val a = KeypadKeys.action(code, nav.top)) {
            // No mapping for this key on this screen; report it unhandled.
            null -> return false
            KeyAction.Menu -> nav.menu()
            // Returns nav.back()'s own result rather than true, so a back that nav declines counts
            // as unhandled.
            KeyAction.Back -> return nav.back()
            is KeyAction.Open -> nav.go(a.screen)
            is KeyAction.Jump -> nav.jumpTo(a.digit)
            KeyAction.PlayPause -> vm.togglePlay()
            KeyAction.Prev -> vm.step(-1)
            KeyAction.Next -> vm.step(1)
            KeyAction.VolDown -> vm.volume(false)
            KeyAction.VolUp -> vm.volume(true)
            KeyAction.Sleep -> vm.cycleSleep()
        }
        return true
    }

    /** True for the media play/pause and headset hook keys. */
    fun isMediaKey(code: Int): Boolean =
        code == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            code == android.view.KeyEvent.KEYCODE_HEADSETHOOK
}

// After showing a status message, wait then clear it — but only if a newer message
// hasn't replaced it in the meantime.
internal suspend fun clearMessageAfterDelay(vm: AppViewModel, msg: String) {
    delay(3500)
    // Compared by text, so a repeated identical message posted within the 3.5 s window is cleared
    // by this earlier timer.
    if (vm.message == msg) vm.message = null
}

// Start a station from a list and jump to the player screen.
private fun playFromAndGoToPlayer(vm: AppViewModel, st: Station, list: List<Station>) {
    vm.playFrom(st, list)
    vm.keypad.go(KScreen.PLAYER)
}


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


fun genreFacets(vm: AppViewModel): List<Facet> {
    val curated = Genres.ALL
        .filter { GenreTags.tagFor(it).isNotEmpty() }
        .map { Facet(vm.t("genre_$it"), GenreTags.tagFor(it), 0) }
    // Skips any tag whose name equals one of GenreTags.TAG's values, so it is not listed again
    // under its own name. Discovered tags keep their real count, while curated facets use 0.
    // Curated facets always come first.
    val discovered = vm.tags.filter { t -> GenreTags.TAG.values.none { it == t.name } }
        .map { Facet(it.name, it.name, it.count) }
    return curated + discovered
}

@Composable
fun KTitle(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().background(C.navyTop).padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * One keypad row. [requester], when given, is attached to the row; the focus memory
 * is keyed by the screen name and [id]. The title takes at most two lines.
 */
@Composable
fun KItem(
    screen: KScreen,
    id: String,
    title: String,
    subtitle: String? = null,
    focused: Boolean = false,
    selected: Boolean = false,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // This padding sits outside the background and click area, so neighbouring rows keep an
    // untappable gap. The 40dp minimum height includes the inner padding.
    val base = Modifier
        .fillMaxWidth()
        .padding(horizontal = 4.dp, vertical = 2.dp).heightIn(min = 40.dp)
    val p = base.let { if (requester != null) it.focusRequester(requester) else it }
        .focusMemory(screen.name, id, focused)
        .focusFrame(RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
        .background(if (selected) C.sel else if (LocalFestive.current) C.card.copy(alpha = 0.58f) else C.card)
        .clickable(onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 5.dp)
    Column(modifier = p, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A null or blank subtitle adds no second line.
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = C.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Active UI language code, read via LocalLang (default "en"). The defaults are used when no
 * provider is above; staticCompositionLocalOf recomposes the whole provided subtree
 * when the value changes.
 */
val LocalLang = staticCompositionLocalOf { "en" }

/**
 * Whether festive mode is active. Defaults to false. When true, unselected keypad rows draw their
 * card colour at 0.58 alpha instead of fully opaque.
 */
val LocalFestive = staticCompositionLocalOf { false }

/** Localized Save button word. */
@Composable
fun saveLabel(): String = L.t(LocalLang.current, "save")

/**
 * One labeled field row: "Label: value" (em dash when empty).
 * Activating the row opens a dialog in which the value is edited.
 *
 * @param enabled passed on to the row as its first-focus flag
 * @param uri use the URI keyboard instead of the text keyboard
 * @param displayValue what the row prints instead of [value]; the edit box
 *   is still seeded with [value]
 * @param onDone invoked after onChange commits the edited text
 */
@Composable
fun KField(screen: KScreen, id: String, label: String, value: String, enabled: Boolean = false,
           uri: Boolean = false, displayValue: String? = null,
           onDone: (() -> Unit)? = null, onChange: (String) -> Unit) {
    // Plain remember, so an open dialog is not restored after the activity is recreated.
    var editing by remember { mutableStateOf(false) }
    // A non-null displayValue is printed as is, even when empty; the em dash stands in only for an
    // empty value.
    val shown = displayValue ?: value.ifEmpty { "—" }
    KItem(screen, id, "$label: $shown", null, focused = enabled,
        onClick = { editing = true })
    // State remembered inside this block is dropped once editing turns false, so each opening
    // reseeds the text from the current value and gets a fresh FocusRequester.
    if (editing) {
        // The edit box starts from the raw value, not from displayValue.
        var text by remember { mutableStateOf(value) }
        // Paired with the LaunchedEffect below, which runs once per dialog opening and moves focus
        // into the field.
        val focus = remember { FocusRequester() }
        // Closes the dialog; when navigate is set, commits the text and runs onDone.
        fun close(navigate: Boolean) {
            editing = false
            if (navigate) {
                // The text is passed on even when it is unchanged or empty.
                onChange(text)
                // onDone runs only on the commit paths (Save, the keyboard Done action,
                // dismissal), never on Cancel.
                onDone?.invoke()
            }
        }
        // Dismissing the dialog commits like Save; only Cancel discards the edit.
        AlertDialog(onDismissRequest = { close(true) },
            confirmButton = {
                TextButton(onClick = { close(true) }, modifier = Modifier.focusFrame()) { Text(saveLabel()) }
            },
            dismissButton = {
                TextButton(onClick = { editing = false }, modifier = Modifier.focusFrame()) { Text(cancelLabel()) }
            },
            containerColor = C.card,
            title = { Text(label, color = C.text, fontSize = 15.sp) },
            text = {
                OutlinedTextField(text, { text = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focus)
                        .focusFrame(RoundedCornerShape(4.dp)),
                    textStyle = TextStyle(color = C.text, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (uri) KeyboardType.Uri else KeyboardType.Text,
                        imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { close(true) }))
                LaunchedEffect(Unit) { focus.requestFocus() }
            })
    }
}

/** Localized Cancel button word. */
@Composable
private fun cancelLabel(): String = L.t(LocalLang.current, "cancel")

fun kSub(vm: AppViewModel, st: Station): String {
    val parts = mutableListOf<String>()
    if (st.countrycode.isNotBlank()) parts += st.countrycode
    // Only the first genre is shown.
    if (st.genres.isNotEmpty()) parts += st.genres.take(1).joinToString { vm.t("genre_$it") }
    if (st.bitrate > 0) parts += "${st.bitrate} ${vm.t("kbps")}"
    // Blank or zero fields are dropped, so there is never a stray separator. A station with no
    // country, genre or bitrate yields "".
    return parts.joinToString(" \u00B7 ")
}

/** Lista de emisoras. */
fun LazyListScope.kStations(
    vm: AppViewModel, screen: KScreen, list: List<Station>,
    firstFocus: Boolean = true, sub: (Station) -> String = { kSub(vm, it) }
) {
    // Keys join the screen name and uuid, so the same station can appear on several screens. A
    // uuid repeated within one list would give duplicate keys, which LazyColumn rejects.
    itemsIndexed(list, key = { _, st -> screen.name + st.uuid }) { idx, st ->
        val active = vm.current?.uuid == st.uuid && vm.playState != PlayState.IDLE
        KItem(screen, st.uuid,
            (if (active) "\u25B6 " else "") + st.name, sub(st), firstFocus && idx == 0, active
        ) { playFromAndGoToPlayer(vm, st, list) }
    }
}

/** Una línea resumiendo qué hay en el mini-reproductor; al pulsarla abre el reproductor. */
@Composable
fun KMiniLine(vm: AppViewModel) {
    // Nothing is drawn until a station is loaded.
    val st = vm.current ?: return
    Text(
        statusText(vm) + ": " + st.name + (if (vm.title.isNotBlank()) " \u2014 " + vm.title else ""),
        Modifier.fillMaxWidth().background(C.navy2)
            .clickable { vm.keypad.go(KScreen.PLAYER) }
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = Color.White, fontSize = 14.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis
    )
}

/** Menú principal. */
@Composable
fun KMenu(vm: AppViewModel) {
    val labels = listOf("stations", "catalog", "favorites", "records", "assistant", "settings")
    val entries = KeypadKeys.MENU_ORDER
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        KTitle("ChibiRadio")
        val lstate = rememberKList(vm, KScreen.MENU)
        LazyColumn(Modifier.weight(1f), state = lstate) {
            itemsIndexed(entries) { idx, key ->
                val isFav = key == KScreen.FAVORITES
                // labels is read by position, so it must follow the order of MENU_ORDER. A seventh
                // entry would go past its end.
                val title = vm.t(labels[idx]).uppercase()
                val sub = when {
                    isFav && vm.favorites.isNotEmpty() -> vm.favorites.take(2).joinToString { it.name }
                    key == KScreen.RECORDS -> "${vm.files.size} ${vm.t("records").lowercase()}"
                    else -> ""
                }
                KItem(KScreen.MENU, key.name, title, sub, idx == 0, onClick = KMenuNavigate(vm, key))
            }
            if (vm.current != null) item { KMenuNowPlaying(vm)(this) }
        }
    }
}

// Facet picker: a filter field, an optional "any" entry and the filtered facets in a jump list.
@Composable
fun KPicker(
    vm: AppViewModel,
    titleKey: String,
    all: List<Facet>,
    selected: String,
    keyOf: (Facet) -> String,
    allowAny: Boolean = true,
    onPick: (Facet?) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Keyed on Unit, so facets load once each time the picker enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadFacets() }
    // case-insensitive name filter; a blank query shows every facet
    val shown = remember(all, query) {
        // A whitespace-only query counts as blank; otherwise the trimmed query is matched anywhere
        // in the name, e.g. " roc " finds "Rock".
        all.filter { query.isBlank() || it.name.lowercase().contains(query.trim().lowercase()) }
    }
    val screen = vm.keypad.top
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t(titleKey))
        // Checks the full list, not the filtered one, so a query matching nothing shows an empty
        // list without this message.
        if (all.isEmpty()) {
            Text(
                vm.t(if (vm.facetsOffline) "cat_offline" else "loading"),
                Modifier.padding(4.dp),
                color = C.muted,
                fontSize = 14.sp,
            )
        }
        KJumpList(vm, screen, shown.map { it.name }, {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(vm.t("search")) },
                    singleLine = true,
                )
            }
            if (allowAny) {
                item {
                    // The "any" entry picks null and shows as selected when nothing is selected.
                    KPickerAnyItem(screen, vm, selected, onPick)
                }
            }
        }) { i, requester ->
            val f = shown[i]
            KItem(
                screen,
                keyOf(f),
                f.name,
                if (f.count > 0) vm.t("cat_n", "n" to f.count) else null,
                !allowAny && i == 0,
                keyOf(f).equals(selected, ignoreCase = true),
                requester,
            ) { onPick(f) }
        }
    }
}

@Composable
fun KCatalog(vm: AppViewModel) {
    val q = vm.catQuery
    // The name being typed stays local until a search is run.
    val name = remember { mutableStateOf(q.name) }
    val s = KScreen.CATALOG
    // Keyed on Unit, so facets load once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadFacets() }
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("catalog"))
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = rememberKList(vm, s),
        ) {
            item { with(CatalogNameItem(s, vm, name)) { content() } }
            item { with(CatalogGenreItem(s, vm, q)) { content() } }
            item { with(CatalogCountryItem(vm, q, s)) { content() } }
            item { with(CatalogLanguageItem(s, vm, q)) { content() } }
            // The typed name is taken from local state, while genre, country and language come
            // from vm.catQuery, so the name reaches the view model when a search runs.
            item { with(CatalogSearchItem(s, vm, q, name)) { content() } }
            // Reset also clears the local field, because remember holds it apart from vm.catQuery
            // and would keep showing the old text.
            item { with(CatalogResetItem(s, vm, name)) { content() } }
            item { CatStatus(vm) }
            kStations(vm, s, vm.catResults)
            // The load-more row is shown only while vm.catMore is true.
            if (vm.catMore) item { with(CatalogMoreItem(s, vm)) { content() } }
        }
    }
}

// A blank tag reads as "any"; a known genre tag shows its translated genre name.
fun tagLabel(vm: AppViewModel, tag: String): String =
    if (tag.isBlank()) vm.t("cat_any")
    else GenreTags.genreOf(tag)?.let { vm.t("genre_$it") } ?: tag

@Composable
fun CatStatus(vm: AppViewModel) {
    val text = when (vm.catState) {
        Search.IDLE -> vm.t("cat_hint")
        Search.LOADING -> vm.t("cat_loading")
        Search.EMPTY -> vm.t("cat_empty")
        Search.OFFLINE -> vm.t("cat_offline")
        // The count is the size of the results list held now, so it grows as more pages load.
        Search.OK -> vm.t("cat_found", "n" to vm.catResults.size)
    }
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (vm.catState == Search.OFFLINE) C.warn else C.muted,
        fontSize = 14.sp,
    )
}

@Composable
fun KFavorites(vm: AppViewModel) {
    val s = KScreen.FAVORITES
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("favorites"))
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = rememberKList(vm, s),
        ) {
            kFavoriteItems(vm, s)
        }
    }
}

// Content of the favorites list: custom stations first, then the non-custom favorites.
internal fun LazyListScope.kFavoriteItems(vm: AppViewModel, screen: KScreen) {
    item { KFavoritesAddItem(screen, vm)(this) }
    if (vm.custom.isNotEmpty()) {
        item { KFavoritesHeader(vm)(this) }
    }
    for (station in vm.custom) {
        // The "c" prefix gives custom rows their own key space within this lazy list.
        item(key = "c" + station.uuid) { KFavoritesStationItem(screen, station, vm)(this) }
    }
    item { KFavoritesLabel(vm)(this) }
    kStations(vm, screen, vm.favorites.filter { !it.isCustom }, false)
    // Checks all favorites, custom ones included, so the note appears only when there are none at
    // all.
    if (vm.favorites.isEmpty()) {
        item { KFavoritesEmpty(vm)(this) }
    }
}

@Composable
fun KEditStation(vm: AppViewModel) {
    val editUuid = vm.keypad.editUuid
    val station = editUuid?.let { u -> vm.custom.firstOrNull { it.uuid == u } }
    // Seeded once when the screen enters composition; a later change of station or custom list
    // does not reset these fields.
    val name = remember { mutableStateOf(station?.name ?: "") }
    val url = remember { mutableStateOf(station?.url ?: "") }
    val tags = remember { mutableStateOf(station?.tags?.joinToString(", ") ?: "") }
    val confirm = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val screen = KScreen.EDIT_STATION

    // Prefill an empty name from a successful probe.
    val probe = vm.probe
    // Reruns whenever the probe result changes, and fills only a blank name, so a typed name is
    // never overwritten.
    LaunchedEffect(probe) {
        val r = probe
        if (r != null && r.ok && name.value.isBlank() && r.name.isNotBlank()) {
            name.value = r.name
        }
    }

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        KTitle(vm.t(if (station == null) "my_add" else "my_edit"))
        val list = rememberKList(vm, screen)
        LazyColumn(modifier = Modifier.weight(1f), state = list) {
            item { with(EditStationUrlItem(screen, vm, url)) { content() } }
            // Replace the URL with the clipboard text, if there is any.
            item { PasteItem(screen, vm, ctx, url)(this) }
            item { NameFieldItem(screen, vm, name)(this) }
            item { TagsFieldItem(screen, vm, tags)(this) }
            // Probe the entered URL; the result line follows.
            item { CheckItem(screen, vm, url)(this) }
            item { ProbeText(vm, url.value) }
            item { MyDirectLabel(vm) }
            // Name and URL are checked by saveCustom; a bad URL is reported and the screen stays.
            item { SaveItem(screen, vm, station, name, url, tags)(this) }
            if (station != null) {
                item { PlayItem(screen, vm, station)(this) }
                // The first tap arms the delete, the second one deletes. The armed state lasts as
                // long as this composition, so a later tap still deletes without a fresh warning.
                item { DeleteItem(screen, vm, station, confirm)(this) }
            }
            item { KItem(screen, "cancel", vm.t("cancel")) { vm.keypad.back() } }
        }
    }
}

private fun headlinePlaceholder() = "\u2014"

// The clipboard's first item as text, or null when it is missing, blank or unreadable.
fun clipboardText(ctx: Context): String? = runCatching {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // An empty clip or a refused read throws here, and runCatching turns that into null.
    cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()?.takeIf { it.isNotBlank() }
}.getOrNull()

// Shows the result of probing a stream URL; nothing while no probe result exists.
@Composable
fun ProbeText(vm: AppViewModel, url: String) {
    // A blank URL is never flagged bad, and a bad URL outranks any probe result, so an earlier
    // successful probe is not shown for a malformed URL.
    val bad = url.isNotBlank() && UrlCheck.check(url) is UrlCheck.Result.Bad
    val probe = vm.probe
    val text = when {
        bad -> vm.t("my_bad_url")
        // This return leaves the composable, so nothing is drawn while the URL is not bad and no
        // probe result exists.
        probe == null -> return
        // With name "Jazz", bitrate 128 and HLS, this reads my_ok · Jazz · 128 kbps · HLS, using
        // the translated strings. A zero bitrate or blank name drops its part.
        probe.ok -> vm.t("my_ok") +
                (if (probe.name.isNotBlank()) " · ${probe.name}" else "") +
                (if (probe.bitrate > 0) " · ${probe.bitrate} ${vm.t("kbps")}" else "") +
                (if (probe.hls) " · HLS" else "")
        else -> vm.t("my_fail")
    }
    Text(
        text, modifier = Modifier.fillMaxWidth().padding(6.dp),
        color = if (probe?.ok == true && !bad) C.green else C.warn,
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
}

// ===== Player =====
@Composable
fun KPlayer(vm: AppViewModel) {
    val current = vm.current
    val screen = KScreen.PLAYER
    // Only the recording keyed "manual" counts, so other active recordings leave this false.
    val isRecording = RecordingHub.active.collectAsState().value.any { it.key == "manual" }
    Column(
        modifier = Modifier.fillMaxSize().background(C.navy),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        if (current == null) {
            Text(vm.t("stopped"), color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(8.dp))
        } else {
            // CONNECTING counts as playing for the controls, while the status colour below turns
            // green only for PLAYING.
            val playing = vm.playState == PlayState.PLAYING || vm.playState == PlayState.CONNECTING
            // статус КАПСОМ, жирным
            val st = statusText(vm).uppercase()
            Text(st, color = if (vm.playState == PlayState.PLAYING) C.green else C.onDark,
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp))
            Text(current.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp))
            if (vm.title.isNotBlank())
                Text(vm.title, color = C.onDark, fontSize = 15.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 8.dp))
            VizBars(vm, 14.dp, Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
            if (vm.sleepLeftMs > 0) {
                Text(vm.t("sleep_left", "t" to SleepTimer.format(vm.sleepLeftMs)),
                    color = C.star, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 8.dp))
            }
            val listState = rememberKList(vm, screen)
            // weight(1f) gives the list the height left under the header, so it scrolls instead of
            // pushing past the screen.
            LazyColumn(modifier = Modifier.weight(1f).padding(top = 4.dp), state = listState) {
                item { KPlayerPlayItem(screen, playing, vm) }
                item { KPlayerFavItem(screen, vm, current) }
                item { KPlayerRecItem(screen, isRecording, vm) }
                item { KPlayerSleepItem(screen, vm) }
                if (current.isCustom) item { KPlayerEditItem(screen, vm, current) }
                item { playerFooter(screen, vm) }
                vm.dead?.let { item { playerDead(screen, vm, it) } }
                item { playerBottom(vm) }
            }
        }
    }
}

// Player row: stop playback.
@Composable
private fun playerFooter(screen: KScreen, vm: AppViewModel) {
    KItem(screen, "stop", "\u25A0 ${vm.t("stop")}") { vm.stop() }
}

// Player row: the station stopped answering; OK plays the similar one (vm.dead).
@Composable
private fun playerDead(screen: KScreen, vm: AppViewModel, dead: Pair<Station, Station>) {
    KItem(screen, "dead", vm.t("dead", "s" to dead.first.name, "o" to dead.second.name),
        vm.t("dead_play")) { vm.play(dead.second) }
}

// Player key help under the rows.
@Composable
private fun playerBottom(vm: AppViewModel) {
    Text(vm.t("kp_player_keys"), color = C.onDark, fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
}

/** The play state as a translated word for the mini line and the player header. */
fun statusText(vm: AppViewModel): String = vm.t(when (vm.playState) {
    PlayState.PLAYING -> "playing"
    PlayState.CONNECTING -> "connecting"
    PlayState.PAUSED -> "paused"
    PlayState.ERROR -> "st_error"
    PlayState.IDLE -> "stopped"
})

// ===================================================================== ASSISTANT

private fun assistantQuery(query: MutableState<String>) = query.value

@Composable
fun KAssistant(vm: AppViewModel) {
    // Seeded from vm.aiQuery only on first composition; typed edits stay in this local state and
    // reach the view model only through aiSearch.
    val query = remember { mutableStateOf(vm.aiQuery) }
    val screen = KScreen.ASSISTANT
    val (privacy, offDevice) = vm.privacy()
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("assistant"))
        Text(
            privacy,
            color = C.text,
            fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth()
                .background(if (offDevice) C.amber else C.sel)
                .padding(4.dp),
        )
        val ls = rememberKList(vm, screen)
        // weight(1f) gives the list all height left under the title and privacy banner.
        LazyColumn(modifier = Modifier.weight(1f), state = ls) {
            // The query is typed (and cleared) in the field's edit dialog; OK there runs the search.
            item { AssistantQueryField(screen, vm, query) }
            item { AssistantFindItem(screen, vm, query) }
            item { AssistantNoAiItem(screen, vm, query) }
            if (vm.aiBusy) {
                item { AiThinking(vm) }
            }
            if (vm.aiNoAiNote.isNotEmpty()) {
                item { AiNote(vm) }
            }
            kStations(vm, screen, vm.aiResults.map { it.first }, false) { st -> reasonText(vm, st) }
            item { AssistantNowItem(screen, vm) }
            item { AssistantRecsItem(screen, vm) }
            kStations(vm, screen, vm.aiRecs.map { it.first }, false) { st ->
                vm.aiRecs.firstOrNull { it.first.uuid == st.uuid }?.second?.joinToString(", ").orEmpty()
            }
            if (vm.aiText.isNotEmpty()) {
                item { AssistantAiText(vm) }
            }
        }
    }
    if (vm.previewFor != null) KPreview(vm)
}

/** Dialog asking the user to confirm or reject the pending preview. */
@Composable
fun KPreview(vm: AppViewModel) {
    // Nothing is drawn while no preview is pending.
    val st = vm.previewFor ?: return
    // Dismissing outside the dialog counts as a rejection, the same as the dismiss button.
    AlertDialog(
        onDismissRequest = { vm.confirmPreview(false) },
        confirmButton = {
            TextButton(onClick = { vm.confirmPreview(true) }, modifier = Modifier.focusFrame()) {
                with(PreviewDialogSendLabel(vm)) { Label() }
            }
        },
        dismissButton = {
            TextButton(onClick = { vm.confirmPreview(false) }, modifier = Modifier.focusFrame()) {
                with(PreviewDialogOkLabel({ vm.confirmPreview(false) }, vm)) { Label() }
            }
        },
        title = { Text(vm.t("preview_title"), color = C.text, fontSize = 15.sp) },
        text = {
            Column {
                Text(vm.t("preview_intro"), color = C.text, fontSize = 14.sp)
                Text(vm.previewText(st), color = C.muted, fontSize = 12.sp, maxLines = 12)
            }
        },
        containerColor = C.card,
    )
}

/** AI reason + bitrate line for a station row. */
fun reasonText(vm: AppViewModel, st: Station): String {
    // Copies the AI reasons so appending the bitrate leaves the stored list unchanged.
    val parts = (vm.aiReasons[st.uuid].orEmpty()).toMutableList()
    if (st.bitrate > 0) parts += "${st.bitrate} ${vm.t("kbps")}"
    // E.g. reasons ["jazz"] and bitrate 128 give "jazz · 128 kbps"; with no reasons and no
    // positive bitrate, kSub is shown.
    return parts.joinToString(" · ").ifEmpty { kSub(vm, st) }
}

// ===== Settings =====
@Composable
fun KSettings(vm: AppViewModel) {
    val s = vm.settings
    // Bumped by every row that changes a setting, so the keyed rows are rebuilt with the new value.
    val gen = remember { mutableIntStateOf(0) }
    val screen = KScreen.SETTINGS
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("settings"))
        val state = rememberKList(vm, screen)
        androidx.compose.foundation.lazy.LazyColumn(Modifier.weight(1f), state) {
            // The AI assistant settings open on their own screen.
            item { KItem(screen, "ai", vm.t("ai_settings"), vm.aiNote(), true) { vm.keypad.go(KScreen.AI_SETTINGS) } }
            settingsItems(vm, gen, screen, s, this)
            // A gap under the last row; it takes no focus.
            item { Spacer(Modifier.height(40.dp)) }
        }
    }
}

// Settings list content; keyed items carry the generation counter so they are rebuilt when it changes.
private fun settingsItems(m: AppViewModel, gen: MutableIntState, screen: KScreen,
                          s: Settings, lz: LazyListScope) {
    lz.item(key = "lang${gen.intValue}") { settingsLanguage(screen, m, gen) }
    lz.item(key = "prof${gen.intValue}") { ProfileItem(screen, m, s, gen) }
    // Unkeyed items do not carry gen, so bumping the counter does not rebuild them.
    lz.item { HomeCountryItem(screen, m, s) }
    lz.item(key = "https${gen.intValue}") { HttpsItem(screen, m, s, gen) }
    lz.item(key = "logo${gen.intValue}") { LogosItem(screen, m, s, gen) }
    lz.item(key = "viz${gen.intValue}") { VizItem(screen, m, gen) }
    lz.item(key = "auto${gen.intValue}") { AutoplayItem(screen, m, s, gen) }
    lz.item(key = "theme${gen.intValue}") { ThemeItem(screen, m, gen) }
    lz.item(key = "festive${gen.intValue}") { FestiveItem(screen, m, gen) }
    lz.item { KItem(screen, "battery", m.t("battery_opt")) { openBatterySettings(m) } }
    lz.item { KItem(screen, "history", m.t("clear_history")) { m.clearHistory() } }
    // Shown only when self-update is enabled and an update is known; otherwise the items below
    // move up one position.
    if (m.selfUpdate && m.update != null) lz.item { KItem(screen, "update", m.t("upd_install"), m.updText()) { m.installUpdate() } }
    lz.item { KItem(screen, "about", m.t("about")) { m.keypad.go(KScreen.ABOUT) } }
    lz.item { Text(m.t("version", "v" to BuildConfig.VERSION_NAME), Modifier.padding(6.dp), color = C.muted, fontSize = 14.sp) }
}

// Language row: each press moves to the next language of L.LANGS.
@Composable
private fun settingsLanguage(screen: KScreen, m: AppViewModel, gen: MutableIntState) {
    val i = L.LANGS.indexOfFirst { it.first == m.lang }
    KItem(screen, "lang", m.t("language") + ": " + (L.LANGS.getOrNull(i)?.second ?: m.lang)) {
        m.setLanguage(L.LANGS[(i + 1) % L.LANGS.size].first); gen.intValue++
    }
}

/**
 * Looks up the translated "on" or "off" text for a flag.
 */
fun onOff(vm: AppViewModel, v: Boolean): String = vm.t(if (v) "on" else "off")

fun openBatterySettings(vm: AppViewModel) {
    val ctx = vm.getApplication<android.app.Application>()
    // A device without this settings screen throws ActivityNotFoundException, so the failure is
    // shown as a translated message instead of crashing.
    runCatching {
        // Starting an activity from the application context rather than an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        ctx.startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { vm.message = vm.t("battery_none") }
}

@Composable
fun KSpacer() { Spacer(Modifier.height(4.dp)) }

@Composable
fun KRow(content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) { content() }
}

internal fun setEditText1(s: MutableState<String>, v: String) { s.value = v }
internal fun setEditText2(s: MutableState<String>, v: String) { s.value = v }
internal fun setAssistantText(s: MutableState<String>, v: String) { s.value = v }
internal fun setCatalogText(s: MutableState<String>, v: String) { s.value = v }
private fun setFieldText(s: MutableState<String>, v: String) { s.value = v }
internal fun setPickerText(s: MutableState<String>, v: String) { s.value = v }
internal fun setSettingsInt(s: MutableIntState, v: Int) { s.intValue = v }
internal fun setEditText3(s: MutableState<String>, v: String) { s.value = v }
internal fun setJumpIndexFirst(s: MutableIntState, v: Int) { s.intValue = v }
private fun setJumpIndexSecond(s: MutableIntState, v: Int) { s.intValue = v }
private fun State<List<RecInfo>>.playerRecordings(): List<RecInfo> = value
