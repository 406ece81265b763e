package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
            item {
                KRow(screen, vm.t("ai_intro_typing"), arrow = false,
                    onOk = { vm.aiSearch(assistantQuery(query)) })
            }
            item {
                KRow(screen, "${vm.t("assistant_say")}: ${assistantQuery(query)}",
                    onOk = { vm.aiSearch(assistantQuery(query)) },
                    onLeft = { query.value = assistantQuery(query).dropLast(1) })
            }
            item {
                KRow(screen, vm.t("clear"), onOk = { query.value = "" })
            }
            if (vm.aiBusy) {
                item { Text(vm.t("busy"), color = C.text, fontSize = 13.sp) }
            }
            if (vm.aiNoAiNote.isNotEmpty()) {
                item { Text(vm.aiNoAiNote, color = C.sub, fontSize = 13.sp) }
            }
            kStations(vm, screen, vm.aiResults.map { it.first }, false) { st -> reasonText(vm, st) }
            item {
                KRow(screen, "${vm.t("open_chat")} (web): ${vm.aiWebUrl}", onOk = {})
            }
            item {
                KRow(screen, vm.t("caption_optional"), arrow = false, onOk = {})
            }
            kStations(vm, screen, vm.aiRecs.map { it.first }, false) { st ->
                vm.aiRecs.firstOrNull { it.first.uuid == st.uuid }?.second?.joinToString(", ")
            }
            if (vm.aiText.isNotEmpty()) {
                item { Text(vm.aiText, color = C.text, fontSize = 14.sp) }
            }
        }
    }
    if (vm.previewFor != null) KPreview(vm)
}
