package com.weldera.chibiradio.ui

/**
 * Default contentType function for the AI log list; always returns null.
 */
internal object AiLogNullContentType : (Any) -> Any? {
    /**
     * Null is a valid content type, so all log items count as compatible.
     */
    override fun invoke(item: Any) = null
}
