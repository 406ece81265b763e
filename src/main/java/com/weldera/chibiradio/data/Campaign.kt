package com.weldera.chibiradio.data

/** A campaign parsed from the feed: candidate image URLs and a rotation interval. */
data class Campaign(val id: String, val url: String, val images: List<String>, val rotateMs: Long)
