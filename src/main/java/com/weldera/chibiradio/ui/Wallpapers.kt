package com.weldera.chibiradio.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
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
import com.weldera.chibiradio.data.FestiveTheme
import com.weldera.chibiradio.data.FestiveThemes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Seasonal and thematic wallpapers, drawn with Compose and rendered into bitmaps no larger than [MAX_SIDE].
 */
object Wallpapers {

    class Pal(
        val sky1: Color,
        val sky2: Color,
        val far: Color,
        val near: Color,
        val main: Color,
        val a: Color,
        val b: Color,
        val glow: Color,
    ) {
        /**
         * Keeps the constructor's order.
         */
        val all: List<Color> get() = listOf(sky1, sky2, far, near, main, a, b, glow)
    }

    const val MAX_SIDE = 1440

    const val LIST_VEIL = 0.42f

    const val FORM_VEIL = 0.62f

    const val PLATE = 0.38f

    /** Alpha of the veil laid over the wallpaper; stronger when a picture sits behind it. */
    fun veil(dark: Boolean, picture: Boolean = false): Float =
        if (picture) 0.70f else 0.30f

    /** Opaque base color the veil is made from. */
    fun bg(dark: Boolean): Color = Color(if (dark) 0xFF0F131B else 0xFFF7F8FC)

    /**
     * Opaque card color; plated lays it at PLATE alpha.
     */
    fun card(dark: Boolean): Color = Color(if (dark) 0xFF1A202C else 0xFFFFFFFF)

    /** The color [c] with the theme's veil composited over it. */
    fun veiled(c: Color, dark: Boolean, picture: Boolean = false): Color =
        bg(dark).copy(alpha = veil(dark, picture)).compositeOver(c)

    /** A translucent card plate composited over the veiled color. */
    fun plated(c: Color, dark: Boolean, picture: Boolean = false): Color =
        card(dark).copy(alpha = PLATE).compositeOver(veiled(c, dark, picture))

    /** WCAG contrast ratio: (lighter luminance + 0.05) / (darker luminance + 0.05). */
    fun contrast(x: Color, y: Color): Float {
        // Converts an sRGB channel in 0..1 to linear light; values at or below 0.04045 use the
        // linear segment.
        fun ch(v: Float): Float = if (v <= 0.04045f) v / 12.92f else Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()
        fun lum(c: Color): Float = 0.2126f * ch(c.red) + 0.7152f * ch(c.green) + 0.0722f * ch(c.blue)
        val lx = lum(x)
        val ly = lum(y)
        val hi = maxOf(lx, ly)
        val lo = minOf(lx, ly)
        // The result runs from 1 for equal colors to 21 for black against white: (1 + 0.05) / (0 +
        // 0.05).
        return (hi + 0.05f) / (lo + 0.05f)
    }

    /** One palette per theme: light first, dark second. */
    val PALETTES: Map<String, Pair<Pal, Pal>> = mapOf(
        "new_year" to (
            pal(0xB4CFFA, 0xF2F6FF, 0xD3E2FA, 0xFDFEFF, 0x7DBB9B, 0xE88C92, 0xEBC35F, 0xFFFFFF) to
            pal(0x080F28, 0x24408A, 0x2C4277, 0x43588F, 0x1D6450, 0xB23C48, 0xAB8935, 0x7D8DB6)
        ),
        "christmas" to (
            pal(0xC7DCD3, 0xFFF3E6, 0xD6E8DE, 0xFFFFFF, 0x84B592, 0xDF8A85, 0xF0C869, 0xFFF6D8) to
            pal(0x071A22, 0x1C4448, 0x27505A, 0x41646E, 0x205B3D, 0x963439, 0xAD8834, 0x978D64)
        ),
        "halloween" to (
            pal(0xCDBFEA, 0xFFE3C2, 0xBDA9D6, 0xA894C4, 0x8D7AAE, 0xF2A055, 0xFFCB7D, 0xFFF0C4) to
            pal(0x0D0A22, 0x4A2A66, 0x2C1C4A, 0x1B1233, 0x110B22, 0xB05A18, 0xA87C2C, 0x9C8B56)
        ),
        "ua_independence" to (
            pal(0x86B9F5, 0xE3F1FF, 0xFFE27A, 0xF8CF4A, 0xD9A834, 0x8FBF7C, 0x9C7A4A, 0xFFF3B8) to
            pal(0x061A44, 0x1F58AC, 0x8C7018, 0x765C10, 0xA88820, 0x2E6034, 0x4A3416, 0xA48E3C)
        ),
        "canada_day" to (
            pal(0xBFDCF8, 0xFDF3F0, 0xAFC3D8, 0x9CCBE0, 0x83B094, 0xE27B82, 0xF3A9A9, 0xFFFFFF) to
            pal(0x0A1730, 0x24466E, 0x33476A, 0x1C4562, 0x1A4A38, 0xA62432, 0x7E3440, 0x808FAC)
        ),
        "women_day" to (
            pal(0xF6CFE6, 0xFFF8EC, 0xCFE8C4, 0xB0D9A8, 0x82B77F, 0xE98DB6, 0xB99BE2, 0xFFDB73) to
            pal(0x160F2E, 0x4A2E68, 0x214A3C, 0x1A3C30, 0x2C6644, 0xA83E74, 0x6E4CAC, 0xAC8A30)
        ),
        "valentine" to (
            pal(0xFBC3D2, 0xFFF3F1, 0xF7CBD6, 0xFBDDE4, 0xE9829F, 0xEFA3B8, 0xC79BDC, 0xFFFFFF) to
            pal(0x180C2A, 0x5A2350, 0x4C2048, 0x3A183C, 0xA8305A, 0x7E2C5E, 0x5E3C8C, 0x9787A5)
        ),
        "autumn" to (
            pal(0xC5DBEF, 0xFFEFD2, 0xE9C893, 0xD9B277, 0xE0954E, 0xD87F63, 0xE8BC4B, 0xFFF1C2) to
            pal(0x0B1530, 0x4A3A56, 0x5A3C28, 0x3E2A20, 0x96501C, 0x8A3426, 0x9C7A22, 0xA48C50)
        ),
        "birthday" to (
            pal(0xC3D4FB, 0xFFF1F7, 0xDCD3F7, 0xF3E4F8, 0x8FB3F2, 0xEE92B4, 0xF2C967, 0xFFFFFF) to
            pal(0x0A1230, 0x34347A, 0x2E2C64, 0x24234E, 0x2C5CB4, 0xA43A6C, 0xA88830, 0x818BB5)
        ),
    )

    /** Builds a palette from eight 0xRRGGBB values, made fully opaque. */
    private fun pal(vararg v: Long): Pal {
        // ORing in 0xFF000000 sets the alpha byte, so each 0xRRGGBB value becomes opaque.
        val c = v.map { Color(0xFF000000L or it) }
        // Needs at least eight values, or indexing throws; any values past the eighth are ignored.
        return Pal(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7])
    }

    fun pal(key: String, dark: Boolean): Pal {
        // An unknown key falls back to the new_year palette, just as paint draws the newYear scene
        // for it.
        val v = PALETTES[key] ?: PALETTES.getValue("new_year")
        return if (dark) v.second else v.first
    }

    fun bitmapSize(w: Float, h: Float): IntSize {
        // Never upscales: the longer side is capped at MAX_SIDE, and the floor of 1 avoids
        // dividing by zero. For example, 2880×1620 gives a scale of 0.5, so 1440×810; a zero size
        // becomes 1×1.
        val source = maxOf(1f, maxOf(w, h))
        val scale = minOf(1f, MAX_SIDE / source)
        return IntSize(
            width = (w * scale).toInt().coerceAtLeast(1),
            height = (h * scale).toInt().coerceAtLeast(1),
        )
    }

    /**
     * The drawing order is the sky, then the scene, then the veil on top. The veil here uses the
     * non-picture alpha of 0.30.
     */
    fun DrawScope.paint(key: String, dark: Boolean, simple: Boolean) {
        val p = pal(key, dark)
        // Sky gradient behind the scene.
        drawRect(
            Brush.verticalGradient(
                0f to p.sky1,
                0.66f to p.sky2,
                1f to p.sky2,
            ),
        )
        val s = Scene(this, p, dark, simple)
        when (key) {
            "christmas" -> s.christmas()
            "halloween" -> s.halloween()
            "canada_day" -> s.canada()
            "women_day" -> s.spring()
            "valentine" -> s.valentine()
            "autumn" -> s.autumn()
            "birthday" -> s.birthday()
            "ua_independence" -> s.ukraine()
            else -> s.newYear()
        }
        // Veil over the finished scene.
        drawRect(color = bg(dark).copy(alpha = veil(dark)))
    }
}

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
                    with(Wallpapers) { paint(key, dark, solid) }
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
