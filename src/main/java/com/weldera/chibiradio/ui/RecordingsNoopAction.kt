/*
 * Click handler that does nothing, for places that require an action but have none.
 */
package com.weldera.chibiradio.ui

object RecordingsNoopAction : () -> Unit {
    override fun invoke() = Unit
}
