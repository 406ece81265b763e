package com.weldera.chibiradio.ui

import kotlin.math.floor
import kotlin.math.sin

/** Pure, dependency-free motion math for the festive particle animation. */
object FestiveMath {
    const val FRAME_MS = 80L     // ~12.5 fps simulation step
    const val BLINK_MS = 700L    // blink period

    /**
     * Floors toward negative infinity, so the result is always in 0 until 1; frac(-0.25) = 0.75.
     */
    private fun frac(v: Double): Double = v - floor(v)

    data class P(val x: Float, val y: Float, val size: Float, val angle: Float)

    /** Particle count for a canvas size (dp): ~1 per 8500 dp², clamped 8..48. */
    fun count(widthDp: Float, heightDp: Float): Int =
        ((widthDp * heightDp) / 8500f).toInt().coerceIn(8, 48)

    /** Deterministic particle [i] at time [t]. x: a sine sway around a
     *  golden-ratio base; y: falls and wraps, spread slightly past both edges;
     *  size: a 0.45..1.0 depth; [angle]: the slow tumble in degrees.
     *  Coordinates are FRACTIONS of the canvas; the caller scales them. */
    fun particle(i: Int, t: Float): P {
        val baseX = frac(i * 0.6180339887 + 0.11)
        val baseY = frac(i * 0.7548776662 + 0.37)
        val depth = frac(i * 0.569840291 + 0.71)
        // Fall speed runs from 0.03 to 0.065 canvas heights per unit of t, and deeper particles
        // fall faster.
        val y = frac(t * (0.035 * depth + 0.03) + baseY)
        // The sway amplitude of 0.025 can push x slightly outside 0..1.
        val x = baseX + sin((t * (baseY * 0.05 + 0.05) + baseX) * 6.283185307179586) * 0.025
        val angle = 360 * frac(baseX + t * 0.03 * (baseY + 0.3))
        // y*1.1-0.05 maps 0..1 onto -0.05..1.05.
        return P(x.toFloat(), (y * 1.1 - 0.05).toFloat(), (depth * 0.55 + 0.45).toFloat(), angle.toFloat())
    }
}
