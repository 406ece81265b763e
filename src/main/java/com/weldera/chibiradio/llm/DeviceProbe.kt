package com.weldera.chibiradio.llm

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.File

/**
 * Reads the device's RAM, CPU and storage figures. Everything is
 * best-effort: a denied `/sys` read leaves that core's frequency at 0
 * (ignored when counting big cores; if none is known, half the cores are
 * assumed big) and a missing feature flag just reports less capability.
 */
object DeviceProbe {

    fun read(ctx: Context, modelsDir: File): DeviceProfile {
        val am = ctx.getSystemService(ActivityManager::class.java)
        // Without the service, MemoryInfo keeps its zero defaults, so both RAM figures report 0.
        val mi = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }

        val cores = Runtime.getRuntime().availableProcessors()
        // A failed read leaves the frequency at 0.
        val freqs = (0 until cores).map { i ->
            runCatching {
                File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                    .readText().trim().toLong()
            }.getOrDefault(0L)
        }
        // An unreadable /proc/cpuinfo yields no features, so dotprod reports false.
        val features = runCatching { CpuInfo.features(File("/proc/cpuinfo").readText()) }
            .getOrDefault(emptySet())

        // StatFs needs an existing path, so creating the directory first avoids reporting 0 MB
        // free.
        modelsDir.mkdirs()
        val free = runCatching { StatFs(modelsDir.path).availableBytes / 1048576 }
            .getOrDefault(0L)

        return DeviceProfile(
            totalRamMb = (mi.totalMem / 1048576L).toInt(),
            availRamMb = (mi.availMem / 1048576L).toInt(),
            cores = cores,
            bigCores = CpuInfo.bigCores(freqs),
            arm64 = Build.SUPPORTED_64_BIT_ABIS.contains("arm64-v8a"),
            dotprod = "asimddp" in features,
            freeStorageMb = free
        )
    }
}
