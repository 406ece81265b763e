package com.weldera.chibiradio.data

/**
 * Outcome of probing a station link.
 */
data class Probe(
    val ok: Boolean,
    val streamUrl: String = "",
    val name: String = "",
    val genre: String = "",
    /** 0 when unknown. */
    val bitrate: Int = 0,
    val contentType: String = "",
    val hls: Boolean = false,
    val reason: String = "",
)
