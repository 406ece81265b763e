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

private val Gap4 = Arrangement.spacedBy(4.dp)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CatalogScreen(vm: AppViewModel) {
    // Name typed in the search field, kept across recreation.
    val q = vm.catQuery
    var name by rememberSaveable { mutableStateOf(q.name) }
    // Which facet list is open: country | language | genre | null.
    // BackHandler closes it first (back to the catalog, not off the screen).
    var pick by remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.loadFacets() }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, vm.t("catalog"))
        // Typing only edits local text; the query is applied on submit. The callback reads
        // vm.catQuery at that moment rather than the captured q, so the other filters stay
        // current.
        SearchField(name, vm.t("cat_name"), { name = it }, null) {
            vm.setCatFilter(vm.catQuery.copy(name = name))
        }
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Gap8, verticalArrangement = Gap8,
        ) {
            // The country code is shown as a country name only when set; a blank code means no
            // filter and shows "any".
            Chip(
                "${vm.t("cat_country")}: ${q.countrycode.takeIf { it.isNotBlank() }?.let { vm.countryName(it) } ?: vm.t("cat_any")}",
                active = q.countrycode.isNotBlank()) { pick = "country" }
            Chip(
                "${vm.t("cat_genre")}: ${tagLabel(vm, q.tag)}",
                active = q.tag.isNotBlank()) { pick = "genre" }
            Chip(
                "${vm.t("cat_language")}: ${q.language.takeIf { it.isNotBlank() } ?: vm.t("cat_any")}",
                active = q.language.isNotBlank()) { pick = "language" }
            // Also shown when text is typed but not yet submitted, so that text can be cleared
            // too.
            if (!q.isEmpty() || name.isNotEmpty()) {
                // The local name is saved separately from the query, so it must be cleared here as
                // well as in the view model.
                Chip(vm.t("cat_reset"), active = false) { name = ""; vm.resetCat() }
            }
        }
        CatStatus(vm)
        DeadBanner(vm)
        // Weight lets the list take the height left below the bar, chips and banners.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keyed by uuid so rows keep their identity while paging.
            items(vm.catResults, key = { "cat${it.uuid}" }) { StationItem(it, vm) }
            if (vm.catMore) item { LoadMore(vm) }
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
    if (pick != null) {
        BackHandler { pick = null }
    }
}

/** A single-choice list of facets; [label] gives the value compared with [selected]. */
@Composable
fun FacetSheet(
    vm: AppViewModel, title: String, items: List<Facet>, selected: String?,
    label: (Facet) -> String, withAll: Boolean = true,
    onPick: (Facet?) -> Unit,
) {
    // withAll adds an "any" row that clears the filter.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column {
            Text(title, modifier = Modifier.padding(horizontal = 16.dp))
            LazyColumn {
                // A blank or null selection means no filter. onPick(null) is stored as "", so this
                // row then shows as selected.
                if (withAll) item {
                    Row(Modifier.fillMaxWidth()
                        .selectable(selected = selected.isNullOrEmpty(), role = Role.RadioButton) { onPick(null) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // onClick is null so the whole row's selectable handles the tap, and it is
                        // handled only once.
                        RadioButton(selected = selected.isNullOrEmpty(), onClick = null)
                        Text(vm.t("cat_any"), modifier = Modifier.padding(start = 16.dp))
                    }
                }
                // The label doubles as the item key, so labels must be unique within a list or
                // LazyColumn rejects the duplicates.
                items(items, key = { label(it) }) { facet ->
                    Row(Modifier.fillMaxWidth()
                        .selectable(selected = selected == label(facet), role = Role.RadioButton) { onPick(facet) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = selected == label(facet), onClick = null)
                        // The name fills the spare width and is cut with an ellipsis, so the count
                        // stays visible.
                        Text(facet.name, modifier = Modifier.padding(start = 16.dp).weight(1f),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val n = facet.stationcount
                        // The count is omitted when the facet has none.
                        if (n != null) Text(n.toString(), modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
