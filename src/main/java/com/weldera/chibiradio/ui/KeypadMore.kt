/*
 * Builds three keypad-style Compose screens: the AI settings, the AI request log and the
 * recordings list. Each puts a title above a LazyColumn whose scroll state comes from
 * rememberKList for its KScreen, and fills that list with item builders that read from vm. On the
 * settings screen, one shared counter is passed to the items as tick and built into their keys, so
 * raising it makes those rows compose fresh. Its dialogs sit outside the column and open through
 * boolean states handed to the items. The log screen rebuilds its list when vm.logTick changes,
 * and the records screen observes RecordingHub.active.
 */
package com.weldera.chibiradio.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.rec.RecordingHub
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun KAiSettings(vm: AppViewModel) {
    val context = LocalContext.current
    val s = vm.settings
    // The counter is kept as a MutableIntState so the object itself can be handed to item builders
    // as tick. rev reads and writes that same state, so a change from either side changes every
    // "…$rev" key.
    val tick = remember { mutableIntStateOf(0) }
    var rev by tick
    // The MutableState objects, not their values, go to the switch and preview items so those
    // items can open the dialogs that are checked at the bottom.
    val consentOpen = remember { mutableStateOf(false) }
    var showConsent by consentOpen
    val previewOpen = remember { mutableStateOf(false) }
    var showPreview by previewOpen
    // Holds the test button's shown text across recompositions and starts empty.
    val sample = remember { mutableStateOf("") }

    val scr = KScreen.AI_SETTINGS
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("ai_settings"))
        // A new rev starts a new group, so vm.privacy() is read again. The offDevice flag picks
        // the banner colour: amber when true, otherwise C.sel.
        key(rev) {
            val (privacy, offDevice) = vm.privacy()
            Text(
                privacy, modifier = Modifier.fillMaxWidth()
                    .background(if (offDevice) C.amber else C.sel).padding(4.dp),
                color = C.text, fontSize = 14.sp,
            )
        }
        val listState = rememberKList(vm, scr)
        // weight(1f) gives the list all the height left below the title and the banner.
        LazyColumn(Modifier.weight(1f), state = listState) {
            // keypad decides both whether "device" is offered as a mode and whether DeviceModeItem
            // is shown further down.
            val keypad = vm.profile == UiProfile.KEYPAD
            // The touch and large profiles also offer the on-phone model; keypad phones are told why not.
            val modes = listOf("off" to "mode_off", "local" to "mode_server", "cloud" to "mode_cloud") +
                if (keypad) emptyList() else listOf("device" to "mode_device")
            // An unknown aiMode shows as mode_off.
            item(key = "mode$rev") { AiModeItem(scr, vm, modes, s, tick)(this) }
            item {
                // The note for the chosen mode: where requests go.
                Text(vm.aiNote(), color = C.text, fontSize = 15.sp)
            }

            // Only one of the local and cloud groups is built. For "off", "device" or any other
            // value, neither group appears.
            if (s.aiMode == "local") {
                item(key = "kind$rev") { with(AiServerKindItem(scr, vm, s, tick)) { Content() } }
                item(key = "url$rev") { with(OllamaAddressItem(scr, vm, s, tick)) { Content() } }
                // The extra address is hidden when the server kind is "openai", but the stored
                // value is kept.
                if (s.aiServerKind != "openai") {
                    item(key = "extra$rev") { with(ExtraAddressItem(scr, vm, s, tick)) { Content() } }
                }
                item(key = "model$rev") { with(AiModelItem(scr, vm, s, tick)) { Content() } }
                item { with(LoadModelsItem(scr, vm, s)) { Content() } }
                for (m in vm.models) {
                    // The key joins the model name and rev, so model "llama" at rev 3 gets
                    // "mllama3".
                    item(key = "m$m$rev") { KAiSettingsModelItem(scr, s, m, tick) }
                }
            } else if (s.aiMode == "cloud") {
                item(key = "svc$rev") { KAiSettingsServiceItem(scr, s, vm, tick) }
                item(key = "curl$rev") { AiCloudUrlField(scr, vm, s, tick)(this) }
                item(key = "cmodel$rev") { AiCloudModelField(scr, vm, s, tick)(this) }
                item(key = "key$rev") { KAiSettingsKeyField(scr, vm, tick)(this) }
                item { KAiSettingsPasteKey(scr, vm, context, tick)(this) }
                // The delete row exists only while vm.secrets.has() reports a stored key.
                if (vm.secrets.has()) {
                    item(key = "delkey$rev") { KAiSettingsDeleteKey(scr, vm, tick)(this) }
                }
                // Revoking consent happens directly and is saved. Granting consent always goes
                // through the dialog.
                item(key = "consent$rev") { KAiSettingsConsentSwitch(scr, vm, s, tick, consentOpen)(this) }
                item(key = "limit$rev") { KAiSettingsCloudLimit(scr, vm, s, tick)(this) }
                item(key = "today$rev") { KAiSettingsTodayUsage(vm, s)(this) }
                item { KAiSettingsPreviewButton(scr, vm, previewOpen)(this) }
            }
            // The connection test is offered for both server modes but not for "off" or "device".
            if (s.aiMode == "local" || s.aiMode == "cloud") {
                // Tests the connection; the row shows the answer or the error.
                item { KAiSettingsTestButton(scr, vm, sample)(this) }
            }
            // These trailing rows appear in every mode.
            item { with(AiMinDataItem(vm)) { Content() } }
            if (keypad) item { with(DeviceModeItem(vm)) { Content() } }
            item(key = "logtext$rev") { with(AiLogTextItem(scr, vm, s, tick)) { Content() } }
            item { with(AiLogItem(scr, vm)) { Content() } }
        }
    }
    if (showConsent) {
        // The answer is stored whether it is yes or no. rev is then raised so the keyed consent
        // row rebuilds and shows the stored value.
        ConsentDialog(vm) { accepted ->
            showConsent = false
            s.cloudConsent = accepted
            rev++
        }
    }
    if (showPreview) {
        // Dismissing only clears showPreview. Nothing else is stored.
        PreviewDialog(vm, "", null) { showPreview = false }
    }
}

// Historie anzeigen, Neue oben.
@Composable
fun KAiLog(vm: AppViewModel) {
    // Recomputed only when logTick changes. Otherwise the remembered snapshot is reused even if
    // aiLog has changed.
    val items = remember(vm.logTick) { vm.aiLog.items().reversed() }
    // Created once per screen. For example, it shows 5 March 14:07 as "05.03 14:07".
    val fmt = remember { SimpleDateFormat("dd.MM HH:mm", Locale.US) }
    val scr = KScreen.AI_LOG
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("ai_log"))
        LazyColumn(Modifier.weight(1f), state = rememberKList(vm, scr)) {
            // Cloud requests sent today against the daily limit.
            item { AiLogNoteItem(vm)(this) }
            // clearAiLog clears, then bumps logTick so the remembered list is rebuilt empty.
            item { AiLogClearItem(scr, vm)(this) }
            // With no entries, itemsIndexed adds nothing, so this row is the only thing shown
            // under the note and clear rows.
            if (items.isEmpty()) item { AiLogEmptyItem(vm)(this) }
            // The entry item gets the whole list plus its index rather than the entry itself.
            itemsIndexed(items) { i, _ ->
                AiLogEntryItem(items, scr, fmt, vm)(this, i)
            }
        }
    }
}

// Aufnahmen: oben laufende Aufnahmen, darunter Listen-Header, Warteschlange und Dateien.
@Composable
fun KRecords(vm: AppViewModel) {
    // The State object is kept as well as its value, because the empty and file rows take the
    // State itself.
    val activeState = RecordingHub.active.collectAsState()
    val active by activeState
    val context = LocalContext.current
    val scr = KScreen.RECORDS
    // Keyed on Unit, so recordings are reloaded once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.reloadRecordings() }

    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("records"))
        LazyColumn(Modifier.weight(1f), state = rememberKList(vm, scr)) {
            // Laufende Aufnahmen oben.
            for (info in active) {
                // The "a" prefix keeps these keys apart from the "j" job keys below.
                item(key = "a${info.key}") { KRecordItem(scr, info, vm, context) }
            }

            item { KRecordsPersonalLabel(vm) }
            item {
                // The header shows the translated label followed by the queue size, for example
                // "<schedule> 3".
                Text("${vm.t("schedule")} ${vm.jobs.size}", color = C.text, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().background(C.hdr).padding(4.dp))
            }

            // Geplante/erledigte Jobs aus der Warteschlange.
            for (job in vm.jobs) {
                item(key = "j${job.id}") { KRecordJobItem(scr, job, vm) }
            }
            item { KRecordsFilesLabel(vm) }
            item {
                Text(vm.t("folder"), color = C.text, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().background(C.hdr).padding(4.dp))
            }

            // With no files but recordings running, the empty row is left out.
            if (vm.files.isEmpty()) {
                item { KRecordsEmptyItem(scr, vm, activeState) }
            }
            // Each file row receives the full list and its index.
            itemsIndexed(vm.files) { idx, _ ->
                with(KRecordsItem(vm.files, scr, vm, context, activeState)) { Item(idx) }
            }
        }
    }
}
