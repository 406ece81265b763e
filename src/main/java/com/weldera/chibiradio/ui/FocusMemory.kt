package com.weldera.chibiradio.ui

import java.util.HashMap

/**
 * Process-wide memory of the last focused item key per screen. Access is
 * synchronized on the backing map.
 */
object FocusMemory {
    /**
     * Plain HashMap, so every access goes through synchronized(last); a later put replaces the
     * screen's previous key.
     */
    private val last = HashMap<String, String>()
    fun get(screen: String): String? = synchronized(last) { last[screen] }
    fun put(screen: String, item: String) = synchronized(last) { last[screen] = item }
    fun clear(screen: String) = synchronized(last) { last.remove(screen) }
}
