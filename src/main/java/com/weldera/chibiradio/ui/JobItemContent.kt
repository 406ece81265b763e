package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.rec.Job

@Composable
fun LazyItemScope.JobItemContent(
    items: List<Any?>,
    index: Int,
    vm: AppViewModel,
) {
    // Throws ClassCastException if the element at index is not a Job.
    val job: Job = items[index] as Job
    // The status text key is "job_" plus the status, so every status value needs a matching
    // translation. The click handler does nothing.
    CardRow(
        Ic.clock,
        C.blue,
        job.station.name,
        jobWhen(vm, job) + " · " + vm.t("job_" + job.status),
        { }
    ) {
        Text(vm.t("active_secs") + ": " + jobSecs(job.startEpoch, job.endEpoch), color = C.sub, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
