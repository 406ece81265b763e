package com.weldera.chibiradio.data

/**
 * Theme choice: follow the system, or force light / dark. Identified by its
 * [key] ("system" / "light" / "dark"); an unknown key means the system theme.
 */
enum class ThemeMode(val key: String) {
    /**
     * Declaration order drives next(): SYSTEM → LIGHT → DARK → SYSTEM, so reordering changes the
     * cycle.
     */
    SYSTEM("system"), LIGHT("light"), DARK("dark");

    /** Is this mode a dark theme, given whether the system is currently dark? */
    fun isDark(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    /** The next mode in the light → dark → system cycle. */
    fun next(): ThemeMode = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null key also yields SYSTEM.
         */
        fun of(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
