package com.weldera.chibiradio.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Bar levels of a sample block: a Hann-windowed FFT whose bins are grouped into
 * log-spaced bands from [LOW_HZ] up to [HIGH_HZ] (or Nyquist). Each bar is its band's
 * peak in dB, mapped from -[RANGE_DB]..0 dBFS onto 0..1. The block size must be a power
 * of two; buffers are kept between calls.
 */
class Spectrum {
    private var re = FloatArray(0)
    private var im = FloatArray(0)
    private var window = FloatArray(0)

    fun compute(samples: FloatArray, sampleRate: Int, out: FloatArray) {
        val n = samples.size
        if (window.size != n) {
            re = FloatArray(n); im = FloatArray(n)
            window = FloatArray(n) { (0.5 - 0.5 * cos(2 * PI * it / (n - 1))).toFloat() }
        }
        for (i in 0 until n) { re[i] = samples[i] * window[i]; im[i] = 0f }
        fft(re, im)
        // A full-scale sine peaks at n/4 after the Hann window, which maps to 0 dB.
        val scale = 4f / n
        val high = minOf(HIGH_HZ, sampleRate / 2.0)
        val hzPerBin = sampleRate.toDouble() / n
        for (b in out.indices) {
            val lo = LOW_HZ * (high / LOW_HZ).pow(b.toDouble() / out.size)
            val hi = LOW_HZ * (high / LOW_HZ).pow((b + 1).toDouble() / out.size)
            val from = (lo / hzPerBin).toInt().coerceIn(1, n / 2 - 1)
            val to = maxOf(from, (hi / hzPerBin).toInt().coerceAtMost(n / 2 - 1))
            var peak = 0f
            for (k in from..to) peak = maxOf(peak, sqrt(re[k] * re[k] + im[k] * im[k]) * scale)
            val db = 20 * log10(peak.toDouble() + 1e-9)
            out[b] = ((db + RANGE_DB) / RANGE_DB).toFloat().coerceIn(0f, 1f)
        }
    }

    /** In-place iterative radix-2 FFT. */
    private fun fft(re: FloatArray, im: FloatArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2 * PI / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(ang * k).toFloat(); val wi = sin(ang * k).toFloat()
                    val a = start + k; val c = a + len / 2
                    val xr = re[c] * wr - im[c] * wi
                    val xi = re[c] * wi + im[c] * wr
                    re[c] = re[a] - xr; im[c] = im[a] - xi
                    re[a] += xr; im[a] += xi
                }
            }
            len = len shl 1
        }
    }

    companion object {
        const val LOW_HZ = 50.0
        const val HIGH_HZ = 16_000.0
        const val RANGE_DB = 60.0
    }
}
