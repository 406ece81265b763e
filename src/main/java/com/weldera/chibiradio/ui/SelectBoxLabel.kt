package com.weldera.chibiradio.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Reads C.text, so the label recomposes when dark mode flips.
 */
@Composable
private fun SelectBoxLabel(text: String, sel: Boolean) {
    // Same text color whether selected or not; the selected one is semibold.
    Text(text, color = C.text,
        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal)
}
