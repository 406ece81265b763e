/*
 * Key function that returns null for every item it is given.
 */
package com.weldera.chibiradio.ui

object StationsItemKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
