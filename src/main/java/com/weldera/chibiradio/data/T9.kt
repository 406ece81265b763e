package com.weldera.chibiradio.data

/**
 * Maps a phone keypad digit (T9, Latin + Cyrillic letters) to the next
 * station whose name begins with one of that key's letters.
 */
object T9 {
    private val KEYS = mapOf(
        2 to "abc\u0430\u0431\u0432\u0433\u0491",
        3 to "def\u0434\u0435\u0454\u0451\u0436\u0437",
        4 to "ghi\u0438\u0456\u0457\u0439\u043A\u043B",
        5 to "jkl\u043C\u043D\u043E\u043F",
        6 to "mno\u0440\u0441\u0442\u0443",
        7 to "pqrs\u0444\u0445\u0446\u0447",
        8 to "tuv\u0448\u0449\u044A\u044B",
        9 to "wxyz\u044C\u044D\u044E\u044F",
    )

    /** The letters one key carries ("1" and "0" carry none). */
    fun letters(digit: Int): String = KEYS[digit].orEmpty()

    /**
     * The card to land on: the next station after [from] whose first letter
     * is one of this digit's, wrapping around so a second press moves on;
     * null when no station carries a matching initial.
     */
    fun jump(names: List<String>, digit: Int, from: Int): Int? {
        val letters = letters(digit)
        if (letters.isEmpty() || names.isEmpty()) return null
        // Each index is visited once, starting after from and ending on from itself, so a lone
        // match is returned again.
        for (step in 1..names.size) {
            // Any from below 0 starts the scan at 0; with 5 names and from = 4, step 1 gives 0.
            val i = (from.coerceAtLeast(-1) + step).mod(names.size)
            // Leading spaces are ignored and blank names never match.
            val first = names[i].trim().firstOrNull() ?: continue
            // The key letters are lowercase, so the initial is lowercased before comparing.
            if (letters.contains(first.lowercaseChar())) return i
        }
        return null
    }
}
