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
    // Settings fields are read as plain values, so edits don't trigger recomposition by
    // themselves. Every edit bumps rev, and rev is part of each item key, so the rows are rebuilt
    // and read the new values.
    var rev by remember { mutableIntStateOf(0) }
    var showConsent by remember { mutableStateOf(false) }
    var showPreview by remember { mutableStateOf(false) }
    var sample by remember { mutableStateOf("") }

    val scr = KScreen.AI_SETTINGS
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("ai_settings"))
        // The privacy banner is rebuilt only when rev changes. An action that changes privacy
        // state without bumping rev leaves the banner stale.
        key(rev) {
            val (priv, priv2) = vm.privacy()
            Text(
                priv, modifier = Modifier.fillMaxWidth()
                    .background(if (priv2) C.amber else C.sel).padding(4.dp),
                color = C.text, fontSize = 14.sp,
            )
        }
        val listState = rememberKList(vm, scr)
        LazyColumn(Modifier.weight(1f), state = listState) {
            val modes = listOf("off" to "mode_off", "local" to "mode_server", "cloud" to "mode_cloud")
            // An unknown aiMode shows its raw string instead of a translated label.
            item(key = "mode$rev") {
                kItem("mode$rev", scr, { vm.t("ai_mode") },
                    { Text(modes.firstOrNull { m -> m.first == s.aiMode }?.second?.let { vm.t(it) } ?: s.aiMode, color = C.text, fontSize = 17.sp) },
                    { vm.cycleMode(); rev++ })
            }
            item {
                // Any mode other than "off" and "local" shows the cloud hint.
                Text(
                    when (vm.settings.aiMode) {
                        "off" -> vm.t("hint_off"); "local" -> vm.t("hint_local"); else -> vm.t("hint_cloud")
                    },
                    color = C.text, fontSize = 15.sp,
                )
            }

            // An aiMode other than "local" or "cloud" shows neither section.
            if (s.aiMode == "local") {
                item(key = "kind$rev") {
                    kItem("kind$rev", scr, { vm.t("ai_server_kind") },
                        {
                            Text(s.aiServerKind.ifEmpty { vm.t("empty") }, color = C.text, fontSize = 17.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        {
                            text("", s.aiServerKind) { s.aiServerKind = it; vm.saveSettings(); rev++ }
                        },
                    )
                }
                item(key = "url$rev") {
                    kItem("url$rev", scr, { vm.t("ai_server_url") },
                        {
                            Text(s.aiLocalUrl.ifEmpty { vm.t("empty") }, color = C.text, fontSize = 17.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        {
                            text("", s.aiLocalUrl) { s.aiLocalUrl = it.trim().trimEnd('/'); vm.saveSettings(); rev++ }
                        },
                    )
                }
                // The extra setting is hidden when the server kind is "openai", but the stored
                // value is kept.
                if (s.aiServerKind != "openai") {
                    item(key = "extra$rev") {
                        kItem("extra$rev", scr, { vm.t("ai_extra") },
                            { Text(s.aiServerExtra.ifEmpty { vm.t("off") }, color = C.text, fontSize = 17.sp) },
                            {
                                text("", s.aiServerExtra) {
                                    s.aiServerExtra = it.trim(); vm.saveSettings(); rev++
                                }
                            },
                            secondary = true to { vm.toggleExtra(); rev++ },
                        )
                    }
                }
                item(key = "model$rev") {
                    kItem("model$rev", scr, { vm.t("ai_model") },
                        { Text(s.aiServerModel.ifEmpty { vm.t("empty") }, color = C.text, fontSize = 17.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        { vm.fetchModels() },
                        secondary = vm.models.isNotEmpty() to { vm.cycleModel(); rev++ },
                    )
                }
                item { kItem("", scr, { vm.statusTag(vm.llmStatus) }) }
                for (m in vm.models) {
                    // Model names are used as lazy keys. A LazyColumn throws on duplicate keys, so
                    // vm.models must not contain the same name twice.
                    item(key = "m$m$rev") {
                        kItem("m$m$rev", scr, { if (m == s.aiServerModel) "▶ $m" else m },
                            { },
                            { s.aiServerModel = m; rev++ })
                    }
                }
            } else if (s.aiMode == "cloud") {
                item(key = "svc$rev") {
                    kItem("svc$rev", scr, { vm.t("ai_service") },
                        { Text("${s.cloudService} · ${vm.presetFor(s).label}", color = C.text, fontSize = 17.sp) },
                        { vm.cycleService(); rev++ })
                }
                item(key = "curl$rev") {
                    kItem("curl$rev", scr, { vm.t("ai_server_url") },
                        {
                            Text(s.effectiveBaseUrl().ifEmpty { vm.t("empty") }, color = C.text, fontSize = 17.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        { text("", s.cloudBaseUrl) { s.cloudBaseUrl = it; rev++ } })
                }
                item(key = "cmodel$rev") {
                    kItem("cmodel$rev", scr, { vm.t("ai_model") },
                        {
                            Text(s.effectiveCloudModel().ifEmpty { vm.t("empty") }, color = C.text, fontSize = 17.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        { text("", s.cloudModel) { s.cloudModel = it; rev++ } },
                        secondary = (vm.models.isNotEmpty()).let {
                            it to { vm.cycleCloudModel(); rev++ }
                        })
                }
                item(key = "key$rev") {
                    val keyText = when {
                        // Branch order matters. When requiresKey is true, the "no key" label wins
                        // even if has() also reports a stored key.
                        vm.secrets.requiresKey(vm.currentPreset()) -> "** ${vm.t("cloud_no_key")}"
                        vm.secrets.has() -> "** ${vm.t("cloud_key_on")}"
                        else -> "** ${vm.t("cloud_key_off")}"
                    }
                    kItem("key$rev", scr, { vm.t("cloud_keyhint") }, { Text(keyText, color = C.text, fontSize = 17.sp) },
                        {
                            // The editor always opens empty, so the stored key is never shown.
                            // Empty input leaves the stored key as it is, but rev still bumps.
                            text("", "") { v ->
                                if (v.isNotEmpty()) { vm.secrets.saveKey(v); vm.refreshSecrets() }; rev++
                            }
                        })
                }
                item {
                    kItem("", scr, { vm.t("key_hint") },
                        { Text(vm.t("btn_paste"), color = C.accent, fontSize = 16.sp) },
                        {
                            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = cb.primaryClip
                            // An empty clipboard or missing clip gives "", which goes to saveKey.
                            // coerceToText turns non-text items into text.
                            val text = if (clip != null && clip.itemCount > 0)
                                clip.getItemAt(0).coerceToText(context).toString() else ""
                            vm.saveKey(text); rev++
                        },
                        secondary = vm.secrets.has() to { vm.forgetKey(); rev++ })
                }
                // The delete row appears only while a key is stored.
                if (vm.secrets.has()) {
                    item(key = "delkey$rev") {
                        kItem("delkey$rev", scr, { vm.t("btn_delete") }, { }, { vm.forgetKey(); rev++ })
                    }
                }
                item(key = "consent$rev") {
                    kItem("consent$rev", scr, { vm.t("cloud_cons_tit") },
                        { Text(if (s.cloudConsent) "✓" else "○", color = C.text, fontSize = 17.sp) },
                        { showConsent = true },
                        secondary = true to {
                            // Revoking consent happens directly here and is saved. Granting
                            // consent always goes through the dialog.
                            if (s.cloudConsent) { s.cloudConsent = false; vm.saveSettings(); rev++ } else showConsent = true
                        })
                }
                item(key = "limit$rev") {
                    kItem("limit$rev", scr, { vm.t("cloud_limit") },
                        { Text(vm.limitLabel(s.cloudDailyCap), color = C.text, fontSize = 17.sp) },
                        { vm.cycleLimit(); rev++ })
                }
                item(key = "today$rev") {
                    // Shown as sent/total, for example "120/500". The row turns C.rec once
                    // cloudBlocked is set.
                    Text("${vm.t("cloud_today")} ${s.cloudSentToday}/${s.cloudWords}",
                        color = if (s.cloudBlocked) C.rec else C.text, fontSize = 17.sp)
                }
                item {
                    kItem("", scr, { vm.t("use_hint") },
                        { Text(vm.t("btn_cloud_preview"), color = C.accent, fontSize = 15.sp) },
                        { showPreview = true })
                }
            }
            if (s.aiMode == "local" || s.aiMode == "cloud") {
                item {
                    kItem("", scr, { vm.t("ai_sample") },
                        { Text(if (sample.isEmpty()) vm.t("btn_sample") else sample, color = C.accent, fontSize = 16.sp) },
                        {
                            val text = vm.currentTranscriptText()
                            // A blank transcript only sets a status message and keeps the previous
                            // sample.
                            if (text.isBlank()) vm.status = vm.t("ai_sample_none") else sample = text
                        })
                }
            }
            item { kItem("", scr, { vm.t("status") }, { Text(vm.status, fontSize = 15.sp) }, {}) }
            item(key = "logtext$rev") {
                kItem("logtext$rev", scr, { vm.t("ai_settings") },
                    { Text(vm.textLog.fileName, color = C.text, fontSize = 17.sp) },
                    {})
            }
            item { Text(vm.t("hint_log"), color = C.text, fontSize = 15.sp) }
        }
    }
    if (showConsent) {
        ConsentDialog(vm) { accepted ->
            showConsent = false
            // Closing the dialog sets consent to the result, so declining also clears a consent
            // given earlier.
            s.cloudConsent = accepted
            rev++
        }
    }
    if (showPreview) {
        PreviewDialog(vm, "", null) { showPreview = false }
    }
}

// Historie anzeigen, Neue oben.
@Composable
fun KAiLog(vm: AppViewModel) {
    // The list is re-read only when logTick changes. Any action that alters aiLog must bump
    // logTick, as the clear button does.
    val items = remember(vm.logTick) { vm.aiLog.items().reversed() }
    // Locale.US keeps the digits ASCII. The output has no year, for example "05.03 14:07".
    val fmt = remember { SimpleDateFormat("dd.MM HH:mm", Locale.US) }
    val scr = KScreen.AI_LOG
    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("ai_log"))
        LazyColumn(Modifier.weight(1f), state = rememberKList(vm, scr)) {
            item {
                Text(
                    "${if (vm.useAi) vm.t("on") else vm.t("off")}  ${vm.aiLabel()}  " +
                        "${vm.t("log_days")} ${vm.aiLog.retentionDays}",
                    color = C.text, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().background(C.hdr).padding(4.dp))
            }
            item {
                Row(Modifier.fillMaxWidth()) {
                    // Clear first, then bump logTick so the remembered list is rebuilt empty.
                    KButton(vm.t("tab_done"), scr, modifier = Modifier.weight(1f), kp = vm) { vm.aiLog.clear(); vm.logTick++ }
                    KButton("+1 ${vm.t("min")}", scr, modifier = Modifier.weight(1f), kp = vm) { vm.zensiertExtend() }
                }
            }
            if (items.isEmpty()) item { Text(vm.t("log_empty"), color = C.text, fontSize = 16.sp) }
            itemsIndexed(items) { i, e ->
                kItem("e$i", scr, { "${fmt.format(java.util.Date(e.ts))} ${e.task}" }, { Text(e.output, fontSize = 15.sp) }, {})
            }
        }
    }
}

// Aufnahmen: oben laufende Aufnahmen, darunter Listen-Header, Warteschlange und Dateien.
@Composable
fun KRecords(vm: AppViewModel) {
    val active by RecordingHub.active.collectAsState()
    val context = LocalContext.current
    val scr = KScreen.RECORDS
    // Unit as the key means the list is reloaded once each time this screen enters composition.
    LaunchedEffect(Unit) { vm.reloadRecordings() }

    Column(Modifier.fillMaxSize()) {
        KTitle(vm.t("records"))
        LazyColumn(Modifier.weight(1f), state = rememberKList(vm, scr)) {
            // Laufende Aufnahmen oben.
            for (info in active) {
                // The prefixes "a" and "j" keep running-recording keys and job keys distinct
                // within the same LazyColumn, where a duplicate key would throw.
                item(key = "a${info.key}") { recordItem(scr, info, vm, context) }
            }

            item {
                Text("${vm.t("job_queue")} ${vm.jobs.size}", color = C.text, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().background(C.hdr).padding(4.dp))
            }

            // Geplante/erledigte Jobs aus der Warteschlange.
            for (job in vm.jobs) {
                item(key = "j${job.id}") { jobItem(scr, job, vm) }
            }
            item {
                Text(vm.t("folder"), color = C.text, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().background(C.hdr).padding(4.dp))
            }

            if (vm.files.isEmpty()) {
                item {
                    kItem("", scr, {
                        // With no files but recordings running, the row shows the number of active
                        // recordings instead of "no files".
                        if (active.isEmpty()) vm.t("no_files")
                        else "${active.size} ${vm.t("rec_active")}"
                    }, { }, null)
                }
            }
            itemsIndexed(vm.files) { idx, f ->
                fileItem(scr, vm, context, active, idx, f)
            }
        }
    }
}
