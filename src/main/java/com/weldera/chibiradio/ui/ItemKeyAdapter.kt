/*
 * Maps a list index to the key that key gives that item.
 */
package com.weldera.chibiradio.ui

import kotlin.jvm.internal.Lambda

class ItemKeyAdapter(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
