package com.weldera.chibiradio.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One displayable now-playing slot: the bitmap plus its click-through URL and
 * rotation time.
 */
internal data class UiSlot(val pic: ImageBitmap, val url: String, val rotateMs: Long)
