/*
 * Chooses a dark or light Material 3 color scheme and hands it, with the caller's content, to
 * MaterialTheme, so composables inside read these colors through MaterialTheme.colorScheme.
 */
package com.weldera.chibiradio.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * App theme: a dark or light Material 3 color scheme built from the palette in [C],
 * picked by [C.dark].
 */
@Composable
fun ChibiTheme(content: @Composable () -> Unit) {
    // Both branches give the same roles the same values for the container pairs, background,
    // surface and text colors, so only a few roles differ between modes.
    val scheme = if (C.dark) {
        // Dark mode fixes onPrimary and outline to literal colors and sets surfaceContainerHighest
        // and outlineVariant to C.line.
        darkColorScheme(
            primary = C.blue,
            onPrimary = Color(0xFF0B1530),
            primaryContainer = C.sel,
            onPrimaryContainer = C.text,
            secondaryContainer = C.sel,
            onSecondaryContainer = C.text,
            background = C.bg,
            onBackground = C.text,
            surface = C.card,
            onSurface = C.text,
            surfaceVariant = C.line,
            onSurfaceVariant = C.muted,
            outline = Color(0xFF6B7690),
            outlineVariant = C.line,
            surfaceContainer = C.card,
            surfaceContainerHigh = C.card,
            surfaceContainerHighest = C.line,
            surfaceContainerLow = C.card,
        )
    } else {
        // Light mode leaves outlineVariant and surfaceContainerHighest at lightColorScheme
        // defaults, and surfaceVariant follows C.bg.
        lightColorScheme(
            primary = C.blue,
            onPrimary = Color.White,
            primaryContainer = C.sel,
            onPrimaryContainer = C.text,
            secondaryContainer = C.sel,
            onSecondaryContainer = C.text,
            background = C.bg,
            onBackground = C.text,
            surface = C.card,
            onSurface = C.text,
            surfaceVariant = C.bg,
            onSurfaceVariant = C.muted,
            outline = C.line,
            surfaceContainer = C.card,
            surfaceContainerHigh = C.card,
            surfaceContainerLow = C.card,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
