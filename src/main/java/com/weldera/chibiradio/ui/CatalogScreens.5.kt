package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.Station
import com.weldera.chibiradio.data.UrlCheck

/**
 * Adds a station when old is null, otherwise edits it; only the edit form offers Delete.
 */
@Composable
fun EditStationDialog(vm: AppViewModel, old: Station?, onClose: () -> Unit) {
    // remember has no key, so the fields take their values from old only on first composition.
    var name by remember { mutableStateOf(old?.name ?: "") }
    var url by remember { mutableStateOf(old?.url ?: "") }
    var tags by remember { mutableStateOf(old?.tags?.joinToString(", ") ?: "") }
    var logo by remember { mutableStateOf(old?.favicon ?: "") }
    var confirmDelete by remember { mutableStateOf(false) }
    val ctx = LocalContext.current

    // Reset the probe on every open.
    LaunchedEffect(Unit) { vm.clearProbe() }
    val probe = vm.probe
    // Fill an empty name from a successful probe.
    LaunchedEffect(probe) {
        // Only fills a blank name, so a name the user typed is never overwritten by the probe.
        if (probe != null && probe.ok && name.isBlank() && probe.name.isNotBlank()) name = probe.name
    }

    AlertDialog(
        onDismissRequest = onClose,
        containerColor = C.card,
        title = { Text(vm.t(if (old == null) "my_add" else "my_edit"), color = C.text) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = gap8,
            ) {
                // Editing the URL drops the probe result, so a result for the previous URL is
                // never shown or used to fill the name.
                Field(vm.t("my_url"), url, "https://…") { url = it.trim(); vm.clearProbe() }
                Row(horizontalArrangement = gap8, verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = { clipboardText(ctx)?.let { url = it.trim(); vm.clearProbe() } },
                        modifier = Modifier.focusFrame(),
                    ) { PasteButtonContent(vm) }
                    // Disabled while a probe is running, so only one check runs at a time, and
                    // disabled for a blank URL.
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
                if (old != null) {
                    // Two taps are needed: the first only arms confirmDelete, the second deletes
                    // and closes.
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
                        vm.setMessage(vm.t("my_saved")); onClose()
                    } else {
                        // The dialog stays open so the input can be corrected.
                        vm.setMessage(vm.t("my_bad_url"))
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
