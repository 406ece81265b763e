/*
 * Draws illustrated holiday and seasonal scenes into a Compose DrawScope. Each scene method mostly
 * paints back to front: sky objects, far hill, mid-ground objects, near hill, then foreground
 * figures, all built from the shared primitives above them. Positions are either canvas fractions
 * through at or offsets from an anchor through up, and sizes are multiplied by u so shapes keep
 * their proportions on any aspect ratio. The simple flag cuts the number of repeated items, dark
 * swaps hard-coded colors, and rnd gives deterministic scatter so a scene looks the same on every
 * redraw.
 */
package com.weldera.chibiradio.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/** Drawing primitives and festive scenes used by the wallpapers. */
internal class Scene(
  val d: DrawScope,
  val p: Wallpapers.Pal,
  val dark: Boolean,
  val simple: Boolean,
) {
  val w = d.size.width
  val h = d.size.height
  /**
   * Size unit for every primitive: the smaller of width and 0.62 × height. A 1080×2400 canvas
   * gives min(1080, 1488) = 1080, and a 2400×1080 canvas gives 669.6.
   */
  val u = min(w, 0.62f * h)
  /**
   * A 1080×2400 canvas has a ratio of 2.22, so it is not wide, and g becomes 0.655.
   */
  val wide = h / w < 1.6f
  /**
   * Ground line as a fraction of height, which every scene uses as the base for hills and figures;
   * on wide canvases it sits lower.
   */
  val g = if (wide) 0.76f else 0.655f
  val ink = Color(if (dark) 0xFF0B1020 else 0xFF4A5570)

  /**
   * x and y scale independently with the canvas, unlike sizes, which scale only by u.
   */
  fun at(x: Float, y: Float) = Offset(x * w, y * h)

  fun dot(x: Float, y: Float, r: Float, c: Color) {
    d.drawCircle(c, r * u, at(x, y))
  }

  /**
   * Stateless hash in [0, 1) built from item index i and channel k; different k values give each
   * item independent values for x, y, size and so on. Taking v minus floor(v) keeps only the
   * fraction, so v = 2.3 gives 0.3. For i = 0 and k = 1, v is 0.7548776662 and that is the result.
   */
  fun rnd(i: Int, k: Int): Float {
    val v = i * 0.6180339887 * k + k * 0.7548776662 + i * i * 0.137
    return (v - floor(v)).toFloat()
  }

  fun put(path: Path, o: Offset, r: Float, c: Color, angle: Float = 0f) {
    d.shape(path, o, r * u, angle, c)
  }

  fun line(a: Offset, b: Offset, width: Float, c: Color) {
    d.drawLine(c, a, b, width * u, StrokeCap.Round)
  }

  // Offset is a value class and can't be a vararg type, so the points come boxed.
  fun poly(c: Color, vararg pts: Any?) {
    val path = Path()
    pts.forEachIndexed { index, pt ->
      val point = pt as Offset
      // The first point starts the outline and each later one extends it; close() then joins the
      // last point back to the first.
      if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
    }
    path.close()
    d.drawPath(path, c)
  }

  fun oval(o: Offset, rx: Float, ry: Float, c: Color) {
    // rx and ry are radii in u units around center o, so the top-left corner is o minus the radii.
    d.drawOval(c, Offset(o.x - u * rx, o.y - u * ry), Size(2 * rx * u, 2 * ry * u))
  }

  fun box(o: Offset, bw: Float, bh: Float, c: Color, r: Float = 0f) {
    // o is the bottom-center of the box, which grows upward. With o = (500, 1000), u = 1000, bw =
    // 0.1 and bh = 0.2, the rectangle spans x 450–550 and y 800–1000.
    d.drawRoundRect(
      c,
      Offset(o.x - u * bw / 2, o.y - u * bh),
      Size(bw * u, u * bh),
      CornerRadius(u * r),
    )
  }

  /**
   * dy is subtracted because screen y grows downward, so positive dy moves up and negative dy
   * moves below the anchor.
   */
  fun up(o: Offset, dx: Float, dy: Float) = Offset(o.x + dx * u, o.y - dy * u)

  /**
   * Scales the RGB channels by k to darken for k below 1; the float constructor's default alpha
   * makes the result opaque, so any alpha on c is dropped.
   */
  private fun shade(c: Color, k: Float) = Color(c.red * k, c.green * k, c.blue * k)

  // ---- Landscape primitives ----

  fun hill(y: Float, amp: Float, waves: Float, phase: Float, c: Color) {
    // Fills from the bottom edge up to a sine curve sampled at 49 points. y and amp are fractions
    // of height, waves is the number of cycles across the width, and phase is in cycles. A
    // positive sine pushes the edge down: with waves = 1 and phase = 0, the point at t = 0.25 lies
    // at (y + amp) × h.
    val path = Path()
    path.moveTo(0f, h)
    for (i in 0..48) {
      val t = i / 48f
      path.lineTo(w * t, (sin((t * waves + phase) * (2 * PI)).toFloat() * amp + y) * h)
    }
    path.lineTo(w, h)
    path.close()
    d.drawPath(path, c)
  }

  fun halo(o: Offset, r: Float, c: Color, alpha: Float = 0.55f) {
    // The gradient radius equals the circle radius, so the glow fades to fully transparent exactly
    // at the circle's edge.
    d.drawCircle(
      Brush.radialGradient(
        listOf(c.copy(alpha = alpha), c.copy(alpha = 0f)),
        center = o,
        radius = r * u,
      ),
      radius = u * r,
      center = o,
    )
  }

  fun stars(n: Int, c: Color) {
    // simple halves the star count. Stars are placed in the top 0.85 × g of the height so none
    // fall on the ground, with radius 0.002–0.006 u and alpha 0.5–1.
    val count = if (simple) n / 2 else n
    for (i in 0 until count) {
      dot(rnd(i, 1), 0.85f * (rnd(i, 2) * g), 0.002f + rnd(i, 3) * 0.004f, c.copy(alpha = rnd(i, 4) * 0.5f + 0.5f))
    }
  }

  fun cloud(x: Float, y: Float, s: Float, c: Color) {
    val o = at(x, y)
    // cx and cy are the blob center relative to o, and w and h are half-extents, all scaled by s
    // and u; positive cy goes up.
    fun blob(cx: Float, cy: Float, w: Float, h: Float): Rect =
      Rect(
        o.x + (cx - w) * s * u,
        o.y - (cy + h) * s * u,
        o.x + (cx + w) * s * u,
        o.y - (cy - h) * s * u,
      )
    // All three ovals go into one path with nonzero fill and are drawn once, so a translucent
    // cloud color does not get denser where the blobs overlap.
    val path = Path().apply {
      addOval(blob(0f, 0f, 0.16f, 0.045f))
      addOval(blob(-.05f, .03f, .065f, .065f))
      addOval(blob(.04f, .045f, .085f, .085f))
    }
    d.drawPath(path, c)
  }

  fun firework(x: Float, y: Float, r: Float, c: Color, rays: Int = 16) {
    val o = at(x, y)
    // The faint halo reaches 1.25 r, past the ray tips.
    halo(o, r * 1.25f, c, 0.35f)
    for (i in 0 until rays) {
      // Rays are evenly spaced, so the default 16 rays step by 22.5 degrees.
      val a = 2 * PI * i / rays
      // Odd rays are shortened to 72 percent, giving alternating long and short rays.
      val k = if (i % 2 == 0) 1f else 0.72f
      // Each ray is drawn as two dashes, from 0.22 to 0.55 and from 0.66 to 0.9 of its length,
      // with a dot just past the tip.
      for ((inner, outer) in listOf(0.22f to 0.55f, 0.66f to 0.9f)) {
        line(
          polar(o, u * r * inner * k, a),
          polar(o, u * r * outer * k, a),
          0.007f,
          c,
        )
      }
      d.drawCircle(c, u * 0.009f, polar(o, u * r * k * 1.02f, a))
    }
  }

  // ---- Seasonal motifs ----

  fun fir(o: Offset, s: Float, c: Color, snow: Color? = null) {
    val trunk = Color(if (dark) 0xFF3A2A20 else 0xFFC3A183)
    // The trunk starts 0.01 s below o and rises 0.16 s, so the lowest tier covers its top.
    box(up(o, 0f, -0.01f * s), s * 0.1f, s * 0.16f, trunk)
    // The tiers go bottom to top and get narrower, with half-widths 0.46, 0.36 and 0.25. Each apex
    // is 0.42 s above its tier base, and the shade factor goes 0.88, 0.94, 1.0, so higher tiers
    // are lighter.
    listOf(0.46f to 0.1f, 0.36f to 0.36f, 0.25f to 0.6f).forEachIndexed { i, (w, y) ->
      val apex = up(o, 0f, (y + 0.42f) * s)
      poly(
        shade(c, i * 0.06f + 0.88f),
        apex,
        up(o, w * s, y * s),
        up(o, -w * s, y * s),
      )
      if (snow != null) {
        // The snow cap is a five-point shape hanging from the apex, with a notch that gives it a
        // drippy lower edge.
        poly(
          snow,
          apex,
          up(o, w * 0.42f * s, (0.245f + y) * s),
          up(o, w * 0.14f * s, (0.28f + y) * s),
          up(o, 0.12f * -w * s, (y + 0.22f) * s),
          up(o, -w * 0.42f * s, (0.245f + y) * s),
        )
      }
    }
  }

  fun gift(o: Offset, s: Float, c: Color, ribbon: Color) {
    box(o, s, s * 0.8f, c, s * 0.08f)
    box(o, s * 0.2f, s * 0.8f, ribbon)
    // The lid sits 0.62 s up and is 1.12 s wide, so it overhangs the 0.8 s tall body on both
    // sides.
    box(up(o, 0f, s * 0.62f), s * 1.12f, s * 0.24f, c, s * 0.05f)
    box(up(o, 0f, s * 0.62f), s * 0.2f, s * 0.24f, ribbon)
    for (side in listOf(-1f, 1f)) {
      // For side −1 the bow loop spans x from −0.4 s to 0, and for side +1 from 0 to 0.4 s, so the
      // two loops meet over the ribbon, with their tops 1.1 s above o.
      d.drawOval(
        ribbon,
        Offset(o.x + (side * .2f - .2f) * s * u, o.y - 1.1f * s * u),
        Size(.4f * s * u, .26f * s * u),
        style = Stroke(width = u * (.07f * s)),
      )
    }
  }

  fun bird(
    o: Offset,
    s: Float,
    hat: Int = 0,
    hatColor: Color = p.a,
    flip: Boolean = false,
    body: Color = Color(if (dark) 0xFF3560B4 else 0xFF7BA6F0),
  ) {
    // m mirrors the x offsets, so flip turns the bird to face left.
    val m = if (flip) -1f else 1f
    val cream = Color(if (dark) 0xFF8093B8 else 0xFFF2F6FF)
    val beak = Color(if (dark) 0xFFB0782C else 0xFFF3B35A)
    // The legs are drawn first so the body circle covers their upper ends; draw order decides what
    // overlaps in this method.
    for (leg in listOf(-0.12f, 0.12f)) {
      line(
        up(o, leg * s, s * 0.1f),
        up(o, (leg + 0.05f * m) * s, 0f),
        s * 0.04f,
        beak,
      )
    }
    // tail
    poly(
      body,
      up(o, -0.3f * m * s, 0.4f * s),
      up(o, -0.72f * m * s, s * 0.62f),
      up(o, -0.62f * m * s, s * 0.36f),
      up(o, -0.28f * m * s, s * 0.2f),
    )
    d.drawCircle(body, s * 0.42f * u, up(o, 0f, 0.48f * s))
    oval(
      up(o, m * 0.1f * s, s * 0.36f),
      s * 0.27f,
      s * 0.25f,
      cream,
    )
    oval(
      up(o, -0.22f * m * s, s * 0.42f),
      s * 0.16f,
      s * 0.22f,
      shade(body, 0.82f),
    )
    // eye
    d.drawCircle(if (dark) Color(0xFFA8B6D4) else Color.White, 0.115f * s * u, up(o, 0.17f * m * s, s * 0.62f))
    d.drawCircle(ink, 0.07f * s * u, up(o, 0.2f * m * s, s * 0.62f))
    d.drawCircle(if (dark) Color(0xFFB8C4DC) else Color.White, 0.025f * s * u, up(o, 0.22f * m * s, 0.65f * s))
    // beak
    poly(
      beak,
      up(o, 0.36f * m * s, s * 0.6f),
      up(o, 0.6f * m * s, 0.5f * s),
      up(o, 0.36f * m * s, 0.43f * s),
    )
    // hat 1 draws a cone with a cream brim and pom, and hat 2 draws a small cone topped by a
    // circle. Any other value draws no hat.
    when (hat) {
      1 -> {
        poly(
          hatColor,
          up(o, -0.36f * s, s * 0.8f),
          up(o, s * 0.36f, s * 0.8f),
          up(o, -0.1f * m * s, 1.3f * s),
          up(o, -0.42f * m * s, 1.08f * s),
        )
        box(up(o, 0f, .74f * s), s * 0.8f, .15f * s, cream, s * .08f)
        d.drawCircle(cream, s * .1f * u, up(o, m * -.44f * s, 1.08f * s))
      }
      2 -> {
        poly(
          hatColor,
          up(o, -0.24f * s, 0.84f * s),
          up(o, s * 0.2f, 0.86f * s),
          up(o, -.02f * s, 1.34f * s),
        )
        d.drawCircle(p.b, .08f * s * u, up(o, -.02f * s, 1.36f * s))
      }
      else -> Unit
    }
  }

  fun flower(o: Offset, r: Float, c: Color, middle: Color, petals: Int = 6, turn: Double = 0.0) {
    // Petal circles of radius 0.46 r sit 0.62 r from the center, and turn rotates the whole set in
    // radians.
    repeat(petals) { index ->
      val a = turn + 2 * PI * index / petals
      d.drawCircle(
        c,
        0.46f * r * u,
        polar(o, 0.62f * r * u, a),
      )
    }
    // The center disk is drawn last, so it covers the inner ends of the petals.
    d.drawCircle(middle, 0.42f * r * u, o)
  }

  fun leaf(o: Offset, len: Float, rad: Double, c: Color) {
    // The leaf is drawn along +x from o and then rotated about o, so rad in radians sets its
    // direction. Because y grows downward, rad = −π/2 points the leaf straight up.
    d.withTransform({
      translate(o.x, o.y)
      // rotate takes degrees, hence the conversion.
      rotate(Math.toDegrees(rad).toFloat(), Offset.Zero)
    }) {
      drawOval(
        c,
        Offset(0f, -len * 0.22f * u),
        Size(len * u, len * 0.44f * u),
      )
    }
  }

  fun balloon(o: Offset, s: Float, c: Color, heartShape: Boolean = false) {
    val cord = Path()
    cord.moveTo(o.x, o.y)
    // The cord hangs 1.9 s below the balloon center in a gentle curve, and its width is a fixed
    // 0.006 u regardless of s.
    cord.quadraticTo(o.x + 0.25f * s * u, o.y + 0.9f * s * u, o.x - u * (s * 0.1f), o.y + 1.9f * s * u)
    d.drawPath(cord, c, style = Stroke(width = u * .006f))
    if (heartShape) {
      put(heart, o, s * .95f, c)
    } else {
      oval(o, .62f * s, .78f * s, c)
      // A small knot triangle below the oval, from 0.72 s to 0.9 s down.
      poly(c, up(o, 0f, -.72f * s), up(o, s * 0.1f, -.9f * s), up(o, -0.1f * s, -.9f * s))
    }
    // The highlight goes at the upper left, over either shape.
    oval(up(o, -0.24f * s, 0.3f * s), s * 0.12f, s * 0.2f, p.glow.copy(alpha = 0.45f))
  }

  fun pumpkin(o: Offset, s: Float, face: Boolean) {
    // The carved pumpkin is filled with p.a and the plain one with p.main.
    val fill = if (face) p.a else p.main
    box(up(o, 0f, 1.25f * s), s * 0.18f, s * 0.3f, Color(if (dark) 0xFF3A5A2C else 0xFF9DBB82), s * .05f)
    // The four side domes are drawn darker at 0.9, and the center dome comes last at full
    // brightness so it sits in front.
    listOf(-0.5f, 0.5f, -0.26f, 0.26f, 0f).forEach { dome ->
      oval(up(o, dome * s, 0.66f * s), s * 0.46f, 0.66f * s, shade(fill, if (dome != 0f) .9f else 1f))
    }
    // A plain pumpkin ends here, with no eyes or mouth.
    if (!face) return
    val cut = Color(if (dark) 0xFFAE8A38 else 0xFFFFE9A8)
    listOf(-0.3f, 0.3f).forEach { eye ->
      poly(cut, up(o, (eye - .15f) * s, .74f * s), up(o, (.15f + eye) * s, .74f * s), up(o, eye * s, s * 1f))
    }
    // An eight-point jagged mouth: five points along the top and two at the bottom corners.
    poly(
      cut,
      up(o, s * -0.5f, 0.52f * s),
      up(o, -0.2f * s, 0.46f * s),
      up(o, -0.1f * s, 0.54f * s),
      up(o, 0.1f * s, 0.54f * s),
      up(o, 0.2f * s, 0.46f * s),
      up(o, s * 0.5f, 0.52f * s),
      up(o, 0.2f * s, 0.24f * s),
      up(o, -0.2f * s, 0.24f * s),
    )
  }

  // ---- Finished compositions ----

  fun newYear() {
    stars(70, p.glow)
    firework(.76f, .16f, .22f, p.b)
    firework(.22f, .27f, .17f, p.a)
    if (!simple) {
      firework(.55f, .36f, .11f, p.main)
      firework(.93f, .36f, .1f, p.a)
    }
    // The small firs are drawn between the far and the near hill, so the near hill hides their
    // bases.
    hill(g - .05f, .022f, 1.1f, .15f, p.far)
    if (!simple) {
      repeat(7) { i ->
        fir(at(i * .085f + .04f, g - .035f + rnd(i, 1) * .02f), rnd(i, 2) * .07f + .13f, p.main.copy(alpha = .8f))
      }
    }
    hill(g, .012f, .8f, .6f, p.near)
    val tree = at(.76f, g + .015f)
    halo(up(tree, 0f, .3f), .45f, p.b, .4f)
    fir(tree, .6f, p.main, p.glow.copy(alpha = .85f))
    val confetti = listOf(p.a, p.b, Color(if (dark) 0xFF3A68BC else 0xFF7BA6F0))
    repeat(if (simple) 8 else 18) { i ->
      val rise = rnd(i, 1) * .74f + .14f
      val dx = (rnd(i, 2) * 2 - 1) * ((1f - rise) * .34f + .03f)
      d.drawCircle(confetti[i % 3], u * .016f, up(tree, dx * .6f, rise * .6f))
    }
    // The top tier apex of a tree with s = 0.6 is (0.6 + 0.42) × 0.6 = 0.612 u up, so the star at
    // 0.636 sits just above it.
    put(star, up(tree, 0f, .636f), .06f, p.b)
    gift(up(tree, -.26f, -.03f), .12f, p.a, p.b)
    gift(up(tree, -.12f, -.05f), .09f, Color(if (dark) 0xFF2E5CB0 else 0xFF8FB4F2), p.glow)
    bird(at(.2f, g + .02f), .24f, hat = 1)
  }

  fun christmas() {
    stars(50, p.glow)
    val shine = at(.84f, .30f)
    halo(shine, .36f, p.b, .6f)
    repeat(8) {
      // Eight rays step 45 degrees from π/2, and even rays are twice as long as odd ones.
      val a = it * PI / 4 + PI / 2
      val r = if (it % 2 == 0) .24f else .12f
      line(shine, polar(shine, r * u, a), .006f, p.b)
    }
    line(shine, at(.84f, .5f), .004f, p.b.copy(alpha = .7f))
    put(star, shine, .075f, p.glow)
    hill(g - .07f, .03f, .9f, .45f, p.far)
    repeat(if (simple) 3 else 6) { i ->
      fir(at(i * .1f + .02f, g - .045f + rnd(i, 2) * .02f), rnd(i, 1) * .12f + .2f, p.main, p.near)
    }
    hill(g, .014f, .7f, .1f, p.near)
    val village = at(.66f, g + .02f)
    // The chimney is drawn before the roof, so the roof covers its lower part.
    box(up(village, .12f, .3f), .06f, .16f, p.a)
    box(village, .36f, .24f, Color(if (dark) 0xFF5A3A30 else 0xFFDDB594))
    poly(p.a, up(village, -.23f, .23f), up(village, .23f, .23f), up(village, 0f, .45f))
    // A snow cap that follows the roof outline, slightly larger than the roof.
    poly(
      p.near,
      up(village, -.23f, .25f),
      up(village, -.2f, .235f),
      up(village, 0f, .415f),
      up(village, .2f, .235f),
      up(village, .23f, .25f),
      up(village, 0f, .47f),
    )
    box(up(village, .12f, .46f), .08f, .025f, p.near, .01f)
    if (!simple) {
      repeat(4) {
        val f = it.toFloat()
        // Four smoke puffs rise and grow as alpha fades from 0.35 to 0.14.
        d.drawCircle(p.glow.copy(alpha = .35f - f * .07f), (.012f * f + .025f) * u, up(village, .03f * f + .13f, f * .06f + .53f))
      }
    }
    listOf(-0.1f, 0.1f).forEach { x ->
      halo(up(village, x, 0.14f), 0.1f, p.b, 0.7f)
      box(up(village, x, 0.09f), 0.09f, 0.1f, p.b, 0.01f)
      line(up(village, x, .09f), up(village, x, .19f), .008f, p.a)
      line(up(village, x - .045f, .14f), up(village, x + .045f, .14f), .008f, p.a)
    }
    box(village, .08f, .15f, p.main, .02f)
    repeat(9) { i ->
      d.drawCircle(
        listOf(p.b, p.glow, p.main)[i % 3],
        u * .011f,
        up(village, i * .05f + -.2f, .215f - sin(i * PI / 2.0).toFloat() * .02f),
      )
    }
    // The bird perches at 0.45 u, the height of the roof apex.
    bird(up(village, -.02f, .45f), .15f, hat = 1, hatColor = p.main, flip = true)
    fir(at(.95f, g + .03f), .4f, p.main, p.near)
    fir(at(.14f, g + .04f), .34f, p.main, p.near)
    val wreath = at(.09f, .225f)
    listOf(.5, 1.5, 2.6, -.6).forEach { leaf(wreath, .12f, it, p.main) }
    // Three berries 120 degrees apart near the wreath center.
    repeat(3) { d.drawCircle(p.a, u * .02f, polar(wreath, u * .022f, it * 2 * PI / 3)) }
  }

  fun halloween() {
    if (dark) stars(40, p.glow)
    val moon = at(.7f, .24f)
    halo(moon, .5f, p.glow, .5f)
    d.drawCircle(p.glow, u * .23f, moon)
    listOf(
      Triple(-.08f, .06f, .04f),
      Triple(.07f, -.03f, .055f),
      Triple(-.03f, -.11f, .03f),
      Triple(.1f, .11f, .025f),
    ).forEach { (x, y, r) ->
      d.drawCircle(p.b.copy(alpha = .4f), r * u, up(moon, x, y))
    }
    listOf(
      Triple(.6f, .2f, .075f),
      Triple(.86f, .27f, .055f),
      Triple(.3f, .2f, .06f),
      Triple(.14f, .32f, .045f),
      Triple(.45f, .33f, .04f),
    ).forEach { (x, y, r) ->
      put(bat, at(x, y), r, p.main, (x - .5f) * 40)
    }
    hill(g - .06f, .025f, 1f, .2f, p.far)
    val house = at(.74f, g + .01f)
    // The house is four polygons: walls, main roof, tower and tower roof, all in one color so they
    // read as one silhouette.
    poly(p.main, up(house, -.17f, -.02f), up(house, -.19f, .28f), up(house, .19f, .28f), up(house, .17f, -.02f))
    poly(p.main, up(house, -.25f, .27f), up(house, .24f, .27f), up(house, -.04f, .46f))
    poly(p.main, up(house, .05f, .2f), up(house, .06f, .5f), up(house, .17f, .5f), up(house, .17f, .2f))
    poly(p.main, up(house, .02f, .49f), up(house, .21f, .49f), up(house, .13f, .66f))
    listOf(-0.1f to 0.15f, 0.1f to 0.15f, -0.04f to 0.31f, 0.115f to 0.4f).forEach { window ->
      halo(up(house, window.first, window.second + 0.03f), 0.07f, p.b, 0.6f)
      box(up(house, window.first, window.second), 0.055f, 0.07f, p.b, 0.02f)
    }
    box(up(house, 0f, -.01f), .07f, .12f, p.a, .03f)
    // Each call draws one segment and, above depth 0, branches into two children at 0.7 and 0.62
    // of its length, turned −0.5 and +0.55 radians. Depth d draws 2^(d+1) − 1 segments, so 31 for
    // depth 4 and 7 for depth 2.
    fun branch(o: Offset, length: Float, angle: Double, width: Float, depth: Int) {
      val end = polar(o, u * length, angle)
      line(o, end, width, p.main)
      if (depth > 0) {
        branch(end, length * .7f, angle - .5, width * .65f, depth - 1)
        branch(end, .62f * length, .55 + angle, .6f * width, depth - 1)
      }
    }
    // trunk leans slightly right of straight up
    branch(at(.13f, g + .01f), .2f, -1.4907963267948965, .04f, if (simple) 2 else 4)
    hill(g, .014f, .8f, .4f, p.near)
    // Every pumpkin here has a carved face.
    listOf(.3f to .15f, .47f to .105f, .93f to .12f).forEach { (x, s) -> pumpkin(at(x, g + .03f), s, true) }
    // A pumpkin with s = 0.15 has its domes reaching (0.66 + 0.66) × 0.15 = 0.198 u up, so the
    // bird at 0.2 sits on top of the one at x 0.3.
    bird(
      up(at(.3f, g + .03f), 0f, .2f),
      .13f,
      body = Color(if (dark) 0xFF34407C else 0xFF8FA0DC),
    )
  }

  fun ukraine() {
    if (dark) stars(40, p.glow)
    val sun = at(.72f, .42f)
    halo(sun, .55f, p.glow, .75f)
    d.drawCircle(p.glow, u * .15f, sun)
    val cloudColor = Color(if (dark) 0xFF33609E else 0xFFFFFFFF)
    cloud(.25f, .17f, 1.1f, cloudColor.copy(alpha = .8f))
    cloud(.85f, .24f, .8f, cloudColor.copy(alpha = .7f))
    if (!simple) cloud(.5f, .33f, .6f, cloudColor.copy(alpha = .6f))
    // These hills use fixed heights rather than g, so the horizon stays high on every aspect
    // ratio.
    hill(.47f, .008f, .8f, .3f, p.far)
    hill(.56f, .008f, .7f, .8f, p.near)
    for (i in -6..6) {
      val f = i.toFloat()
      // Thirteen furrows run from x 0.14–0.86 at the horizon to x −1.18–2.18 at the bottom edge,
      // so the outer ones leave the canvas and the field converges in perspective.
      line(at(.06f * f + .5f, .485f), at(f * .28f + .5f, 1f), .006f, p.main.copy(alpha = .45f))
    }
    repeat(if (simple) 9 else 26) { i ->
      wheat(at(rnd(i, 1) * 1.04f - 0.02f, g - .08f + rnd(i, 2) * .16f), rnd(i, 3) * .08f + .2f, (rnd(i, 4) - .5f) * .4f)
    }
    sunflower(at(.83f, g + .05f), .4f, .115f)
    sunflower(at(.6f, g + .05f), .25f, .085f)
    sunflower(at(.14f, g + .05f), .3f, .095f)
    bird(at(.36f, g + .03f), .2f)
  }

  private fun wheat(o: Offset, len: Float, tilt: Float) {
    // −π/2 points straight up, and tilt adds a lean in radians.
    val angle = tilt + -PI / 2
    val tip = polar(o, u * len, angle)
    line(o, tip, .006f, p.main)
    repeat(5) { i ->
      val node = polar(o, u * len * (i * .1f + .6f), angle)
      leaf(node, .045f, angle - 0.6, p.main)
      leaf(node, .045f, angle + 0.6, p.main)
    }
    leaf(tip, .05f, angle, p.main)
  }

  private fun sunflower(o: Offset, stem: Float, r: Float) {
    val head = up(o, 0f, stem)
    line(o, head, .016f, p.a)
    leaf(up(o, 0f, .4f * stem), .13f, -0.5, p.a)
    leaf(up(o, 0f, .5f * stem), .13f, PI + 0.5, p.a)
    // The outer ring of 16 petals is drawn first, then an inner ring shifted by half a step, so
    // the inner petals fill the gaps.
    repeat(16) { i -> leaf(head, r * 1.25f, 2 * PI * i / 16, Color(if (dark) 0xFFA6861E else 0xFFFFD84D)) }
    repeat(16) { i -> leaf(head, r * .95f, 2 * PI * (i + .5) / 16, p.main) }
    d.drawCircle(p.b, .55f * r * u, head)
  }

  fun canada() {
    if (dark) stars(50, p.glow)
    val sun = at(.7f, .345f)
    halo(sun, .42f, p.b, .55f)
    put(maple, sun, .2f, p.a)
    firework(.2f, .22f, .15f, p.b)
    if (!simple) {
      firework(.36f, .36f, .09f, p.a)
      firework(.88f, .16f, .16f, p.b)
    }
    // All mountains share this horizon pixel row so their bases line up with the ground rectangle.
    val horizon = at(0f, g - .03f).y
    fun mountain(centerX: Float, peakY: Float, halfW: Float, c: Color) {
      val peak = at(centerX, peakY)
      poly(c, peak, Offset((centerX + halfW) * w, horizon), Offset((centerX - halfW) * w, horizon))
      // snow cap over the top of the slope
      val spread = halfW * w * .28f
      val snowY = peak.y + (horizon - peak.y) * .28f
      poly(
        p.glow,
        peak,
        Offset(peak.x + spread, snowY),
        Offset(peak.x + .4f * spread, snowY - u * .02f),
        Offset(peak.x + .1f * spread, u * .03f + snowY),
        Offset(peak.x - .35f * spread, snowY - u * .02f),
        Offset(peak.x - spread, snowY),
      )
    }
    mountain(.22f, g - .2f, .42f, p.far)
    mountain(.78f, g - .24f, .48f, p.far)
    // The middle mountain is drawn last, in front of the two side peaks.
    mountain(.5f, g - .15f, .34f, Color(if (dark) 0xFF2A3C5C else 0xFF9DB3CB))
    d.drawRect(p.near, Offset(0f, horizon), Size(w, h - horizon))
    repeat(if (simple) 5 else 14) { i ->
      val base = at(rnd(i, 1) * .8f + .05f, g - .015f + rnd(i, 2) * .14f)
      line(base, Offset(base.x + u * .1f, base.y), .005f, p.glow.copy(alpha = .4f))
    }
    repeat(if (!simple) 10 else 5) { i ->
      val x = if (i % 2 == 0) i * .028f + .02f else 1f - i * .028f
      fir(at(x, g + i * .004f), rnd(i, 1) * .16f + .2f, p.main)
    }
    val water = at(.5f, g + .02f)
    bird(up(water, 0f, .01f), .15f)
    // The raft is drawn after the bird so it covers the bird's legs, making it sit inside the
    // raft.
    val raft = Path().apply {
      moveTo(water.x - u * .2f, water.y - u * .06f)
      quadraticTo(water.x, water.y - u * .02f, water.x + u * .2f, water.y - u * .06f)
      quadraticTo(water.x + u * .16f, water.y + u * .05f, water.x, water.y + u * .05f)
      quadraticTo(water.x - u * .16f, water.y + u * .05f, water.x - u * .2f, water.y - u * .06f)
      close()
    }
    d.drawPath(raft, p.a)
  }

  fun spring() {
    val sun = at(0.2f, 0.2f)
    halo(sun, 0.4f, p.glow, 0.6f)
    d.drawCircle(p.glow.copy(alpha = 0.8f), u * 0.09f, sun)
    val branch = Color(if (dark) 0xFF4A3444 else 0xFFC4A090)
    // The bough enters from the right edge at 10 percent height and ends near mid-width.
    val bough = Path().apply {
      moveTo(w, h * .1f)
      cubicTo(w * .86f, h * .13f, w * .8f, h * .15f, w * .52f, h * .155f)
    }
    d.drawPath(bough, branch, style = Stroke(width = u * .018f, cap = StrokeCap.Round))
    val twig = Path().apply {
      moveTo(w * .83f, h * .137f)
      quadraticTo(.76f * w, .2f * h, w * .66f, h * .235f)
    }
    d.drawPath(twig, branch, style = Stroke(width = u * .012f, cap = StrokeCap.Round))
    // The blossoms sit at points along the bough and twig; every third one uses p.b, and each is
    // turned 0.7 radians more than the last.
    listOf(.94f to .12f, .84f to .13f, .74f to .15f, .63f to .152f, .53f to .155f, .77f to .195f, .67f to .235f, .9f to .16f).forEachIndexed { i, (x, y) ->
      flower(at(x, y), rnd(i, 1) * 0.02f + 0.045f, if (i % 3 == 2) p.b else p.a, p.glow, 5, 0.7 * i)
    }
    hill(g - .07f, .025f, .9f, .3f, p.far)
    // The upper ring center sits higher on wide canvases.
    val bonnet = at(.74f, g - (if (wide) .3f else .205f))
    val lower = Offset(bonnet.x, bonnet.y + .245f * u)
    // Two rings of flowers: 14 flowers at radius 0.14 u around a point 0.245 u below, then 11 at
    // 0.105 u around the upper center.
    listOf(Triple(lower, .14f, 14), Triple(bonnet, .105f, 11)).forEach { (center, radius, count) ->
      repeat(count) { i ->
        flower(
          polar(center, u * radius, 2 * PI * i / count),
          0.042f,
          listOf(p.a, p.b, Color(if (dark) 0xFF9C6E8C else 0xFFFFF4FA))[i % 3],
          p.glow,
          5,
          1.0 * i,
        )
      }
    }
    hill(g, .012f, .8f, .7f, p.near)
    val tulips = if (!simple) 15 else 7
    repeat(tulips) { i ->
      tulip(
        at(i * .94f / (tulips - 1) + .03f, g + .05f + rnd(i, 2) * .02f),
        rnd(i, 1) * .1f + .13f,
        listOf(p.a, p.b, p.glow)[i % 3],
      )
    }
    bird(at(.33f, g + .005f), .2f)
    listOf(.14f to .36f, .4f to .43f, .3f to .27f).forEach { (x, y) ->
      val butterfly = at(x, y)
      // Each side gets a larger upper wing and a smaller lower wing, with the body line drawn over
      // them.
      listOf(-1f, 1f).forEach { side ->
        oval(up(butterfly, side * .03f, .018f), .03f, .024f, p.b)
        oval(up(butterfly, side * .024f, -.018f), .022f, .02f, p.a)
      }
      line(up(butterfly, 0f, .03f), up(butterfly, 0f, -.03f), .007f, ink)
    }
  }

  private fun tulip(o: Offset, stem: Float, c: Color) {
    val bloom = up(o, 0f, stem)
    line(o, bloom, .011f, p.main)
    leaf(o, stem * .8f, -1.1, p.main)
    // mirror of the first leaf about the stem
    leaf(o, stem * .75f, -2.041592653589793, p.main)
    // f is the size unit of the blossom. Its outline starts 0.5 f below the bloom point, curves
    // out to outer tips 1.2 f up, and zigzags through notches at 0.7 f to a center point at 1.35
    // f.
    val f = u * .05f
    val blossom = Path()
    blossom.moveTo(bloom.x, bloom.y + .5f * f)
    blossom.cubicTo(bloom.x - 1.3f * f, bloom.y + .3f * f, bloom.x - f, bloom.y - .8f * f, bloom.x - .8f * f, bloom.y - 1.2f * f)
    blossom.lineTo(bloom.x - .35f * f, bloom.y - .7f * f)
    blossom.lineTo(bloom.x, bloom.y - 1.35f * f)
    blossom.lineTo(bloom.x + .35f * f, bloom.y - .7f * f)
    blossom.lineTo(bloom.x + .8f * f, bloom.y - 1.2f * f)
    blossom.cubicTo(bloom.x + f, bloom.y - .8f * f, bloom.x + 1.3f * f, bloom.y + .3f * f, bloom.x, bloom.y + .5f * f)
    blossom.close()
    d.drawPath(blossom, c)
  }

  fun valentine() {
    val center = at(.6f, .4f)
    halo(center, .75f, p.main, .35f)
    // Two concentric translucent hearts, the inner one smaller and more opaque.
    put(heart, center, .4f, p.a.copy(alpha = .55f))
    put(heart, center, .29f, p.main.copy(alpha = .7f))
    // Stars come after the hearts here, so they show over them.
    if (dark) stars(40, p.glow)
    val cloudColor = Color(if (dark) 0xFF5C3466 else 0xFFFFFFFF)
    cloud(.16f, .3f, .9f, cloudColor.copy(alpha = .8f))
    cloud(.9f, .52f, .9f, cloudColor.copy(alpha = .8f))
    if (!simple) cloud(.1f, .53f, .7f, cloudColor.copy(alpha = .7f))
    balloon(at(.82f, .17f), .115f, p.main, heartShape = true)
    balloon(at(.64f, .23f), .08f, p.b, heartShape = true)
    balloon(at(.94f, .28f), .07f, p.a, heartShape = true)
    balloon(at(.2f, .2f), .085f, p.a, heartShape = true)
    hill(g - .03f, .018f, .9f, .55f, p.far)
    hill(.005f + g, .012f, .8f, .2f, p.near)
    bird(at(.38f, g + .015f), .25f)
    // The second bird is flipped and faces the first, and the heart between them floats above.
    bird(at(.66f, g + .015f), .23f, flip = true, body = Color(if (dark) 0xFF8E4A84 else 0xFFF2A9C6))
    put(heart, at(.52f, g - .135f), .05f, p.main)
    repeat(if (simple) 5 else 12) {
      // Small hearts are scattered on the ground just below g, each tilted between −20 and 20.
      put(heart, at(rnd(it, 1), g + .02f + rnd(it, 2) * .07f), .012f + rnd(it, 3) * .014f, p.main, 40 * (rnd(it, 4) - .5f))
    }
  }

  fun autumn() {
    val sun = at(.76f, .22f)
    halo(sun, .5f, p.glow, .6f)
    d.drawCircle(p.glow, u * .13f, sun)
    cloud(.28f, .2f, 1f, (if (dark) Color(0xFF3C4468) else Color.White).copy(alpha = .7f))
    // abs(it − 2) gives 2, 1, 0, 1, 2, so the middle gull is highest at y 0.3 and the outer ones
    // sit at 0.336, forming a V.
    repeat(5) { put(gull, at(it * .06f + .4f, abs(it - 2) * .018f + .3f), .02f, ink.copy(alpha = .6f)) }
    hill(g - .08f, .03f, .9f, .2f, p.far)
    val trunk = Color(if (dark) 0xFF3A2820 else 0xFFB08D70)
    // A tapered trunk and one side branch, then three canopy circles with three accent circles
    // drawn over them.
    fun tree(root: Offset, s: Float, top: Color, accent: Color) {
      poly(
        trunk,
        up(root, -.06f * s, 0f),
        up(root, .06f * s, 0f),
        up(root, .025f * s, .6f * s),
        up(root, -.025f * s, .6f * s),
      )
      line(up(root, 0f, .35f * s), up(root, .18f * s, .6f * s), s * .03f, trunk)
      listOf(Triple(-.24f, .62f, .22f), Triple(.24f, .64f, .23f), Triple(0f, .85f, .28f)).forEach { (px, py, r) ->
        d.drawCircle(top, r * s * u, up(root, px * s, py * s))
      }
      listOf(Triple(-.12f, .6f, .17f), Triple(.14f, .82f, .14f), Triple(.3f, .6f, .1f)).forEach { (px, py, r) ->
        d.drawCircle(accent, r * s * u, up(root, px * s, py * s))
      }
    }
    tree(at(.14f, g - .03f), .36f, p.b, p.main)
    if (!simple) {
      tree(at(.4f, g - .05f), .24f, p.a, p.main)
      tree(at(.56f, g - .04f), .28f, p.main, p.b)
    }
    tree(at(.82f, g + .01f), .58f, p.main, p.a)
    hill(g, .013f, .8f, .75f, p.near)
    repeat(if (simple) 8 else 22) { i ->
      val motif = i % 3
      val spot = at(
        rnd(i, 1),
        if (motif == 0) rnd(i, 2) * .32f + .3f else g + .005f + rnd(i, 2) * .09f,
      )
      put(maple, spot, rnd(i, 3) * .018f + .02f, listOf(p.a, p.main, p.b)[motif], 360 * rnd(i, 4))
    }
    bird(at(.36f, g + .02f), .22f)
    pumpkin(at(.58f, g + .035f), .1f, false)
  }

  fun birthday() {
    if (dark) stars(40, p.glow)
    listOf(
      Triple(.8f, .17f, .15f),
      Triple(.62f, .23f, .12f),
      Triple(.93f, .28f, .11f),
      Triple(.17f, .22f, .12f),
      Triple(.32f, .3f, .09f),
    ).forEachIndexed { i, (x, y, s) ->
      balloon(at(x, y), s, listOf(p.a, p.b, p.main)[i % 3])
    }
    repeat(if (simple) 16 else 46) { i ->
      val a = at(rnd(i, 1), rnd(i, 2) * g)
      // Each confetti piece is rotated about its own center, because translate moves the origin to
      // the piece before rotate.
      d.withTransform({
        translate(a.x, a.y)
        rotate(360 * rnd(i, 3), Offset.Zero)
      }) {
        drawRect(listOf(p.a, p.b, p.main)[i % 3], Offset(-.012f * u, u * -.006f), Size(u * .024f, u * .012f))
      }
    }
    hill(g - .02f, .012f, .8f, .3f, p.far)
    hill(g + .015f, .008f, .7f, .8f, p.near)
    val cake = at(.7f, g + .02f)
    // A flat oval under the cake acts as its plate or shadow.
    oval(cake, .28f, .03f, p.glow.copy(alpha = .6f))
    val frost = Color(if (dark) 0xFF8E7C92 else 0xFFFFF8F2)
    box(cake, .44f, .16f, p.a, .03f)
    box(up(cake, 0f, .13f), .44f, .05f, frost, .025f)
    box(up(cake, 0f, .17f), .31f, .13f, p.main, .03f)
    box(up(cake, 0f, .27f), .31f, .045f, frost, .022f)
    // Seven beads spaced 0.062 u cover x ±0.186 on the 0.44 wide lower tier, and five beads spaced
    // 0.058 u cover ±0.116 on the 0.31 wide top tier.
    repeat(7) { d.drawCircle(frost, u * .024f, up(cake, it * .062f + -.186f, .13f)) }
    repeat(5) { d.drawCircle(frost, u * .022f, up(cake, it * .058f + -.116f, .27f)) }
    repeat(5) { i ->
      val candle = up(cake, i * .05f + -.1f, .31f)
      box(candle, 0.016f, 0.08f, if (i % 2 == 0) p.b else p.a)
      halo(up(candle, 0f, 0.1f), 0.05f, p.b, 0.7f)
      oval(up(candle, 0f, 0.1f), 0.009f, 0.016f, p.b)
    }
    gift(at(.42f, g + .03f), .11f, p.b, p.a)
    bird(at(.2f, g + .025f), .25f, hat = 2)
  }

}
