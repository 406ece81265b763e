package com.weldera.chibiradio.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// live palette: roles keyed on dark / wall, read via C.x below.
// State-backed so a flip recomposes the UI.
object C {
    /**
     * Both flags are Compose state, so a composable that reads a colour recomposes when either
     * flips.
     */
    var dark by mutableStateOf(false)
    /** Wallpaper mode: plates become card fills at .38 alpha (transparent
     *  otherwise), and `muted` / `starOff` switch to their wallpaper values. */
    var wall by mutableStateOf(false)
    /**
     * Reads dark on each access, so every getter returns the current mode's colour.
     */
    private fun c(light: Long, night: Long) = Color(if (dark) night else light)

    val navy get() = c(0xFF141B2E, 0xFF1B2542);      val navy2 get() = c(0xFF242A3E, 0xFF2E3A5C)
    /**
     * navyTop, and blueL below, ignore dark and stay fixed in both modes.
     */
    val navyTop get() = Color(0xFF24345E);           val blue get() = c(0xFF2F6FED, 0xFF7AA5FF)
    val blueL get() = Color(0xFF457CFF)
    val sel get() = c(0xFFDDEBFF, 0xFF243B66);       val selH get() = c(0xFFC8DDFC, 0xFF2D4A80)
    val text get() = c(0xFF1C1F26, 0xFFE7EBF3);      val muted get() = if (wall) c(0xFF3F4656, 0xFFC6CEDD) else c(0xFF5B6170, 0xFFA3ADBF)
    val line get() = c(0xFFE3E6EE, 0xFF2E3545);      val bg get() = c(0xFFF7F8FC, 0xFF0F131B)
    /**
     * Built from card, so the plate also follows dark mode and not only wall.
     */
    val plate get() = if (wall) card.copy(alpha = Wallpapers.PLATE) else Color.Transparent
    val card get() = c(0xFFFFFFFF, 0xFF1A202C)
    val logoBg get() = c(0xFFFFFFFF, 0xFFE9ECF3)
    // ratings: the enabled star is the same gold in both modes
    val star get() = Color(0xFFF2B300)
    /**
     * Outside wallpaper mode starOff is one grey for both light and dark.
     */
    val starOff get() = if (wall) c(0xFF596275, 0xFFA9B3C4) else Color(0xFF9AA4B2)
    val red get() = c(0xFFD1242F, 0xFFFF6B6B);       val redBg get() = c(0xFFFFEBE9, 0xFF3B1A1C)
    val redLine get() = c(0xFFF5B5AE, 0xFF7C3A3A);   val redText get() = c(0xFFA40E26, 0xFFFFB4AE)
    val green get() = c(0xFF2EA043, 0xFF4CC563)
    val warnBg get() = c(0xFFFFF4CE, 0xFF3A300F);    val warnLine get() = c(0xFFE8C860, 0xFF7A6526)
    val warn get() = c(0xFF4D3800, 0xFFFFDF91)
    val orangeBg get() = c(0xFFFFF1E5, 0xFF3A2716);  val orangeLine get() = c(0xFFF0B37E, 0xFF855628)
    val violet get() = c(0xFF8250DF, 0xFFB48CFF)
    val amber get() = c(0xFFFFD27A, 0xFF5E4510);     val amberLine get() = Color(0xFFE09B00)
    // fixed in both modes, for content on dark surfaces
    val onDark get() = Color(0xFFDCE4F7);            val onDarkMuted get() = Color(0xFF9DAACC)
    // roles named by other screens: links/actions, plain and secondary text, lines, headers
    val accent get() = blue;                         val fg get() = text
    val sub get() = muted;                           val stroke get() = line
    val textTer get() = c(0xFF8B92A1, 0xFF6F7A8E); val amberText get() = c(0xFF7A5200, 0xFFFFD27A)
    val hdr get() = sel
}
