package com.weldera.chibiradio.ui

/**
 * Default content type for list items: always null.
 */
object ItemNullKeyFn : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item reports the same type.
     */
    override fun invoke(item: Any?): Any? = null
}
