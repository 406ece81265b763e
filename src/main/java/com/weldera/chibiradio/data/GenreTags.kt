/*
 * Maps app genre keys to station tags and back, in insertion order. An unknown genre gives an
 * empty tag and an unknown tag gives null, and the reverse lookup returns the first genre that
 * uses a tag.
 */
package com.weldera.chibiradio.data

object GenreTags {
    // жанр → тег станций
    val TAG = linkedMapOf(
        "pop" to "pop", "rock" to "rock", "dance" to "dance", "hiphop" to "hip",
        "jazz" to "jazz", "classical" to "classical", "chanson" to "chanson",
        "retro" to "retro", "news" to "news", "kids" to "children",
        "christian" to "christian", "folk" to "folk", "metal" to "metal",
        "lounge" to "chill",
    )

    fun tagFor(genre: String): String = TAG[genre] ?: ""
    fun genreOf(tag: String): String? = TAG.entries.firstOrNull { it.value == tag }?.key
}
