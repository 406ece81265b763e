package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.GenreTags
import com.weldera.chibiradio.data.SearchQuery

@Composable
fun KCatalog(vm: AppViewModel) {
    val q = vm.catQuery
    // The name being typed stays local until a search is run.
    var name by remember { mutableStateOf(q.name) }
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
            item { KField(vm.t("catalog_name"), name, s) { name = it } }
            item { KRow(vm.t("catalog_genre"), tagLabel(vm, q.tag), screen = s) { vm.pickFacet("tag") } }
            item { KRow(vm.t("catalog_country"), tagLabel(vm, q.country), screen = s) { vm.pickFacet("country") } }
            item { KRow(vm.t("catalog_language"), tagLabel(vm, q.language), screen = s) { vm.pickFacet("language") } }
            // The typed name is taken from local state, while genre, country and language come
            // from vm.catQuery, so the name reaches the view model only when a search runs.
            item { KRow(vm.t("cat_search"), screen = s) { vm.runCatalog(SearchQuery(name, q.tag, q.country, q.language)) } }
            // Reset also clears the local field, because remember holds it apart from vm.catQuery
            // and would keep showing the old text.
            item { KRow(vm.t("cat_reset"), screen = s) { name = ""; vm.runCatalog(SearchQuery("", "", "", "")) } }
            item { CatStatus(vm) }
            kStations(vm, s, vm.catResults)
            // The load-more row is shown only while vm.catMore is true.
            if (vm.catMore) item { KRow(vm.t("cat_more"), screen = s, beginsRun = true) { catLoadMore(vm) } }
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
            kStations(vm, s, vm.favStations)
        }
    }
}
