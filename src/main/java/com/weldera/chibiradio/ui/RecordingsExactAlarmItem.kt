/*
 * Shows a note about exact alarms as one lazy-list item. On Android 12 (API 31) and later it adds
 * a text button that opens the system screen where the user can let this app schedule exact
 * alarms. The intent targets this app through a package: URI built from ctx.packageName. The
 * button's label comes from RecordingsExactAlarmButtonLabel.
 */
package com.weldera.chibiradio.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class RecordingsExactAlarmItem(
    private val vm: AppViewModel,
    private val ctx: Context,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Note(vm.t("exact_alarm"))
            // ACTION_REQUEST_SCHEDULE_EXACT_ALARM only exists from API 31, so older versions show
            // just the note and never build the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                TextButton(
                    onClick = {
                        ctx.startActivity(
                            Intent(
                                android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${ctx.packageName}")
                            )
                        )
                    },
                    content = RecordingsExactAlarmButtonLabel(vm),
                )
            }
        }
    }
}

/** Label of the button that opens the exact-alarm permission screen. */
fun RecordingsExactAlarmButtonLabel(vm: AppViewModel): @Composable RowScope.() -> Unit =
    { Text(vm.t("allow"), color = C.blue) }
