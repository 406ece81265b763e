package com.weldera.chibiradio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.rec.Job
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LazyItemScope.JobItemContent(
    items: List<Any?>,
    index: Int,
    vm: AppViewModel,
) {
    // Throws ClassCastException if the element at index is not a Job.
    val job: Job = items[index] as Job
    // The status text key is "job_" plus the status, so every status value needs a matching
    // translation. The click handler does nothing; the trailing delete button removes the job.
    CardRow(
        Ic.clock,
        C.blue,
        job.station.name,
        jobWhen(vm, job) + " · " + vm.t("job_" + job.status),
        { }
    ) {
        Text(vm.t("active_secs") + ": " + jobSecs(job.startMs, job.endMs), color = C.sub, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        RemoveJobButton(vm, job)()
    }
}

/** Day (today, tomorrow or dd.MM) and the start–end time of [job]. */
internal fun jobWhen(vm: AppViewModel, job: Job): String {
    val day = SimpleDateFormat("yyyyMMdd", Locale.US)
    val now = System.currentTimeMillis()
    val label = when (day.format(Date(job.startMs))) {
        day.format(Date(now)) -> vm.t("today")
        day.format(Date(now + 86_400_000L)) -> vm.t("tomorrow")
        else -> SimpleDateFormat("dd.MM", Locale.US).format(Date(job.startMs))
    }
    val hm = SimpleDateFormat("HH:mm", Locale.US)
    return "$label ${hm.format(Date(job.startMs))}–${hm.format(Date(job.endMs))}"
}

/** Length of the span from [start] to [end] (ms) as h:mm:ss. */
internal fun jobSecs(start: Long, end: Long): String {
    val s = ((end - start) / 1000).coerceAtLeast(0)
    return "%d:%02d:%02d".format(Locale.US, s / 3600, s % 3600 / 60, s % 60)
}
