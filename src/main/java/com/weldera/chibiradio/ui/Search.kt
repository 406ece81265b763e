package com.weldera.chibiradio.ui

/** Station-search state. */
internal enum class Search { IDLE, LOADING, OK, EMPTY, OFFLINE }
