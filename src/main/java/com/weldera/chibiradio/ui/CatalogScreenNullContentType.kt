package com.weldera.chibiradio.ui

/**
 * Default contentType function for the catalog list; always returns null.
 */
internal object CatalogScreenNullContentType : (Any) -> Any? {
    /**
     * Null is a valid content type, so all catalog rows count as compatible.
     */
    override fun invoke(item: Any) = null
}
