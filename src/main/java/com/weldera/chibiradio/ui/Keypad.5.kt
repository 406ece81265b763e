package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Active UI language code, read via LocalLang (default "en"). */
val LocalLang = staticCompositionLocalOf { "en" }

/** Whether festive mode is active. */
val LocalFestive = staticCompositionLocalOf { false }

/** Localized Save button word. */
@Composable
fun vm_save(): String = L.t(LocalLang.current, "save")

/**
 * One labeled field row: "Label: value" (em dash when empty).
 * Activating the row opens a dialog in which the value is edited.
 *
 * @param enabled passed on to the row
 * @param uri use the URI keyboard instead of the text keyboard
 * @param displayValue what the row prints instead of [value]; the edit box
 *   is still seeded with [value]
 * @param onDone invoked after onChange commits the edited text
 */
@Composable
fun KField(screen: KScreen, id: String, label: String, value: String, enabled: Boolean = false,
           uri: Boolean = false, displayValue: String? = null,
           onDone: (() -> Unit)? = null, onChange: (String) -> Unit) {
    // Plain remember, so an open dialog is not restored after the activity is recreated.
    var editing by remember { mutableStateOf(false) }
    // A non-null displayValue is printed as is, even when empty; the em dash stands in only for an
    // empty value.
    val shown = displayValue ?: value.ifEmpty { "—" }
    KItem(screen, id, "$label: $shown", null, enabled = enabled,
        onClick = { editing = true })
    // State remembered inside this block is dropped once editing turns false, so each opening
    // reseeds the text from the current value and gets a fresh FocusRequester.
    if (editing) {
        // The edit box starts from the raw value, not from displayValue.
        var text by remember { mutableStateOf(value) }
        // Paired with the LaunchedEffect below, which runs once per dialog opening and moves focus
        // into the field.
        val focus = remember { FocusRequester() }
        // Closes the dialog; when navigate is set, commits the text and runs onDone.
        fun close(navigate: Boolean) {
            editing = false
            if (navigate) {
                // The text is passed on even when it is unchanged or empty.
                onChange(text)
                // onDone runs only on the commit paths (Save, the keyboard Done action,
                // dismissal), never on Cancel.
                onDone?.invoke()
            }
        }
        // Dismissing the dialog commits like Save; only Cancel discards the edit.
        AlertDialog(onDismissRequest = { close(true) },
            confirmButton = {
                TextButton(onClick = { close(true) }, modifier = focusFrame(Modifier)) { Text(vm_save()) }
            },
            dismissButton = {
                TextButton(onClick = { editing = false }, modifier = focusFrame(Modifier)) { Text(vm_cancel()) }
            },
            containerColor = C.card,
            title = { Text(label, color = C.text, fontSize = 15.sp) },
            text = {
                OutlinedTextField(text, { text = it }, singleLine = true,
                    modifier = focusFrame(Modifier.fillMaxWidth().focusRequester(focus),
                        RoundedCornerShape(4.dp)),
                    textStyle = TextStyle(color = C.text, fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (uri) KeyboardType.Uri else KeyboardType.Text,
                        imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { close(true) }))
                LaunchedEffect(Unit) { focus.requestFocus() }
            })
    }
}

/** Localized Cancel button word. */
@Composable
private fun vm_cancel(): String = L.t(LocalLang.current, "cancel")
