/*
 * On boot, reloads the saved schedule and re-registers alarms for pending jobs, because
 * AlarmManager loses them on reboot.
 */
package com.weldera.chibiradio.rec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val schedule = Schedule(File(context.filesDir, "schedule.json"))
        // AlarmManager drops everything at reboot — re-arm what's still ahead.
        val now = System.currentTimeMillis()
        // The filter uses endMs rather than startMs, so a job whose start has passed but whose
        // window has not ended is re-armed too.
        for (job in schedule.jobs.filter { it.status == Job.PENDING && it.endMs > now }) {
            Alarms.set(context, job)
        }
    }
}
