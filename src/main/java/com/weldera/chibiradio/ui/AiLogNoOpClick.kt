package com.weldera.chibiradio.ui

/**
 * Click handler for an AI log row that does nothing.
 */
internal object AiLogNoOpClick : () -> Unit {
    /**
     * Does nothing, but clickable still makes the log row focusable.
     */
    override fun invoke() {}
}
