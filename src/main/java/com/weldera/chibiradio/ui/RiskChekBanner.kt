/*
 * Two composables show rotating banner slots, and each draws nothing unless vm.riskChekShown is
 * true. The strip decodes each local slot's image on the IO dispatcher and falls back to the
 * bundled RiskChek.ASSETS images. The line shows the host of the current slot's link. Each keeps
 * an index that a coroutine loop, restarted whenever the slot list changes, advances after the
 * current slot's rotateMs. Taps pass the current link to vm.openRiskChek.
 */
package com.weldera.chibiradio.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibiradio.data.NetPolicy
import com.weldera.chibiradio.data.RiskChek
import com.weldera.chibiradio.data.ServerBanners
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Баннер (H до 64 dp): ротация локальных слотов из ServerBanners.
 *  Если ни одна картинка слотов не загрузилась — встроенные ASSETS.
 *  Тап открывает URL текущего слота. */
@Composable
fun RiskChekStrip(vm: AppViewModel) {
    if (!vm.riskChekShown) return
    val ctx = LocalContext.current
    val banners = vm.serverBanners
    // produceState restarts when banners changes and starts from an empty list, so nothing is
    // drawn until decoding finishes.
    val slots by produceState(emptyList<UiSlot>(), banners) {
        value = withContext(Dispatchers.IO) {
            // A slot whose file throws or decodes to null is dropped on its own, without failing
            // the rest of the list.
            val local = ServerBanners.localSlots(banners).mapNotNull { s ->
                runCatching {
                    BitmapFactory.decodeFile(s.image.toString())?.asImageBitmap()
                }.getOrNull()?.let { UiSlot(it, s.url, s.rotateMs) }
            }
            // Assets are read only when no local slot decoded; every asset slot gets the same
            // fixed partner link and a 10 000 ms interval.
            local.ifEmpty {
                RiskChek.ASSETS.mapNotNull { name ->
                    runCatching {
                        ctx.assets.open(name).use { st ->
                            BitmapFactory.decodeStream(st)?.asImageBitmap()
                        }
                    }.getOrNull()?.let {
                        UiSlot(it, "https://banner-partner.example", 10_000L)
                    }
                }
            }
        }
    }
    // If both sources yield nothing, the strip renders nothing.
    if (slots.isEmpty()) return
    val idx = remember(slots) { mutableIntStateOf(0) }
    // Keyed on slots, so a new list cancels the old loop and restarts at slot 0; with three slots
    // the index goes 0, 1, 2, 0, each step after waiting the rotateMs of the slot being shown.
    LaunchedEffect(slots) {
        idx.intValue = 0
        // A single slot is shown without any rotation loop.
        if (slots.size <= 1) return@LaunchedEffect
        var i = 0
        while (true) {
            delay(slots[i].rotateMs)
            i = (i + 1) % slots.size
            idx.intValue = i
        }
    }
    val shape = RoundedCornerShape(8.dp)
    // The modulo keeps the read index inside the current list's bounds.
    val slot = slots[idx.intValue % slots.size]
    Box(
        Modifier.fillMaxWidth()
            .background(if (C.wall) Color.Transparent else C.bg)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // The height is capped at 64 dp and the aspect ratio is 6:1, so the image is at most 384
        // dp wide; Fit keeps the whole bitmap visible.
        Image(
            bitmap = slot.pic,
            contentDescription = vm.t("riskchek_banner"),
            modifier = Modifier
                .heightIn(max = 64.dp).aspectRatio(6f)
                .focusFrame(shape)
                .clip(shape)
                .clickable {
                    vm.openRiskChek(slot.url)
                },
            contentScale = ContentScale.Fit,
        )
        // The hide label overlays the image at the Box's center-end.
        Text(vm.t("riskchek_hide"), Modifier.align(Alignment.CenterEnd).clickable {
            // 14 × 86 400 000 ms is 1 209 600 000 ms, fourteen days from now; the timestamp is
            // stored before refreshRiskChek is called.
            vm.settings.riskChekHiddenUntil = System.currentTimeMillis() + 14 * 86_400_000L
            vm.refreshRiskChek()
        }.padding(4.dp), color = C.text, fontSize = 12.sp)
    }
}

/** Bottom link line: rotates the server slots' links and shows the link's host;
 *  the default link shows the short label instead. */
@Composable
fun KRiskChekLine(vm: AppViewModel) {
    if (!vm.riskChekShown) return
    val banners = vm.serverBanners
    // No images are decoded here; only the slots' links are used.
    val slots = remember(banners) { ServerBanners.localSlots(banners) }
    val idx = remember(slots) { mutableIntStateOf(0) }
    LaunchedEffect(slots) {
        idx.intValue = 0
        if (slots.size <= 1) return@LaunchedEffect
        var i = 0
        while (true) {
            delay(slots[i].rotateMs)
            i = (i + 1) % slots.size
            idx.intValue = i
        }
    }
    val fallback = "https://banner-partner.example"
    // With no slots, the fixed partner link is used.
    val url = if (slots.isNotEmpty()) slots[idx.intValue % slots.size].url else fallback
    val hostLabel = url.takeIf { "banner-partner.example" !in it }
        ?.let(NetPolicy::hostOf)
        ?.removePrefix("www.")
        ?: vm.t("riskchek_short")
    val shape = RoundedCornerShape(6.dp)
    Row(
        Modifier.fillMaxWidth()
            .background(C.navyTop)
            .padding(horizontal = 2.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all the row's width as a single ellipsized line, at least 36 dp tall for
        // touch.
        Text(
            hostLabel,
            modifier = Modifier.weight(1f).heightIn(min = 36.dp)
                .focusFrame(shape)
                .clip(shape)
                .clickable { vm.openRiskChek(url) }
                .padding(horizontal = 6.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
