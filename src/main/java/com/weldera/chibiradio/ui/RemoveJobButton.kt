/*
 * Renders a delete icon button for one job; clicking it removes that job through vm.
 */
package com.weldera.chibiradio.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.weldera.chibiradio.rec.Job

class RemoveJobButton(
    private val vm: AppViewModel,
    private val job: Job,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on vm and job, so the handler is rebuilt only when either one changes.
        val onClick = remember(vm, job) { RemoveJobAction(vm, job) }
        IconButton(onClick = onClick) { DeleteIconContent(vm)() }
    }
}
