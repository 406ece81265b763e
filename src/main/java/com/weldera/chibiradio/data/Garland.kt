/*
 * Garland styles a festive theme can draw, including none at all.
 */
package com.weldera.chibiradio.data

enum class Garland { NONE, LIGHTS, FLAGS }
