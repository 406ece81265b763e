package com.weldera.chibiradio.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

// Content of the favorites list: custom stations first, then the non-custom favorites.
internal fun LazyListScope.kFavoriteItems(vm: AppViewModel, screen: KScreen) {
    item { KRow(vm.t("my_add")) { vm.addStation() } }
    if (vm.custom.isNotEmpty()) {
        item { KRow(vm.t("my_stations"), muted = true) {} }
    }
    for (station in vm.custom) {
        // The "c" prefix gives custom rows their own key space within this lazy list.
        item(key = "c" + station.uuid) { KRow(station.name) { vm.editStation(station.uuid) } }
    }
    item { KRow(vm.t("favorites"), muted = true) {} }
    kStations(vm, screen, vm.favorites.filter { !it.isCustom }, false)
    // Checks all favorites, custom ones included, so the note appears only when there are none at
    // all.
    if (vm.favorites.isEmpty()) {
        item { KRow(vm.t("no_favorites"), muted = true) {} }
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
            item {
                KnobRow(true, screen, vm,
                    label = { t -> "$t: ${url.value}" },
                    onTap = vm::editUrl,
                    onPlus = { url.value = url.value + vm.keypad.glyph },
                    onMinus = { if (url.value.isNotEmpty()) url.value = url.value.dropLast(1) })
            }
            item {
                // Replace the URL with the clipboard text, if there is any.
                KRow(vm.t("paste")) { clipboardText(ctx)?.let { url.value = it } }
            }
            item {
                KnobRow(
                    true, screen, vm,
                    label = { t -> "$t: ${name.value.ifBlank { "—" }}" },
                    onTap = vm::editName,
                    onPlus = { name.value = name.value + vm.keypad.glyph },
                    onMinus = { if (name.value.isNotEmpty()) name.value = name.value.dropLast(1) },
                )
            }
            item {
                KnobRow(true, screen, vm,
                    label = { t -> "$t: ${tags.value.ifBlank { "—" }}" },
                    onTap = vm::editTags,
                    onPlus = { tags.value = tags.value + vm.keypad.glyph },
                    onMinus = { if (tags.value.isNotEmpty()) tags.value = tags.value.dropLast(1) })
            }
            item {
                // Probe the entered URL.
                KRow(vm.t("read_url"), muted = true) {
                    // A blank URL is reported on the reply line instead of being probed.
                    if (url.value.isBlank()) vm.replyLine = "MY ».NO URL" else vm.probeUrl(url.value)
                }
            }
            item {
                val res = vm.probe
                if (vm.probeBusy) {
                    KRow("${vm.blink} ${vm.t("read_url")}", muted = true) {}
                } else if (res != null) {
                    val head = if (res.ok) vm.t("probe_ok") else vm.t("probe_fail")
                    val line = if (res.ok) res.name.ifBlank { headlinePlaceholder() }
                               else (res.error ?: "")
                    KRow("$head: $line") { vm.applyProbe() }
                }
            }
            item {
                KRow(vm.t("save"), accent = C64Colors.Green) {
                    // Name and URL must both be non-blank; tags may stay empty.
                    if (name.value.isNotBlank() && url.value.isNotBlank()) {
                        vm.saveStation(station, name.value, url.value, tags.value)
                    } else vm.replyLine = "MY ».${vm.t("needs_name")}"
                }
            }
            if (station != null) {
                item { KRow(vm.t("play")) { vm.play(station) } }
                item {
                    // The first tap arms the delete, the second one deletes.
                    KRow(vm.t("delete"), accent = C64Colors.Red) {
                        // The armed state lasts as long as this composition, so a later tap still
                        // deletes without a fresh warning.
                        if (confirm.value) vm.deleteStation(station) else confirm.value = true
                    }
                }
            }
            item { KRow("» MY ${vm.t("cancel")}") { vm.editReturn() } }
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
