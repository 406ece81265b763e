/*
 * Downloads a catalog model in a WorkManager job. `enqueue` bumps LocalLlm's `downloadGen`, seeds
 * its download state and replaces any queued job. `doWork` then reads the generation once and tags
 * every `DownloadState` it reports with it, while `ModelFetch` streams bytes and calls back with
 * progress. `cancel` bumps the generation again, so a worker still winding down keeps reporting
 * under its older number. Failures coded `network`, and plain IOExceptions, return retry; every
 * other failure returns failure.
 */
package com.weldera.chibiradio.llm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException

/**
 * Runs the model download in the background as a foreground worker, so it keeps going
 * when the app is closed and WorkManager can retry it on network errors.
 *
 * Resume is a free property of [ModelFetch]: a worker retry re-runs [ModelFetch.fetch],
 * which resumes from the `.part` file next to the destination.
 */
class ModelDownloadWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val llm = LocalLlm.get(applicationContext)
        val id = inputData.getString("id")
        val spec = ModelCatalog.byId(id ?: "") ?: return Result.failure()
        // Captured once per run. A later `enqueue` or `cancel` increments the counter, which
        // leaves this run's reports tagged with a stale generation.
        val gen = llm.downloadGen.get()
        val dest = llm.fileOf(spec)

        // If `setForeground` throws, the error is swallowed and the download still proceeds.
        runCatching { setForeground(info(spec, 0)) }
        // Starting from the existing `.part` length means a retried run shows resumed progress
        // rather than zero.
        llm.report(gen, DownloadState(file = spec.file,
            downloaded = File("${dest.path}.part").length(), total = spec.sizeBytes, active = true))

        var lastPct = -1
        return try {
            ModelFetch.fetch(spec, dest) { done, total ->
                llm.report(gen, DownloadState(spec.file, done, total, active = true))
                // For example, 52,428,800 done of 104,857,600 gives 50. `coerceAtLeast(1)`
                // prevents division by zero when the total is 0.
                val pct = (100 * done / total.coerceAtLeast(1)).toInt()
                // The notification is rebuilt only when the whole percentage changes, so at most
                // 101 times per run rather than on every callback.
                if (pct != lastPct) {
                    lastPct = pct
                    runCatching { setForegroundAsync(info(spec, pct)) }
                }
            }
            llm.report(gen, DownloadState(spec.file, spec.sizeBytes, spec.sizeBytes, active = false))
            Result.success()
        } catch (e: DownloadException) {
            // The reported byte count is whatever is left in `.part`. A checksum failure deletes
            // that file, so the count drops to 0.
            llm.report(gen, DownloadState(spec.file, File("${dest.path}.part").length(),
                spec.sizeBytes, active = false, code = e.code))
            // Only network trouble is worth retrying; space/host/checksum won't fix themselves.
            if (e.code == "network") Result.retry() else Result.failure()
        } catch (e: IOException) {
            // Raw I/O errors that `ModelFetch` did not wrap are treated as network trouble and
            // retried.
            llm.report(gen, DownloadState(spec.file, File("${dest.path}.part").length(),
                spec.sizeBytes, active = false, code = "network"))
            Result.retry()
        }
    }

    private fun info(m: ModelSpec, pct: Int): ForegroundInfo {
        channel(applicationContext)
        val n = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(applicationContext.getString(R.string.llm_dl_title))
            .setContentText("${m.title} · $pct %")
            .setProgress(100, pct, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
        // From Android Q onward, the foreground info carries the data-sync service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIF_ID, n)
        }
    }

    companion object {
        const val CHANNEL = "model_download"
        const val NOTIF_ID = 7201
        const val WORK = "chibiradio_model_download"

        fun channel(ctx: Context) {
            ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, ctx.getString(R.string.llm_dl_channel),
                    NotificationManager.IMPORTANCE_LOW))
        }

        /** [mobileData] allows the download on metered networks. */
        fun enqueue(ctx: Context, m: ModelSpec, mobileData: Boolean) {
            // Without `mobileData`, the job waits for an unmetered network. It also waits until
            // storage is not low.
            val req = OneTimeWorkRequestBuilder<ModelDownloadWorker>()
                .setInputData(Data.Builder().putString("id", m.id).build())
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (mobileData) NetworkType.CONNECTED else NetworkType.UNMETERED,
                        )
                        .setRequiresStorageNotLow(true)
                        .build(),
                )
                .build()
            // The counter is incremented before enqueueing, so the new worker reads the new
            // generation while the replaced one keeps the old one.
            LocalLlm.get(ctx).downloadGen.incrementAndGet()
            LocalLlm.get(ctx).download.value = DownloadState(m.file, 0, m.sizeBytes, true)
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, req)
        }

        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
            val llm = LocalLlm.get(ctx)
            llm.downloadGen.incrementAndGet()
            // The file name and byte counts are kept; only `active` and the error code are
            // cleared.
            llm.download.value = llm.download.value.copy(active = false, code = "")
        }
    }
}
