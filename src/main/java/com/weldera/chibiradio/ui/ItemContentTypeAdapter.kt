/*
 * Maps a list index to the content type that contentType gives that item.
 */
package com.weldera.chibiradio.ui

import kotlin.jvm.internal.Lambda

class ItemContentTypeAdapter(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(itemIndex: Int): Any? {
        return contentType.invoke(items[itemIndex])
    }
}
