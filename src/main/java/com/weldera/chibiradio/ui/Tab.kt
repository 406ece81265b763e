package com.weldera.chibiradio.ui

/** Top-level destinations, each with a stable [key]. */
enum class Tab(val key: String) {
    /**
     * Keys are fixed strings, unaffected by renaming or reordering the constants.
     */
    STATIONS("stations"),
    CATALOG("catalog"),
    FAVORITES("favorites"),
    RECORDS("records"),
    ASSISTANT("assistant"),
    SETTINGS("settings"),
}
