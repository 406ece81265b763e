package com.weldera.chibiradio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compact outlined button used across the catalog screens.
@Composable
fun SmallButton(text: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.focusFrame(),
        color = C.sel,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, C.blue)
    ) {
        // Padding is applied inside the Surface, so it enlarges the clickable area instead of
        // adding an outer margin.
        Text(
            text,
            color = C.text,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
        )
    }
}

/**
 * Shared 4dp spacing. spacedBy puts space only between children, never before the first or after
 * the last.
 */
val Gap4 = Arrangement.spacedBy(4.dp)
