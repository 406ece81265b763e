/*
 * Arms and cancels the broadcast that starts a recording Job at its start time, and reports
 * whether the active network is Wi-Fi or Ethernet. set and cancel both build their PendingIntent
 * through pi from the job id, so cancel matches what set registered.
 */
package com.weldera.chibiradio.rec

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object Alarms {

    fun canExact(context: Context): Boolean {
        val am = context.getSystemService(AlarmManager::class.java)
        // Exact alarms need no special grant before Android 12, so the answer there is always
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am?.canScheduleExactAlarms() == true
    }

    private fun pi(context: Context, job: Job): PendingIntent {
        val intent = Intent(context, ScheduleReceiver::class.java).putExtra("job", job.id)
        // Intent matching ignores extras, so the request code derived from the job id keeps jobs
        // apart. FLAG_UPDATE_CURRENT refreshes the job extra.
        return PendingIntent.getBroadcast(
            context, job.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun set(context: Context, job: Job) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        if (canExact(context)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, job.startMs, pi(context, job))
        } else {
            // Inexact fallback when exact alarms aren't permitted.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, job.startMs, pi(context, job))
        }
    }

    fun cancel(context: Context, job: Job) {
        context.getSystemService(AlarmManager::class.java)?.cancel(pi(context, job))
    }

    fun onWifi(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // Returns false when there is no active network or it has no capabilities.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
