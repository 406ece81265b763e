/*
 * Picks a UI profile: an explicit setting wins; otherwise no touch, or smallest width up to 320dp
 * with keys, gives KEYPAD, and smallest width from 600dp gives LARGE.
 */
package com.weldera.chibiradio.ui

object ProfileDetector {
    fun detect(
        setting: String,
        hasTouch: Boolean,
        hasKeys: Boolean,
        smallestWidthDp: Int,
        widthDp: Int,
    ): UiProfile = when {
        // Jawny wybor z ustawien - wygrywa ze wszystkim.
        setting == "keypad" -> UiProfile.KEYPAD
        // Here the current width, not the smallest width, decides: widthDp 640 gives LARGE.
        setting == "phone" -> if (widthDp >= 600) UiProfile.LARGE else UiProfile.PHONE
        !hasTouch -> UiProfile.KEYPAD
        smallestWidthDp <= 320 && hasKeys -> UiProfile.KEYPAD
        smallestWidthDp >= 600 -> UiProfile.LARGE
        else -> UiProfile.PHONE
    }
}
