package com.weldera.chibiradio.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.weldera.chibiradio.data.FestiveTheme
import com.weldera.chibiradio.data.FestiveThemes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

internal val gull: Path by lazy { PathParser().parsePathString("M-1,-.5 Q-.5,-.6 0,.1 Q.5,-.6 1,-.5 Q.5,-.35 0,.5 Q-.5,-.35 -1,-.5 Z").toPath() }

/**
 * Decodes an image from disk for use as a festive wallpaper. The bitmap is down-sampled on a
 * power-of-two basis until its longest edge is at most 2400 px, which keeps memory use and decode
 * time bounded. Returns null if the file can't be read or decoded.
 */
internal fun decodeWallpaper(path: String): ImageBitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This bounds-only pass returns no bitmap; it only fills outWidth and outHeight.
    BitmapFactory.decodeFile(path, bounds)
    val longest = max(bounds.outWidth, bounds.outHeight)
    var sample = 1
    // Doubles the sample size until the longest edge fits, so a 5000 px edge gets sample 4 and
    // decodes at 1250 px. If the bounds pass failed, the width and height are negative and sample
    // stays 1.
    while (longest / sample > 2400) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
}.getOrNull()

/**
 * Fullscreen per-festival backdrop. When a wallpaper image is given ([path]) it is center-cropped and
 * lightly veiled so the UI stays legible; otherwise the procedural wallpaper is painted. Renders
 * nothing when [theme] is null.
 *
 * The drawing is done once into a bitmap and cached; every frame just draws that bitmap.
 */
@Composable
fun FestiveWallpaper(theme: FestiveTheme?, path: String? = null, solid: Boolean = false) {
    if (theme == null) return
    val pic = produceState<ImageBitmap?>(null, path) {
        // The value stays null until decoding finishes, so the procedural wallpaper shows in the
        // meantime.
        value = path?.let { withContext(Dispatchers.IO) { decodeWallpaper(it) } }
    }
    val key = FestiveThemes.wallKey(theme)
    Spacer(
        Modifier.fillMaxSize().drawWithCache {
            val dark = C.dark
            val w = size.width
            val h = size.height
            val bmpSize = Wallpapers.bitmapSize(w, h)
            val bmp = ImageBitmap(bmpSize.width, bmpSize.height)
            val cache = CanvasDrawScope()
            val canvas = Canvas(bmp)
            cache.draw(this, layoutDirection, canvas, Size(bmpSize.width.toFloat(), bmpSize.height.toFloat())) {
                val custom = pic.value
                if (custom == null) {
                    Wallpapers.paint(this, key, dark, solid)
                } else {
                    // The custom photo: stretch to fill (center-crop), then lightly veil for legibility.
                    val scale = max(size.width / custom.width, size.height / custom.height)
                    // The +1 covers the truncation by toInt, so the scaled photo never falls short
                    // of an edge.
                    val dw = (custom.width * scale).toInt() + 1
                    val dh = (custom.height * scale).toInt() + 1
                    // A negative offset crops the overflow equally from both sides.
                    val dst = IntOffset(((size.width - dw) / 2f).toInt(), ((size.height - dh) / 2f).toInt())
                    drawImage(custom, dstOffset = dst, dstSize = IntSize(dw, dh))
                    drawRect(Wallpapers.bg(dark).copy(alpha = Wallpapers.veil(dark, true)))
                }
            }
            // Rounds the size up so a fractional width or height leaves no unpainted strip.
            val dst = IntSize(w.toInt() + 1, h.toInt() + 1)
            onDrawBehind {
                drawImage(bmp, dstSize = dst)
            }
        },
    )
}
