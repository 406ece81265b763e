package com.weldera.chibiradio.data

/**
 * A loaded theme. The date range is kept as strings; resolution is in [FestiveThemes].
 */
data class FestiveTheme(
    val id: String,
    val start: String,
    val end: String,
    val priority: Int,
    val particles: Particles,
    val garland: Garland,
    val colors: List<Int>,
    val image: String? = null,
    val background: String? = null,
) {
    /** The background image URL, or null when unset / one of the built-in wall variants. */
    val backgroundUrl: String?
        get() = background?.takeIf { it !in FestiveThemes.WALLS }
}
