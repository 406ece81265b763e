/*
 * Keeps keypad navigation in Compose state: a screen stack rooted at MENU, an edit uuid and jump
 * requests, plus a plain scroll map keyed by screen. menu and back never pop the root, so top
 * always exists.
 */
package com.weldera.chibiradio.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class KeypadNav {
    val stack = mutableStateListOf(KScreen.MENU)
    val top: KScreen get() = stack.last()
    var editUuid: String? by mutableStateOf(null)
    // index oraz licznik (Pair) - sam index przy ponownym skoku trafilby w ten sam stan.
    var jump: Pair<Int, Int>? by mutableStateOf(null)
    private var jumpN = 0
    val scroll = HashMap<KScreen, Pair<Int, Int>>()

    /**
     * Re-selecting the top screen pushes nothing.
     */
    fun go(s: KScreen) { if (top != s) stack.add(s) }
    fun menu() { while (stack.size > 1) stack.removeAt(stack.size - 1) }
    fun back(): Boolean = if (stack.size > 1) { stack.removeAt(stack.size - 1); true } else false
    fun jumpTo(d: Int) { jump = d to ++jumpN }
}
