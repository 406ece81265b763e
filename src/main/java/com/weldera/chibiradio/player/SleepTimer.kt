package com.weldera.chibiradio.player

import android.os.SystemClock
import java.util.Locale

/**
 * Sleep timer: counts down from [start]; the volume fades out over the last [FADE_MS] and the
 * caller stops playback once [expired].
 */
class SleepTimer(private val clock: () -> Long = SystemClock::elapsedRealtime) {
    private var endAt = 0L

    val active get() = endAt != 0L

    fun start(minutes: Int) {
        endAt = clock() + minutes * 60_000L
    }

    fun cancel() {
        endAt = 0L
    }

    /** 0 when not running. */
    fun remainingMs(): Long = if (active) maxOf(0L, endAt - clock()) else 0L

    fun expired(): Boolean = active && clock() >= endAt

    /** 1 until the fade starts, then linearly down to 0 at the end. */
    fun volumeFactor(): Float {
        if (!active) return 1f
        return (remainingMs().toFloat() / FADE_MS).coerceIn(0f, 1f)
    }

    companion object {
        /** Minutes offered, ascending. */
        val PRESETS = listOf(15, 30, 45, 60, 90)

        const val FADE_MS = 30_000L

        /** "m:ss", or "h:mm:ss" from an hour on. */
        fun format(ms: Long): String {
            val s = maxOf(0L, ms) / 1000
            return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
            else String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
        }
    }
}
