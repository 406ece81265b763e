package com.weldera.chibiradio.ui

/**
 * Function object that sends the keypad to the screen given at construction.
 */
class KMenuNavigate(
    private val vm: AppViewModel,
    private val screen: KScreen,
) : () -> Unit {
    override fun invoke() {
        vm.keypad.go(screen)
    }
}
