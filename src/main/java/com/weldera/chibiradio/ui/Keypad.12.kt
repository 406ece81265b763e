package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.BuildConfig
import com.weldera.chibiradio.data.Station

/** Dialog asking the user to confirm or reject the pending preview. */
@Composable
fun KPreview(vm: AppViewModel) {
    // Nothing is drawn while no preview is pending.
    val st = vm.previewFor ?: return
    val c = C
    // Dismissing outside the dialog counts as a rejection, the same as the dismiss button.
    AlertDialog(
        onDismissRequest = { vm.confirmPreview(false) },
        confirmButton = {
            TextButton(onClick = { vm.confirmPreview(true) }, modifier = Modifier.focusFrame()) {
                kPreviewConfirmLabel(vm)
            }
        },
        dismissButton = {
            TextButton(onClick = { vm.confirmPreview(false) }, modifier = Modifier.focusFrame()) {
                kPreviewDismissLabel(vm)
            }
        },
        title = { Text(vm.t("preview_title"), color = c.text, fontSize = 15.sp) },
        text = {
            Column {
                Text(vm.t("preview_intro"), color = c.text, fontSize = 14.sp)
                Text(vm.previewText(st), color = c.muted, fontSize = 12.sp, maxLines = 12)
            }
        },
        containerColor = c.card,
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
    var items by remember { mutableIntStateOf(0) }
    val screen = KScreen.SETTINGS
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("settings"))
        val state = rememberKList(vm, screen)
        androidx.compose.foundation.lazy.LazyColumn(Modifier.weight(1f), state) {
            // Each section and row takes the next index from items in call order, and kIsFocused
            // matches focus by that index, so reordering these calls moves focus positions.
            val section: (String) -> Unit = { title ->
                val i = items++
                item { KSectionTitle(title, kIsFocused(vm, screen, i)) }
            }
            val row: (String, String, () -> Unit) -> Unit = { label, value, tap ->
                val i = items++
                item { KItemRow(label, value, kIsFocused(vm, screen, i), trailing = value) { tap() } }
            }

            section("previous") // page links
            row(vm.t("lang_title"), vm.nameOf(vm.country)) { vm.goPage(Page.COUNTRY) }
            // A null or empty city name both show "anywhere".
            row(vm.t("city_title"), vm.cityName?.ifEmpty { vm.t("anywhere") } ?: vm.t("anywhere")) { vm.goPage(Page.CITY) }

            section("settings")
            row(vm.t("vol_title"), "${s.volume}%") {}
            row(vm.t("ai_title"), if (s.aiEnabled) vm.t("on") else vm.t("off")) {}
            // An out-of-range aiMode6 shows the "stations_only" label.
            row(vm.t("ai_mode"), vm.t(mode6Labels.getOrElse(s.aiMode6) { "stations_only" })) {}
            // toInt truncates, e.g. 1.15 shows "115%".
            row(vm.t("font_title"), "${(s.fontScale * 100).toInt()}%") {}
            row(vm.t("br_title"), "${s.dayAutoPct}% / ${s.nightAutoPct}%") {}
            row(vm.t("rotate"), vm.t(if (s.quirkRotate) "on" else "off")) {}

            row(vm.t("about"), "${vm.t("version_short")} ${BuildConfig.VERSION_NAME}") {}
            section("version")
            // Not counted in items, so it never takes a focus index.
            item { Spacer(Modifier.height(40.dp)) }
        }
    }
}
