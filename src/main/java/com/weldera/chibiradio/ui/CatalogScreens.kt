/*
 * Composables for the radio catalog, the user's own stations, the AI privacy, preview, log and
 * consent dialogs, and the About screen, all reading and writing state held in AppViewModel. In
 * the catalog, the filter chips only set a local `pick` value. That value chooses which FacetSheet
 * is shown, and the sheet's callback writes a copied `vm.catQuery` through `setCatFilter` and
 * clears `pick` again. Rows for catalog results and custom stations look up the playing station
 * and favourites in the view model. The station dialogs keep their form fields locally and hand
 * them to `saveCustom` only when the user saves.
 */
package com.weldera.chibiradio.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.weldera.chibiradio.data.Facet
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import com.weldera.chibiradio.BuildConfig
import com.weldera.chibiradio.data.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Station
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import com.weldera.chibiradio.data.NetPolicy
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.platform.LocalContext
import com.weldera.chibiradio.data.UrlCheck
import androidx.compose.foundation.border
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Checkbox
import com.weldera.chibiradio.ai.hostOf
import androidx.compose.foundation.BorderStroke

/**
 * Opens with the filter chips over a paged, lazily built result list, and shows at most one facet
 * sheet at a time. `q` is read once per composition, so the chip labels follow `vm.catQuery`
 * whenever it is replaced.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CatalogScreen(vm: AppViewModel) {
    // Name typed in the search field, kept across recreation.
    val q = vm.catQuery
    // The saved value seeds from the query only when first created; after that, typing changes
    // only this local text, and the query's name changes only when the field's trailing action
    // runs.
    var name by rememberSaveable { mutableStateOf(q.name) }
    // Which facet list is open: country | language | genre | null.
    // BackHandler closes it first (back to the catalog, not off the screen).
    var pick by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so facets are requested once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadFacets() }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("catalog"))
        // Copies `vm.catQuery` as it is at submit time, not the older `q`, so country, genre and
        // language filters set meanwhile are kept and only the name is replaced.
        SearchField(name, vm.t("cat_name"), { name = it }, null) {
            vm.setCatFilter(vm.catQuery.copy(name = name))
        }
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Gap8, verticalArrangement = Gap8,
        ) {
            // A blank country code shows the "any" text and an unselected chip; otherwise the code
            // is turned into a display name by `vm.countryName`.
            Chip(
                "${vm.t("cat_country")}: ${q.countrycode.takeIf { it.isNotBlank() }?.let { vm.countryName(it) } ?: vm.t("cat_any")}",
                selected = q.countrycode.isNotBlank()) { pick = "country" }
            // The genre label comes from `tagLabel`, while the selected look depends only on
            // whether `q.tag` is non-blank.
            Chip(
                "${vm.t("cat_genre")}: ${tagLabel(vm, q.tag)}",
                selected = q.tag.isNotBlank()) { pick = "genre" }
            // Language is stored and shown as the facet's name, not a code, which matches the `{
            // it.name }` key given to its sheet below.
            Chip(
                "${vm.t("cat_language")}: ${q.language.takeIf { it.isNotBlank() } ?: vm.t("cat_any")}",
                selected = q.language.isNotBlank()) { pick = "language" }
            // The reset chip appears when any filter is set or the field holds unsubmitted text,
            // and it clears both: the local field and the view model's query.
            if (!q.isEmpty() || name.isNotEmpty()) {
                Chip(vm.t("cat_reset"), selected = false) { name = ""; vm.resetCat() }
            }
        }
        CatStatus(vm)
        DeadBanner(vm)
        // Weight 1 lets the list take whatever height is left under the top bar, the search field,
        // the chips and the banners.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keyed by uuid so rows keep their identity while paging.
            items(vm.catResults, key = { "cat${it.uuid}" }) { CatalogRow(vm, it, onClick = CatalogRowPlayAction(vm, it)) }
            // Present only while `vm.catMore` is true; `CatalogNextPageItem(vm)` yields a function
            // that is called here with this item's scope.
            if (vm.catMore) item { CatalogNextPageItem(vm)(this) }
            // Trailing space below the last row.
            item { Spacer(Modifier.height(72.dp)) }
        }
    }
    // One reusable picker, pointed at a different list by `pick`.
    when (pick) {
        "country" -> FacetSheet(vm, vm.t("cat_country"), vm.countries, q.countrycode, { it.code }, onPick = { f ->
            vm.setCatFilter(vm.catQuery.copy(countrycode = f?.code ?: ""))
            pick = null
        })
        "genre" -> FacetSheet(vm, vm.t("cat_genre"), genreFacets(vm), q.tag, { it.code }, onPick = { f ->
            vm.setCatFilter(vm.catQuery.copy(tag = f?.code ?: ""))
            pick = null
        })
        "language" -> FacetSheet(vm, vm.t("cat_language"), vm.languages, q.language, { it.name }, onPick = { f ->
            vm.setCatFilter(vm.catQuery.copy(language = f?.name ?: ""))
            pick = null
        })
        "dismiss" -> pick = null
    }
    // Every sheet callback above ends with `pick = null`. The handler exists only while a sheet is
    // open, so Back first closes the sheet, and once `pick` is null Back falls through to the
    // normal screen navigation.
    if (pick != null) {
        BackHandler { pick = null }
    }
}

/** A single-choice list of facets; [label] gives the value compared with [selected]. */
@Composable
fun FacetList(
    vm: AppViewModel, title: String, items: List<Facet>, selected: String?,
    label: (Facet) -> String, withAll: Boolean = true,
    onPick: (Facet?) -> Unit,
) {
    // withAll adds an "any" row that clears the filter.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // Single-choice list drawn as a full-screen surface. The caller's `label` function decides
        // both the lazy key and the value that is compared with `selected`.
        Column {
            Text(title, modifier = Modifier.padding(horizontal = 16.dp))
            LazyColumn {
                // The "any" row counts as selected when `selected` is null or empty, and it
                // reports null through `onPick`.
                if (withAll) item {
                    Row(Modifier.fillMaxWidth()
                        .selectable(selected = selected.isNullOrEmpty(), role = Role.RadioButton) { onPick(null) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The radio has no click handler of its own, so the surrounding selectable
                        // row handles the tap and its semantics; the radio only shows the state.
                        RadioButton(selected = selected.isNullOrEmpty(), onClick = null)
                        Text(vm.t("cat_any"), modifier = Modifier.padding(start = 16.dp))
                    }
                }
                // `label(facet)` is the lazy key, so labels must be unique within `items`, since
                // Compose rejects duplicate keys in one lazy list.
                items(items, key = { label(it) }) { facet ->
                    Row(Modifier.fillMaxWidth()
                        .selectable(selected = selected == label(facet), role = Role.RadioButton) { onPick(facet) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = selected == label(facet), onClick = null)
                        Text(facet.name, modifier = Modifier.padding(start = 16.dp).weight(1f),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A count of zero or less hides the number, so facets without a known
                        // count show only their name.
                        val n = facet.count.takeIf { it > 0 }
                        if (n != null) Text(n.toString(), modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

// Without a subtitle, the second line shows the station's country and genres.
@Composable
internal fun CatalogRow(vm: AppViewModel, st: Station, sub: String? = null, onClick: () -> Unit) {
    // Gives one station two or three lines: the name, either `sub` or the country and genres, and
    // a line of quality and community figures.
    val lang = vm.lang
    // The highlight needs both a matching uuid and a play state other than IDLE, so a stopped
    // station that is still current is not marked.
    val isCurrent = (vm.current?.uuid == st.uuid) && vm.playState != PlayState.IDLE
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
        .focusFrame(RoundedCornerShape(14.dp))
        .clip(RoundedCornerShape(14.dp))
        .background(when {
            isCurrent -> C.sel
            else -> Color.Transparent
        })
        .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        StationLogo(st, 44.dp, vm.logosOn())
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(st.name, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With `sub` null, blank parts are dropped before joining. For example, country
            // "Austria" with empty genre names gives just "Austria" and no stray separator.
            val line2 = sub
                ?: listOf(st.country, genreNames(st, lang)).filter { it.isNotBlank() }.joinToString(" · ")
            Text(line2, color = C.muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // quality + community (votes / clicks)
            val meta = quality(st, lang) +
                if (st.votes + st.clickcount > 0) " · ▲${st.votes} · ${st.clickcount}" else ""
            // The votes and clicks part is added only when their sum is positive. For example,
            // votes 3 and clicks 0 give " · ▲3 · 0" after the quality text, while 0 and 0 add
            // nothing.
            Text(meta, color = C.muted, fontSize = 11.5.sp, maxLines = 1)
        }
        // The star reflects `vm.isFavorite` for this uuid and toggles the whole station object.
        StarButton(vm.isFavorite(st.uuid)) { vm.toggleFavorite(st) }
    }
}

/**
 * Bottom sheet to pick a facet. When allowed, a first row picks no facet.
 * Dismissing the sheet picks the facet whose key matches the current selection.
 */
@Composable
fun FacetSheet(
    vm: AppViewModel, title: String, all: List<Facet>, selected: String,
    keyOf: (Facet) -> String, allowAny: Boolean = true, onPick: (Facet?) -> Unit,
) {
    // The filter text lives only as long as this sheet's composition, so each newly opened sheet
    // starts unfiltered.
    var filter by remember { mutableStateOf("") }
    // Recomputed only when the list or the filter changes. The match is a case-insensitive
    // substring test on the facet name with the query trimmed, so " Ro " matches "Rock", and a
    // blank filter keeps every facet.
    val shown = remember(all, filter) {
        all.filter {
            filter.isBlank() || it.name.lowercase().contains(filter.trim().lowercase())
        }
    }
    // Dismissing picks the facet whose key equals `selected`, ignoring case. When none matches,
    // for example while `all` is still empty or `selected` is "", null is passed, which callers
    // treat as clearing the filter.
    ModalBottomSheet(onDismissRequest = { onPick(all.firstOrNull { k -> keyOf(k).equals(selected, true) }) }, containerColor = C.card,
                     sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Text(title, color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
             modifier = Modifier.padding(start = 20.dp, bottom = 8.dp))
        SearchField(filter, vm.t("kp_filter"), { filter = it }, null)
        // Only an empty `all` shows the offline or loading text; a filter that matches nothing
        // just leaves the list empty, without a message.
        if (all.isEmpty()) Centered(vm.t(if (vm.facetsOffline) "cat_offline" else "loading"))
        LazyColumn(modifier = Modifier.padding(top = 6.dp, bottom = 24.dp)) {
            if (allowAny) item {
                // The "any" row is marked when the selection is empty or the literal "-".
                LevelRow(null, C.text, if (selected.isEmpty() || selected == "-") ACCENT else C.textTer) { onPick(null) }
                HorizontalDivider(color = C.stroke)
            }
            // The key joins the facet key and the name, so two facets sharing a key but with
            // different names still get distinct keys, for example "f" + "de" + "German" gives
            // "fdeGerman".
            items(shown, key = { "f${keyOf(it)}${it.name}" }) { f ->
                LevelRow(f, C.text, if (keyOf(f).equals(selected, true)) ACCENT else C.textTer) { onPick(f) }
            }
        }
    }
}

/** One row of the facet sheet: a mark in [markColor], the name (null: "any") and its station count. */
@Composable
internal fun LevelRow(f: Facet?, textColor: Color, markColor: Color, onClick: () -> Unit) {
    // Takes no view model, so the "any" text is read directly through `L.t` with the language from
    // `LocalLang`.
    Row(Modifier.fillMaxWidth().focusFrame().clickable(onClick = onClick)
        .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(markColor))
        Text(f?.name ?: L.t(LocalLang.current, "cat_any"), Modifier.weight(1f).padding(start = 14.dp),
             color = textColor, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The count is drawn only for a real facet whose count is positive.
        if (f != null && f.count > 0) Text(f.count.toString(), color = C.muted, fontSize = 12.sp)
    }
}

/** Mark colour of the chosen facet. */
internal val ACCENT: Color get() = C.blue

// The my-stations section: its title row with an add button, the list of custom stations
// with their logos, names, quality, edit and favourite controls, and a helper that
// reduces a stream URL to its host.
@Composable
fun MyStationsSection(vm: AppViewModel, onEdit: (Station?) -> Unit) {
    // The add button calls `onEdit(null)`, which the caller can treat as creating a new station
    // rather than editing one.
    Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        SectionTitle(vm.t("my_stations"))
        Spacer(Modifier.weight(1f))
        TextButton(onClick = { onEdit(null) }, modifier = Modifier.focusFrame()) {
            Icon(Ic.plus, null, tint = C.blue)
            Text(vm.t("my_add"), color = C.blue, fontWeight = FontWeight.SemiBold)
        }
    }
    // With no custom stations the hint is shown and the loop below draws nothing.
    if (vm.custom.isEmpty()) {
        Text(
            vm.t("my_empty"), color = C.muted, fontSize = 12.5.sp,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
    }
    // Each row passes the whole custom list with the station to `playFrom`. The highlight compares
    // uuids only, without the play-state check that `CatalogRow` makes.
    vm.custom.forEach { s ->
        val playing = vm.current?.uuid == s.uuid
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
                .focusFrame(RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(if (playing) C.sel else Color.Transparent)
                .clickable { vm.playFrom(s, vm.custom) }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StationLogo(s, 44.dp, vm.logosOn())
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    s.name, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // The second line shows the stream's host, reduced by `streamHost`, and the
                // quality text, instead of country and genres.
                Text(
                    "${streamHost(s.url)} · ${quality(s, vm.lang)}", color = C.muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // The gear passes the existing station to `onEdit`, so the same dialog opens in edit
            // mode.
            IconButton(onClick = { onEdit(s) }, modifier = Modifier.focusFrame()) {
                Icon(Ic.gear, vm.t("my_edit"), tint = C.muted)
            }
            StarButton(vm.isFavorite(s.uuid)) { vm.toggleFavorite(s) }
        }
    }
}

fun streamHost(url: String): String = NetPolicy.hostOf(url)

@Composable
fun EditStationDialog(vm: AppViewModel, old: Station?, onClose: () -> Unit) {
    // Each field is seeded from `old` once. Without a key on `remember`, a different `old` passed
    // while the dialog stays composed does not reseed them.
    var name by remember { mutableStateOf(old?.name ?: "") }
    var url by remember { mutableStateOf(old?.url ?: "") }
    // Tags are edited as one comma-and-space joined string, for example ["rock", "news"] becomes
    // "rock, news".
    var tags by remember { mutableStateOf(old?.tags?.joinToString(", ") ?: "") }
    var logo by remember { mutableStateOf(old?.favicon ?: "") }
    // Deleting takes two presses: the first arms this flag and changes the label, the second
    // deletes.
    var confirmDelete by remember { mutableStateOf(false) }
    val ctx = LocalContext.current

    // Reset the probe on every open.
    LaunchedEffect(Unit) { vm.clearProbe() }
    val probe = vm.probe
    // Fill an empty name from a successful probe.
    LaunchedEffect(probe) {
        // Runs whenever the probe result changes, and fills the name only while it is blank, so a
        // name the user typed is never overwritten by the probe.
        if (probe != null && probe.ok && name.isBlank() && probe.name.isNotBlank()) name = probe.name
    }

    AlertDialog(
        onDismissRequest = onClose,
        containerColor = C.card,
        title = { Text(vm.t(if (old == null) "my_add" else "my_edit"), color = C.text) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Gap8,
            ) {
                // Every URL edit is trimmed and clears the probe, so a result for an earlier URL
                // is not shown next to a new one.
                Field(vm.t("my_url"), url, "https://…") { url = it.trim(); vm.clearProbe() }
                Row(horizontalArrangement = Gap8, verticalAlignment = Alignment.Top) {
                    // A null clipboard result leaves the URL and the probe untouched.
                    TextButton(
                        onClick = { clipboardText(ctx)?.let { url = it.trim(); vm.clearProbe() } },
                        modifier = Modifier.focusFrame(),
                    ) { PasteButtonContent(vm) }
                    // Disabled while a check is running and while the URL is blank, so checks
                    // cannot be started twice or on empty input.
                    TextButton(
                        onClick = { vm.checkUrl(url) },
                        enabled = !vm.probing && url.isNotBlank(),
                        modifier = Modifier.focusFrame(),
                    ) {
                        CheckButtonContent(vm)
                    }
                }
                ProbeText(vm, url)
                Field(vm.t("my_name"), name, "") { name = it }
                Field(vm.t("my_tags"), tags, "rock, news") { tags = it }
                Field(vm.t("my_logo"), logo, "") { logo = it.trim() }
                Text(vm.t("my_direct"), color = C.muted, fontSize = 12.sp)
                // The delete control exists only when editing; after the second press it deletes
                // by the old uuid and closes the dialog.
                if (old != null) {
                    TextButton(
                        onClick = {
                            if (confirmDelete) { vm.deleteCustom(old.uuid); onClose() }
                            else confirmDelete = true
                        },
                        modifier = Modifier.focusFrame(),
                    ) {
                        DeleteButtonContent(vm, confirmDelete)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (vm.saveCustom(old?.uuid, name, url, tags, logo)) {
                        // Save is enabled only when `UrlCheck.check` returns Ok, yet `saveCustom`
                        // can still return false; then the dialog stays open with the bad-URL
                        // message, and only success closes it.
                        vm.message = vm.t("my_saved"); onClose()
                    } else {
                        vm.message = vm.t("my_bad_url")
                    }
                },
                enabled = UrlCheck.check(url) is UrlCheck.Result.Ok,
                modifier = Modifier.focusFrame(),
            ) {
                ConfirmButtonContent(vm)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier.focusFrame()) {
                CancelButtonContent(vm)
            }
        },
    )
}

/**
 * These label helpers are RowScope extensions because TextButton content runs in a RowScope.
 */
@Composable
internal fun RowScope.PasteButtonContent(vm: AppViewModel) = Text(vm.t("my_paste"), color = C.blue)

/**
 * The label switches to the checking text while `vm.probing` is true.
 */
@Composable
internal fun RowScope.CheckButtonContent(vm: AppViewModel) =
    Text(vm.t(if (vm.probing) "my_checking" else "my_check"), color = C.blue)

@Composable
internal fun RowScope.ConfirmButtonContent(vm: AppViewModel) =
    Text(vm.t("my_save"), color = C.blue, fontWeight = FontWeight.SemiBold)

@Composable
internal fun RowScope.CancelButtonContent(vm: AppViewModel) = Text(vm.t("cancel"), color = C.text)

/** Delete label; once [armed], it asks for the second press. */
@Composable
internal fun RowScope.DeleteButtonContent(vm: AppViewModel, armed: Boolean) =
    Text(vm.t(if (armed) "my_delete_confirm" else "delete"), color = C.red, fontWeight = FontWeight.SemiBold)

@Composable
fun PrivacyBadge(vm: AppViewModel, mod: Modifier = Modifier, onClick: (() -> Unit)? = null) {
  // `vm.privacy()` returns the label text and whether the active mode counts as cloud; the flag
  // drives the colours below.
  val (label, isCloud) = vm.privacy()
  // The prefix is empty on the KEYPAD profile. Otherwise it depends on `aiMode`, with one mark for
  // "cloud", one for "local" and a third for any other value.
  val mark = when { vm.profile==UiProfile.KEYPAD -> ""; vm.settings.aiMode=="cloud" -> "\u2601 "; vm.settings.aiMode=="local" -> "\ud83c\udfe0 "; else -> "\ud83d\udcf1 " }
  // A cloud mode gets the amber fill and border. Focus framing and clicking are added only when
  // `onClick` is given, so without it the badge is plain text.
  Text(mark + label, mod.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (isCloud) C.amber else C.sel)
    .border(1.dp, if (isCloud) C.amberLine else C.line, RoundedCornerShape(12.dp))
    .let { if (onClick != null) it.focusFrame().clickable(onClick = onClick) else it }.padding(10.dp),
    color = C.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun PreviewDialog(vm: AppViewModel, query: String, onSend: (() -> Unit)?, onClose: () -> Unit) {
  // Shows the text from `vm.previewText(query)` without sending it. Send is offered only when
  // `onSend` is non-null, and the dismiss label then becomes "keep editing" instead of "close".
  AlertDialog(onDismissRequest = onClose,
    title = { Text(vm.t("preview_title"), color = C.text) },
    text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Gap8) {
      Text(vm.t("preview_intro"), color = C.text, fontSize = 13.sp)
      Text(vm.previewText(query), Modifier.fillMaxWidth().background(C.bg).padding(8.dp), color = C.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
      Text(vm.t("preview_not_sent"), color = C.muted, fontSize = 12.sp)
    } },
    confirmButton = {
      if (onSend != null) TextButton(onSend, modifier=Modifier.focusFrame()) {
        // The send label and colour depend on whether `aiMode` is "cloud", matching the badge's
        // cloud styling.
        Text(if (vm.settings.aiMode=="cloud") vm.t("preview_send") else vm.t("preview_send_local"), color=if (vm.settings.aiMode=="cloud") C.amberText else C.text)
      } },
    dismissButton = { TextButton(onClose, modifier=Modifier.focusFrame()) { Text(if (onSend != null) vm.t("keep_editing") else vm.t("close")) } },
    containerColor = C.card)
}

/**
 * A simpler overload that keeps its own open flag and fields, which all start empty, rather than
 * seeding them from a station.
 */
@Composable
fun EditStationDialog(vm: AppViewModel) {
  var editStationId by remember { mutableStateOf("") }
  var editStationName by remember { mutableStateOf("") }
  var editStationUrl by remember { mutableStateOf("") }
  var editStationGenre by remember { mutableStateOf("") }
  var editStationOpen by remember { mutableStateOf(true) }
  // Closing only flips the remembered flag, so the dialog stays hidden for as long as this call
  // stays in composition.
  if (!editStationOpen) return
  AlertDialog(onDismissRequest = { editStationOpen = false },
    title = { Text(vm.t("my_edit"), color = C.text) },
    text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Gap8) {
      Field(vm.t("my_name"), editStationName, "") { editStationName = it }; Spacer(Modifier.height(6.dp))
      Field(vm.t("my_url"), editStationUrl, "") { editStationUrl = it }
      // The genre field shows only when `recognition` is true, and the `Settings.recognition`
      // extension below always returns false.
      if (vm.settings.recognition) { Spacer(Modifier.height(6.dp)); Field("Genre (optional)", editStationGenre, "") { editStationGenre = it } }
    } },
    confirmButton = { TextButton({
      // A name that trims to blank is saved untrimmed, while a blank genre is saved as no tags, so a
      // cleared or hidden genre field stores no genre.
      vm.saveCustom(editStationId.ifEmpty{null}, editStationName.trim().ifBlank{editStationName}, editStationUrl.trim(), editStationGenre.trim(), "")
      // The dialog closes after save whether or not `saveCustom` accepted the input.
      editStationOpen = false
    }, modifier=Modifier.focusFrame()) { Text(vm.t("my_save"), color=C.text) } },
    dismissButton = { TextButton({ editStationOpen = false }, modifier=Modifier.focusFrame()) { Text(vm.t("cancel")) } },
    containerColor = C.card)
}

/** No setting of this app turns on the genre row above; the tags field of the dialog before serves it. */
internal val Settings.recognition: Boolean get() = false

@Composable
fun AiLogScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Reading `vm.logTick` makes this screen recompose when it changes, and the remembered list
    // below is rebuilt for each new tick.
    val tick = vm.logTick
    // Re-read the log whenever the tick changes; newest entries first
    val items = remember(tick) { vm.aiLog.items().reversed() }
    // Created once per composition; the pattern gives day.month and a 24-hour time with seconds,
    // with Locale.US for fixed digits.
    val fmt = remember { SimpleDateFormat("dd.MM HH:mm:ss", Locale.US) }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("ai_log"), onBack, false)
        // Fills `n` with today's cloud count and `m` with the daily limit from settings.
        Text(vm.t("ai_log_note", "n" to vm.cloudToday(), "m" to vm.settings.cloudDailyLimit),
            color = C.muted, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 16.dp))
        TextButton(onClick = { vm.clearAiLog() }, modifier = Modifier.padding(horizontal = 8.dp).focusFrame()) {
            Text(vm.t("ai_log_clear"), color = C.red)
        }
        // The empty text sits above the list, which then has no rows.
        if (items.isEmpty()) Centered(vm.t("ai_log_empty"))
        LazyColumn(Modifier.weight(1f)) {
            items(items) { e ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.Top) {
                    // Each entry is either cloud or local, chosen by `e.cloud`.
                    val kind = if (e.cloud) "cloud" else "local"
                    Text(fmt.format(java.util.Date(e.timeMs)), color = C.muted, fontSize = 11.sp, modifier = Modifier.width(76.dp))
                    Text(text = kind, color = when (kind) { "cloud" -> C.accent; "local" -> C.fg; else -> C.muted }, fontSize = 11.5.sp, fontWeight = FontWeight.W700, modifier = Modifier.width(52.dp))
                    Text(if (e.ok) vm.t("ai_ok") else vm.t("ai_err"), color = if (e.ok) C.green else C.red, fontSize = 11.5.sp, modifier = Modifier.width(30.dp))
                    // The icon depends only on whether the entry has text: Movie when it has text,
                    // MusicNote when the text is empty.
                    androidx.compose.material3.Icon(if (e.text.isNotEmpty()) Icons.Filled.Movie else Icons.Filled.MusicNote,
                        null, tint = C.muted, modifier = Modifier.size(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(e.purpose, color = C.fg, fontSize = 13.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Splits at the last " → ", a separator three characters long. For
                        // example, "talk → ok" gives idx 5, type "talk" and verdict "ok"; when idx
                        // is 0 or -1, the type is empty and the whole text is the verdict.
                        val idx = e.text.lastIndexOf(" → "); val type = if (idx > 0) e.text.substring(0, idx) else ""; val verdict = if (idx > 0) e.text.substring(idx + 3) else e.text
                        if (type.isNotEmpty()) Text(type, color = C.muted, fontSize = 11.sp)
                        // An empty verdict is drawn as a dash so the row keeps its second line.
                        Text(verdict.ifEmpty { "—" }, color = C.muted, fontSize = 11.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

// AI consent dialog: confirm is enabled only once the consent box is ticked.
@Composable
fun ConsentDialog(vm: AppViewModel, onDone: (consented: Boolean) -> Unit) {
    // Remember the tick state.
    var tick by remember { mutableStateOf(false) }
    // Show the dialog.
    AlertDialog(
        onDismissRequest = { onDone(false) },
        title = { Text(vm.t("consent_title"), color = C.text) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Gap8) {
                // Cloud host shown inside the consent text; a dash when unknown.
                val host = hostOf(vm.settings.aiCloudUrl).ifEmpty { "\u2014" }
                // The cloud host is put into the text as "h", so the consent names the endpoint
                // taken from settings.
                Text(vm.t("consent_text", "h" to host), color = C.text, fontSize = 13.sp)
                // Tick row: tapping anywhere on the row toggles the checkbox.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).focusFrame().clickable { tick = !tick }.padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The checkbox and the surrounding row both toggle the same flag, so either
                    // tap changes it.
                    Checkbox(checked = tick, onCheckedChange = { tick = it })
                    Text(vm.t("consent_tick"), color = C.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            // Disabled until ticked.
            TextButton(modifier = Modifier.focusFrame(), enabled = tick, onClick = { onDone(tick) }) {
                // The button is enabled only while `tick` is true, so `onDone(tick)` reports true
                // here; dismissing and Cancel both report false.
                Text(vm.t("consent_tick"), color = C.red, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(modifier = Modifier.focusFrame(), onClick = { onDone(false) }) { Text(vm.t("cancel"), color = C.text) }
        },
        containerColor = C.card,
    )
}

// Compact outlined button used across the catalog screens.
@Composable
fun SmallButton(text: String, onClick: () -> Unit) {
    // Passing `onClick` to Surface makes the whole rounded, bordered area clickable, with the blue
    // outline on the selection fill.
    Surface(
        onClick = onClick,
        modifier = Modifier.focusFrame(),
        color = C.sel,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, C.blue)
    ) {
        Text(
            text,
            color = C.text,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
        )
    }
}

/**
 * A 4 dp spaced arrangement, the tighter counterpart of `Gap8`.
 */
val Gap4 = Arrangement.spacedBy(4.dp)

/** About: version, what the app is, where the catalog comes from, licences. */
@Composable
fun AboutScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The top bar sits inside the scrolling column, so it scrolls away with the text.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(vm, vm.t("about"), onBack, false)
        Column(Modifier.padding(16.dp), verticalArrangement = Gap8) {
            // The build's version name is put into the version text as "v".
            Text(vm.t("version", "v" to BuildConfig.VERSION_NAME), color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(vm.t("about_text"), color = C.text, fontSize = 14.sp)
            Text(vm.t("about_catalog"), color = C.muted, fontSize = 13.sp)
            Text(vm.t("about_lic"), color = C.muted, fontSize = 13.sp)
        }
    }
}
