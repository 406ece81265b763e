package com.weldera.chibiradio.ui

// static no-op callback for AiLog entry items.
internal object AiLogEntryNoOp : () -> Unit {
    /**
     * entry rows have no action; one shared instance replaces a new lambda per row.
     */
    override fun invoke() {
    }
}
