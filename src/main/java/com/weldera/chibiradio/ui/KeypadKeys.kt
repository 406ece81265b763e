package com.weldera.chibiradio.ui

import android.view.KeyEvent

/**
 * The keypad key-to-action map, as pure data. Given a keycode and the screen
 * currently on top, it resolves to a [KeyAction] or null.
 */
object KeypadKeys {

    /** Screens opened by digits 1..6 on the menu, in order. */
    val MENU_ORDER = listOf(
        KScreen.STATIONS, KScreen.CATALOG, KScreen.FAVORITES,
        KScreen.RECORDS, KScreen.ASSISTANT, KScreen.SETTINGS,
    )

    /** Screens whose list supports digit jump. */
    private val LISTS = setOf(
        KScreen.PICK_COUNTRY, KScreen.PICK_LANGUAGE, KScreen.PICK_GENRE,
        KScreen.PICK_HOME, KScreen.STATIONS,
    )

    /** The digit (0..9) for a number keycode, or null if it isn't a digit key. */
    fun digit(code: Int): Int? = if (code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) code - KeyEvent.KEYCODE_0 else null

    /**
     * Resolve a keycode and top screen to an action, or null. The left soft key
     * and Menu go to the menu and the right soft key goes back on any screen. The menu gets digits 1..6 to
     * open a screen; the player gets the transport keys, digit 0 for sleep,
     * D-pad left/right to skip and star/pound for volume; list screens get
     * digit jump.
     */
    fun action(code: Int, screen: KScreen): KeyAction? = when {
        // Checked before any screen branch, so menu and back work everywhere.
        code == KeyEvent.KEYCODE_SOFT_LEFT || code == KeyEvent.KEYCODE_MENU -> KeyAction.Menu
        code == KeyEvent.KEYCODE_SOFT_RIGHT -> KeyAction.Back
        else -> {
            // Keycodes 7..16 are KEYCODE_0..KEYCODE_9, so 12 gives digit 5.
            val n = digit(code)
            when {
                screen == KScreen.MENU -> {
                    // Digit n opens MENU_ORDER[n - 1]: 1 opens STATIONS, 6 opens SETTINGS; 0 and
                    // 7..9 give null.
                    if (n != null && n in 1..MENU_ORDER.size) KeyAction.Open(MENU_ORDER[n - 1]) else null
                }
                screen == KScreen.PLAYER -> when {
                    n == 5 -> KeyAction.PlayPause
                    // D-pad left and right match digits 4 and 6.
                    n == 4 || code == KeyEvent.KEYCODE_DPAD_LEFT -> KeyAction.Prev
                    n == 6 || code == KeyEvent.KEYCODE_DPAD_RIGHT -> KeyAction.Next
                    n == 0 -> KeyAction.Sleep
                    code == KeyEvent.KEYCODE_STAR -> KeyAction.VolDown
                    code == KeyEvent.KEYCODE_POUND -> KeyAction.VolUp
                    else -> null
                }
                screen in LISTS -> {
                    // Only digits 2..9 jump; 0 and 1 give null.
                    if (n != null && n in 2..9) KeyAction.Jump(n) else null
                }
                else -> null
            }
        }
    }
}
