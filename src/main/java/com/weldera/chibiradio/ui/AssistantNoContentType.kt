/*
 * Content-type function that returns null for every item it is given.
 */
package com.weldera.chibiradio.ui

internal object AssistantNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
