package com.weldera.chibiradio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Colour of the frame drawn around the focused element. */
val FocusColor = Color(0xFFFF8F00)

/**
 * Draws a [FocusColor] border while this element or one of its children has focus.
 */
internal fun Modifier.focusFrame(
        shape: Shape = RoundedCornerShape(12.dp),
): Modifier = composed {
    // Kept per element by composed, so each framed element tracks its own focus.
    var focused by remember { mutableStateOf(false) }
    // hasFocus keeps the frame while a child holds focus; unfocused draws a 0 dp transparent
    // border.
    onFocusChanged { focused = it.isFocused || it.hasFocus }
            .border(
                    width = if (focused) 3.dp else 0.dp,
                    color = if (focused) FocusColor else Color.Transparent,
                    shape = shape,
            )
}

/**
 * Records focus for [screen]; if [item] is the remembered key (or there is no memory yet and
 * [first]) requests focus on it once composed.
 */
internal fun Modifier.focusMemory(
        screen: String,
        item: String,
        first: Boolean = false,
): Modifier = composed {
    val fr = remember { FocusRequester() }
    // Re-runs when the screen or item changes. The node may not be placed yet, so requestFocus
    // is retried up to four times, 150 ms apart, until it succeeds.
    LaunchedEffect(screen, item) {
        val remembered = FocusMemory.get(screen)
        // A remembered key always wins: first only applies when this screen has no memory yet.
        if (remembered != item && !(remembered == null && first)) return@LaunchedEffect
        repeat(4) {
            delay(150)
            // A throw from requestFocus counts as a failed try; after four, about 600 ms in all,
            // it gives up silently.
            if (runCatching { fr.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    // Only direct focus is recorded, so a parent whose child has focus never overwrites the
    // child's key.
    focusRequester(fr).onFocusChanged { if (it.isFocused) FocusMemory.put(screen, item) }
}

/** Soft-key labels: left, centre and right. */
@Composable
internal fun SoftKeyBar(left: String, center: String, right: String) {
    // Each label takes weight 1f, an equal third, and is held to one line.
    Row(
            Modifier.fillMaxWidth().background(C.navy).padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
    ) {
        Text(
                left,
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
        )
        Text(
                center,
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
        )
        Text(
                right,
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                maxLines = 1,
        )
    }
}
