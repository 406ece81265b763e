/*
 * Takes the alarm that Alarms set for a job (extra "job" = its id) and starts the recording for
 * what is left of the job's window, unless the window has passed or the Wi-Fi-only rule forbids
 * it. The job's status records the outcome.
 */
package com.weldera.chibiradio.rec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.weldera.chibiradio.data.Settings
import java.io.File

class ScheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("job") ?: return
        val schedule = Schedule(File(context.filesDir, "schedule.json"))
        val job = schedule.jobs.firstOrNull { it.id == id && it.status == Job.PENDING } ?: return
        val now = System.currentTimeMillis()
        val status = when {
            job.endMs <= now -> Job.MISSED
            Settings(context).scheduleWifiOnly && !Alarms.onWifi(context) -> Job.NO_WIFI
            else -> Job.RUNNING
        }
        schedule.update(id, status)
        // Android 12+ refuses a foreground start from an inexact alarm: the job then failed.
        if (status == Job.RUNNING && runCatching { RecordingService.startJob(context, job, job.endMs - now) }.isFailure)
            schedule.update(id, Job.FAILED)
        RecordingHub.changed.value++
    }
}
