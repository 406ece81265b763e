package com.weldera.chibiradio.ui

/** Station-search state. */
enum class Search { IDLE, LOADING, OK, EMPTY, OFFLINE }
