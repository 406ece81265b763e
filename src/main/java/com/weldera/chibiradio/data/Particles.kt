/*
 * Lists the particle effect choices, with NONE meaning no effect.
 */
package com.weldera.chibiradio.data

enum class Particles { NONE, SNOW, BATS, MAPLE, FLOWERS, HEARTS, STARS, CONFETTI }
