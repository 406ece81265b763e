package com.weldera.chibiradio.ui

/**
 * Routes a resolved [KeypadKeys.action] to whichever layer owns it. Navigation
 * commands (menu, back, open screen, list jump) go to [KeypadNav]; playback,
 * volume and sleep go to the [AppViewModel].
 *
 * @return true if the key was handled.
 */
object Keypad {
    fun handle(vm: AppViewModel, code: Int): Boolean {
        val nav = vm.keypad
        // The action depends on nav.top, so one keycode can mean different things per screen.
        when (val a = KeypadKeys.action(code, nav.top)) {
            // No mapping for this key on this screen; report it unhandled.
            null -> return false
            KeyAction.Menu -> nav.menu()
            // Returns nav.back()'s own result rather than true, so a back that nav declines counts
            // as unhandled.
            KeyAction.Back -> return nav.back()
            is KeyAction.Open -> nav.go(a.screen)
            is KeyAction.Jump -> nav.jumpTo(a.digit)
            KeyAction.PlayPause -> vm.togglePlay()
            KeyAction.Prev -> vm.step(-1)
            KeyAction.Next -> vm.step(1)
            KeyAction.VolDown -> vm.volume(false)
            KeyAction.VolUp -> vm.volume(true)
            KeyAction.Sleep -> vm.cycleSleep()
        }
        return true
    }

    /** True for the media play/pause and headset hook keys. */
    fun isMediaKey(code: Int): Boolean =
        code == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            code == android.view.KeyEvent.KEYCODE_HEADSETHOOK
}
