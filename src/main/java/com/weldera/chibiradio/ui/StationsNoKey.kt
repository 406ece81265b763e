/*
 * Key function that returns null for every item it receives.
 */
package com.weldera.chibiradio.ui

internal object StationsNoKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
