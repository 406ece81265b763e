package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PrivacyBadge(vm: AppViewModel, mod: Modifier = Modifier, onClick: (() -> Unit)? = null) {
  val (label, isCloud) = vm.privacy()
  // The keypad profile shows no mark. Any aiMode other than "cloud" or "local" gets the phone
  // mark.
  val mark = when { vm.profile==UiProfile.KEYPAD -> ""; vm.settings.aiMode=="cloud" -> "\u2601 "; vm.settings.aiMode=="local" -> "\ud83c\udfe0 "; else -> "\ud83d\udcf1 " }
  // The cloud state uses amber fill and border so it stands apart from the local and device
  // states.
  Text(mark + label, mod.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (isCloud) C.amber else C.sel)
    .border(1.dp, if (isCloud) C.amberLine else C.line, RoundedCornerShape(12.dp))
    .let { if (onClick != null) it.focusFrame().clickable(onClick = onClick) else it }.padding(10.dp),
    color = C.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun PreviewDialog(vm: AppViewModel, query: String, onSend: (() -> Unit)?, onClose: () -> Unit) {
  // A null onSend makes the dialog view-only: there is no confirm button and the dismiss button
  // reads "close".
  AlertDialog(onDismissRequest = onClose,
    title = { Text(vm.t("preview_title"), color = C.text) },
    text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = gap8) {
      Text(vm.t("preview_intro"), color = C.text, fontSize = 13.sp)
      Text(vm.previewText(query), Modifier.fillMaxWidth().background(C.bg).padding(8.dp), color = C.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
      Text(vm.t("preview_not_sent"), color = C.muted, fontSize = 12.sp)
    } },
    confirmButton = {
      if (onSend != null) TextButton(onSend, modifier=Modifier.focusFrame()) {
        // Only cloud mode gets the amber send label, matching the badge.
        Text(if (vm.settings.aiMode=="cloud") vm.t("preview_send") else vm.t("preview_send_local"), color=if (vm.settings.aiMode=="cloud") C.amberText else C.text)
      } },
    dismissButton = { TextButton(onClose, modifier=Modifier.focusFrame()) { Text(if (onSend != null) vm.t("keep_editing") else vm.t("close")) } },
    containerColor = C.card)
}

@Composable
fun EditStationDialog(vm: AppViewModel) {
  var editStationId by remember { mutableStateOf("") }
  var editStationName by remember { mutableStateOf("") }
  var editStationUrl by remember { mutableStateOf("") }
  var editStationGenre by remember { mutableStateOf("") }
  var editStationOpen by remember { mutableStateOf(true) }
  // Visibility lives in this composable's own remembered state, so once dismissed it emits nothing
  // until it leaves composition and is recreated.
  if (!editStationOpen) return
  AlertDialog(onDismissRequest = { editStationOpen = false },
    title = { Text(vm.t("edit_station"), color = C.text) },
    text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = gap8) {
      LabeledField(vm.t("field_name"), editStationName) { editStationName = it }; Spacer(Modifier.height(6.dp))
      LabeledField(vm.t("field_stream"), editStationUrl) { editStationUrl = it }
      // The genre field shows only with recognition on. Otherwise the genre stays empty and is
      // saved as null.
      if (vm.settings.recognition) { Spacer(Modifier.height(6.dp)); LabeledField("Genre (optional)", editStationGenre) { editStationGenre = it } }
    } },
    confirmButton = { TextButton({
      // A name that trims to blank is saved untrimmed, while a blank genre is saved as null, so a
      // cleared or hidden genre field stores no genre.
      vm.upsertCustom(CatalogStation(editStationId, editStationName.trim().ifBlank{editStationName}, editStationUrl.trim(), CatalogStatus.CUSTOM, editStationGenre.trim().ifBlank{null}))
      editStationOpen = false
    }, modifier=Modifier.focusFrame()) { Text(vm.t("save"), color=C.text) } },
    dismissButton = { TextButton({ editStationOpen = false }, modifier=Modifier.focusFrame()) { Text(vm.t("cancel")) } },
    containerColor = C.card)
}
