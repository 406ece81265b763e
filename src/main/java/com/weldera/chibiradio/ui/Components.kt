/*
 * Shared Compose building blocks for the radio screens. Plain helpers turn a Station into display
 * strings (genre list, quality line, file size), and composables draw rows, chips, selects,
 * fields, banners and bars from them. Every composable gets its data and callbacks as parameters.
 * Only SelectBox keeps state of its own: an open flag it remembers locally. Station visuals are
 * layered: StationRow draws StationLogo, which falls back to the Letter avatar when
 * NetPolicy.logoFor yields null, while the image loads, or when it fails. TopBar and DeadBanner
 * take text and state from AppViewModel, and DeadBanner also calls vm.play.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import coil.compose.SubcomposeAsyncImage
import com.weldera.chibiradio.R
import com.weldera.chibiradio.data.NetPolicy
import com.weldera.chibiradio.data.Station
import java.util.Locale

/**
 * Переиспользуемые экранные компоненты. Логики радио здесь НЕТ —
 * только отображение и callback’и. Рамку фокуса рисует focusFrame().
 */

internal val Gap8 = Arrangement.spacedBy(8.dp)
internal val H1 = Modifier.height(1.dp)

/**
 * Each genre id is prefixed with "genre_" and passed to L.t with the language, and the results are
 * joined with ", ". A station with no genres gives an empty string, so StationRow's second line is
 * then blank.
 */
internal fun genreNames(st: Station, lang: String): String =
    st.genres.joinToString(", ") { L.t(lang, "genre_" + it) }

/**
 * Builds the quality line from up to two parts joined by " · ". Example: bitrate 128, codec "MP3",
 * hls false gives "128 <kbps> · MP3". Bitrate 0, codec "UNKNOWN", hls true gives just "HLS". If
 * nothing is known, the result is "—", so the row never shows an empty line.
 */
internal fun quality(st: Station, lang: String): String {
    val parts = ArrayList<String>()
    if (st.bitrate > 0) parts.add("${st.bitrate} ${L.t(lang, "kbps")}")
    // A blank codec and the literal "UNKNOWN" are both treated as no codec, so HLS can still stand
    // alone as the second part.
    var c = if (st.codec.isNotBlank() && st.codec != "UNKNOWN") st.codec else ""
    if (st.hls) c = if (c.isNotEmpty()) "$c · HLS" else "HLS"
    if (c.isNotEmpty()) parts.add(c)
    return parts.joinToString(" · ").ifEmpty { "—" }
}

/**
 * Values under 1 MiB (1 048 576 bytes) are shown as whole kilobytes, using integer division that
 * drops the remainder. For example, 1 535 bytes gives "1 <kb>".
 */
internal fun sizeText(bytes: Long, lang: String): String =
    if (bytes < 1_048_576) "${bytes / 1024} ${L.t(lang, "kb")}"
    else {
        // Formatting with Locale.US fixes the decimal point as '.', whatever the device locale.
        // Any language other than "en" then swaps it for a comma. Example: 1 572 864 bytes gives
        // 1.5, shown as "1,5 <mb>" outside English.
        val v = "%.1f".format(Locale.US, bytes / 1_048_576.0)
        (if (lang == "en") v else v.replace('.', ',')) + " " +
            L.t(lang, "mb")
    }

@Composable
internal fun AppIcon(size: Dp, corner: Dp = 8.dp) {
    // The icon is decorative, so contentDescription is null and accessibility services skip it.
    Image(
        painter = painterResource(R.drawable.icon_a),
        contentDescription = null,
        modifier = Modifier.size(size).clip(RoundedCornerShape(corner)),
    )
}

/** Letter avatar tinted by a hue derived from the name. */
@Composable
internal fun Letter(name: String, size: Dp) {
    // The hue is the sum of the character codes times 37, modulo 360, taken over the untrimmed
    // name. So the same name always gets the same colour. Example: "Ab" gives (65 + 98) × 37 =
    // 6031, and 6031 % 360 = 271. An empty name sums to 0, giving hue 0.
    val hue = (name.sumOf { it.code } * 37 % 360).toFloat()
    // The same hue is used twice: a light tint (lightness 0.80) for the plate and a dark shade
    // (lightness 0.24) for the letter, which keeps the two contrasting. The corner radius is 22%
    // of the size, so 48 dp gives about 10.6 dp.
    Box(
        modifier = Modifier.size(size)
            .clip(RoundedCornerShape(size * 0.22f))
            .background(Color.hsl(hue, 0.47f, 0.80f)),
        contentAlignment = Alignment.Center
    ) {
        // Trimming skips leading spaces before the first character is taken. If nothing remains,
        // "?" is shown. The font size is 42% of the box, so 48 dp gives about 20 sp.
        Text(name.trim().take(1).uppercase().ifEmpty { "?" },
             color = Color.hsl(hue, 0.55f, 0.24f),
             fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun StationLogo(st: Station, size: Dp, showLogo: Boolean) {
    // When showLogo is false, logoFor is not consulted at all, and the avatar is shown.
    val logo = if (showLogo) NetPolicy.logoFor(st) else null
    if (logo == null) {
        Letter(st.name, size)
        return
    }
    // Logo on a solid plate; the letter avatar shows while loading or on error.
    Box(Modifier.size(size)
        .clip(RoundedCornerShape(size * 0.22f))
        .background(C.logoBg)
        .border(1.dp, C.line, RoundedCornerShape(size * 0.22f)),
        contentAlignment = Alignment.Center) {
        // The image is 4 dp smaller than the plate, which leaves a 2 dp margin inside the 1 dp
        // border. Its corner uses 18% of the outer size rather than 22%, so it sits inside the
        // plate's rounding.
        SubcomposeAsyncImage(
            model = logo,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(size - 4.dp)
                .clip(RoundedCornerShape(size * 0.18f)),
            loading = { Letter(st.name, size) },
            error = { Letter(st.name, size) },
        )
    }
}

@Composable
internal fun StarButton(on: Boolean, desc: String = if (on) "★" else "☆",
                        onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.focusFrame(CircleShape)) {
        Icon(if (on) Ic.starOn else Ic.starOff, desc,
             modifier = Modifier.size(26.dp),
             tint = if (on) C.star else C.starOff)
    }
}

/** One station in a list: logo + name + genres + codec/quality + star. */
@Composable
internal fun StationRow(
    st: Station, lang: String, starred: Boolean, selected: Boolean,
    showLogo: Boolean, onClick: () -> Unit, onStar: () -> Unit) {
    // Modifier order matters here. The outer padding leaves a gap between rows that is not
    // clickable and has no background. After that come clip, background and clickable, which share
    // the 14 dp rounded shape. The last padding insets the content by 8 dp inside the tappable
    // plate.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
            .focusFrame(RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) C.sel else C.plate)
            .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StationLogo(st, 48.dp, showLogo)
        // weight(1f) lets the text column take all the width left after the 48 dp logo and the
        // star. This is why the ellipsis cuts long names instead of pushing the star off screen.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(st.name, color = C.text, fontSize = 15.sp,
                 fontWeight = FontWeight.SemiBold, maxLines = 1,
                 overflow = TextOverflow.Ellipsis)
            Text(genreNames(st, lang), color = C.muted, fontSize = 12.5.sp,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(quality(st, lang), color = C.muted, fontSize = 11.5.sp,
                 maxLines = 1)
        }
        // The star has its own IconButton, so tapping it runs onStar, not the row's onClick.
        StarButton(starred, onClick = onStar)
    }
}

/** Selectable filter chip. */
@Composable
internal fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.focusFrame(RoundedCornerShape(17.dp)),
        shape = RoundedCornerShape(17.dp),
        color = if (selected) C.sel else C.card,
        border = BorderStroke(1.dp, if (selected) C.blue else C.line)
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The check mark and its 4 dp spacer only appear when selected, so a selected chip
            // grows wider by their width.
            if (selected) {
                Icon(Ic.check, null, Modifier.size(16.dp), tint = C.text)
                Spacer(Modifier.width(4.dp))
            }
            Text(label, color = C.text, fontSize = 13.sp,
                 fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                 maxLines = 1)
        }
    }
}

/** Full-width dropdown select with an on-screen ▾ indicator (value + caption). */
@Composable
internal fun SelectBox(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // open is remembered per SelectBox instance. It is reset to false on dismiss and before
    // onSelect runs.
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        if (label.isNotEmpty()) {
            Text(label, color = C.muted, fontSize = 12.sp,
                 fontWeight = FontWeight.SemiBold)
        }
        Box {
            Surface(
                onClick = { open = true },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).focusFrame(),
                shape = RoundedCornerShape(12.dp),
                color = C.card,
                border = BorderStroke(1.dp, if (open) C.blue else C.line),
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The visible text is the caller's value argument, not looked up from options.
                    // The caller must keep value consistent with selected, or the box and the
                    // highlighted item will disagree.
                    Text(value, color = C.text, fontSize = 15.sp,
                         modifier = Modifier.weight(1f), maxLines = 1,
                         overflow = TextOverflow.Ellipsis)
                    Icon(Ic.down, null, tint = C.muted)
                }
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false },
                         containerColor = C.card) {
                // Each option is a (key, label) pair. The key is compared with selected and handed
                // to onSelect, while the label is only displayed. If two pairs share a key, both
                // show as selected.
                options.forEach { (k, v) ->
                    val sel = k == selected
                    DropdownMenuItem(
                        text = { Text(v, color = C.text) },
                        onClick = { open = false; onSelect(k) },
                        modifier = Modifier.background(
                            if (sel) C.selH else Color.Transparent),
                        trailingIcon = if (sel) ({
                            Icon(Ic.check, null, tint = C.text,
                                 modifier = Modifier.size(18.dp))
                        }) else null,
                        colors = MenuDefaults.itemColors(
                            textColor = C.text,
                            trailingIconColor = C.text),
                    )
                }
            }
        }
    }
}

/** Warning/info note. */
@Composable
internal fun Note(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so outer padding or sizing passed in is
    // applied outside the note's rounded background.
    Text(
        text,
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(C.warnBg)
            .border(1.dp, C.warnLine, RoundedCornerShape(14.dp))
            .padding(12.dp),
        color = C.warn, fontSize = 12.5.sp
    )
}

/** Circular action button with a centred icon. */
@Composable
internal fun RoundAction(icon: ImageVector, bg: Color, tint: Color,
                         size: Dp, onClick: () -> Unit, desc: String) {
    Box(
        Modifier.size(size).focusFrame(CircleShape)
            .clip(CircleShape).background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is 45% of the button, so a 56 dp button gives about 25 dp.
        Icon(icon, desc, Modifier.size(size * 0.45f), tint = tint)
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp),
            color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/** Tappable card row: icon, title, optional subtitle and trailing content. */
@Composable
internal fun CardRow(icon: ImageVector, tint: Color, title: String,
                     subtitle: String? = null, onClick: () -> Unit,
                     trailing: @Composable () -> Unit = {}) {
    // This row follows the same order as StationRow: outer margin, then the clipped, bordered
    // card, which is clickable, then inner padding. The trailing slot sits after the weighted
    // column, so it stays at the right edge.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .focusFrame()
            .clip(RoundedCornerShape(12.dp)).background(C.card)
            .border(1.dp, C.line, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = tint)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(title, color = C.text, fontSize = 14.sp,
                 fontWeight = FontWeight.SemiBold)
            // A null subtitle leaves the title alone, vertically centred against the icon.
            if (subtitle != null) Text(subtitle, color = C.muted, fontSize = 12.sp)
        }
        trailing()
    }
}

@Composable
internal fun Centered(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(32.dp), color = C.muted,
         fontSize = 14.sp, textAlign = TextAlign.Center)
}

/** The icons the screens use. */
internal object Ic {
    /**
     * StarButton uses starOn and starOff, Chip and SelectBox use check, and SelectBox uses down
     * for its indicator.
     */
    val starOn = Icons.Filled.Star
    val starOff = Icons.Outlined.StarBorder
    val check = Icons.Filled.Check
    val down = Icons.Filled.KeyboardArrowDown
    val plus = Icons.Filled.Add
    val gear = Icons.Filled.Settings
    val radio = Icons.Filled.Radio
    val delete = Icons.Filled.Delete
    val clock = Icons.Filled.Schedule
}

/** Screen title with a back arrow when [onBack] is given; [line] draws a divider under it. */
@Composable
internal fun TopBar(vm: AppViewModel, title: String, onBack: (() -> Unit)? = null, line: Boolean = true) {
    // The back button is only added when onBack is non-null. Without it, the title starts at the
    // row's left padding.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.focusFrame(CircleShape)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, vm.t("kp_back"), tint = C.text)
            }
        }
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), color = C.text, fontSize = 20.sp,
             fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The divider is emitted after the Row, not inside it, so it stacks under the title only when
    // the caller places TopBar in a vertical layout such as a Column.
    if (line) HorizontalDivider(color = C.line)
}

/** One-line search field; [onVoice] adds a microphone button, [onSubmit] runs on the keyboard's search key. */
@Composable
internal fun SearchField(value: String, placeholder: String, onChange: (String) -> Unit,
                         onVoice: (() -> Unit)?, onSubmit: (() -> Unit)? = null) {
    // ImeAction.Search puts a search key on the keyboard. Pressing it calls onSubmit if one is
    // given, and otherwise does nothing. A null onVoice removes the microphone slot entirely, not
    // just its action.
    OutlinedTextField(
        value, onChange,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).focusFrame(RoundedCornerShape(14.dp)),
        placeholder = { Text(placeholder, color = C.muted) },
        leadingIcon = { Icon(Icons.Filled.Search, null, tint = C.muted) },
        trailingIcon = if (onVoice == null) null else ({ IconButton(onClick = onVoice) { Icon(Icons.Filled.Mic, null, tint = C.blue) } }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSubmit?.invoke() }),
    )
}

/** Labelled one-line text field. */
@Composable
internal fun Field(label: String, value: String, placeholder: String, onChange: (String) -> Unit) {
    // An empty placeholder passes null, so the field shows only its label while empty.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().focusFrame(),
        label = { Text(label) },
        placeholder = if (placeholder.isEmpty()) null else ({ Text(placeholder, color = C.muted) }),
        singleLine = true,
    )
}

/** The playing station stopped answering: names it and offers the similar one (vm.dead). */
@Composable
internal fun DeadBanner(vm: AppViewModel) {
    // Destructuring vm.dead into the silent station and its suggested replacement. When vm.dead is
    // null, the function returns before emitting anything, so the banner takes no space.
    val (gone, similar) = vm.dead ?: return
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(14.dp)).background(C.warnBg)
        .border(1.dp, C.warnLine, RoundedCornerShape(14.dp)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The message is filled by vm.t with named arguments "s" (the silent station's name) and
        // "o" (the suggested one's name).
        Text(vm.t("dead", "s" to gone.name, "o" to similar.name), Modifier.weight(1f),
             color = C.warn, fontSize = 12.5.sp)
        // Playing the suggestion is delegated to vm.play. This composable does not clear vm.dead
        // itself.
        TextButton(onClick = { vm.play(similar) }, modifier = Modifier.focusFrame()) {
            Text(vm.t("dead_play"), color = C.blue, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** One choice in the genre list. */
@Composable
internal fun GenreLine(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row carries the selectable modifier with the RadioButton role, so one tap anywhere
    // selects, and accessibility reads it as a radio item.
    Row(Modifier.fillMaxWidth().focusFrame()
        .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // onClick = null makes the RadioButton display-only, so it neither takes clicks nor
        // duplicates the row's semantics.
        RadioButton(selected = selected, onClick = null)
        Text(label, Modifier.padding(start = 16.dp), color = C.text, fontSize = 15.sp)
    }
}

/** Setting row with a switch; the whole row toggles. */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the row sends every tap to onChange with the flipped value. The padding before
    // and after focusFrame gives an outer margin and an inner content inset, as in the other rows.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp).focusFrame()
        .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
        .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = C.text, fontSize = 14.sp)
        // onCheckedChange = null leaves the Switch as a visual mirror of checked, and the row
        // alone handles input.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Content of one lazy-list row. */
interface LazyItemContent {
    /**
     * content is declared as an extension on LazyItemScope. Implementations can therefore use
     * item-scope modifiers such as fillParentMaxWidth or animateItem, and callers must invoke it
     * from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.content()
}
