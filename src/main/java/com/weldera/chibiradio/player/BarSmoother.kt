package com.weldera.chibiradio.player

import kotlin.math.max

/**
 * Turns jumpy bar targets into bars that swing like a VU meter: a rise closes
 * most of the gap in one step, then a steady additive fall.
 */
class BarSmoother(
    size: Int = 28,
    /** Additive per-step fall, 0..1 scale. */
    private val fall: Float = 0.06f,
    /** Fraction of the gap closed per step toward a rise (1.0 = instant). */
    private val attack: Float = 0.7f,
) {
    val value: FloatArray = FloatArray(size)

    fun step(target: FloatArray?) {
        for (i in value.indices) {
            // A null target makes every bar fall toward zero.
            val v = target?.get(i) ?: 0f
            // Example: value 0.2, target 1.0, attack 0.7 -> 0.76. A fall never drops below the
            // target: 0.5 toward 0.48 gives 0.48.
            value[i] = if (v > value[i]) value[i] + (v - value[i]) * attack
            else max(v, value[i] - fall)
        }
    }

    /** Everything settled at zero. */
    fun idle(): Boolean = value.all { it <= 0.001f }
}
