/*
 * Click handler that removes its captured job by calling vm.removeJob.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.rec.Job

class RemoveJobAction(
    private val vm: AppViewModel,
    private val job: Job,
) : () -> Unit {
    override fun invoke() = vm.removeJob(job)
}
