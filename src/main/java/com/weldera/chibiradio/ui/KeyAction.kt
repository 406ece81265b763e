package com.weldera.chibiradio.ui

/**
 * A resolved keypad intent. [KeypadKeys.action] maps a raw keycode and the
 * screen on top to one of these commands; [Keypad.handle] then routes it.
 */
sealed interface KeyAction {
    /** Jump to the item for [digit] in the current list. */
    data class Jump(val digit: Int) : KeyAction
    /** Toggle play/pause on the player. */
    data object PlayPause : KeyAction
    /** Skip to the previous station. */
    data object Prev : KeyAction
    /** Skip to the next station. */
    data object Next : KeyAction
    /** Lower the volume. */
    data object VolDown : KeyAction
    /** Raise the volume. */
    data object VolUp : KeyAction
    /** Cycle the sleep timer (player only). */
    data object Sleep : KeyAction
    /** Go to the menu. */
    data object Menu : KeyAction
    /** Go back one level. */
    data object Back : KeyAction
    /** Open [screen]. */
    data class Open(val screen: KScreen) : KeyAction
}
