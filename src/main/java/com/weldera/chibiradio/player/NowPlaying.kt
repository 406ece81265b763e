package com.weldera.chibiradio.player

/**
 * What's airing on the playing station, and who gets to say so.
 *
 * Two sources feed it: the player's title and a poll. The player wins
 * whenever it has a value; the poll fills the gaps; and the station's own
 * name or a URL is never shown as airing.
 */
class NowPlaying {
    var station: String = ""
        private set
    private var fromPlayer: String = ""
    private var fromPoll: String = ""

    /** A station change wipes the trail of the old one. */
    fun newStation(name: String) {
        station = name
        fromPlayer = ""
        fromPoll = ""
    }

    /** Both feeds go quiet. */
    fun clear() {
        // station is kept, so later titles are still filtered against it.
        fromPlayer = ""
        fromPoll = ""
    }

    fun player(t: String?) {
        fromPlayer = clean(t)
    }

    fun poll(t: String?) {
        fromPoll = clean(t)
    }

    /** What to show right now; "" when not playing or nothing is known. */
    fun shown(playing: Boolean): String {
        if (!playing) return ""
        // The player's title wins whenever it is non-empty.
        return fromPlayer.ifEmpty { fromPoll }
    }

    private fun clean(t: String?): String {
        // Runs of whitespace become one space, with none at the ends.
        val s = (t ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (s.isEmpty() || s == "-") return ""
        if (s.startsWith("http://") || s.startsWith("https://")) return ""
        // Compared with the current station, so newStation must run before titles arrive for that
        // station.
        if (s.equals(station.trim(), ignoreCase = true)) return ""
        return s
    }
}
