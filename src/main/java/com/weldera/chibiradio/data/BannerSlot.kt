package com.weldera.chibiradio.data

/** A banner ready to render: its id, target URL, image source and rotation interval. */
data class BannerSlot(val id: String, val url: String, val image: Any, val rotateMs: Long)
