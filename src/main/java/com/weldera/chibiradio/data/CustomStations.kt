package com.weldera.chibiradio.data

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subscriber-managed stations. This store only validates, dedupes and persists.
 * Identity is a `custom:` UUID we mint ourselves.
 */
class CustomStations(private val file: File) {

    private val items = mutableListOf<Station>()

    init {
        load()
    }

    /**
     * Reloading discards in-memory changes. A missing or unreadable file leaves the list empty.
     */
    fun load() {
        items.clear()
        val root = JsonFile.read(file) ?: return
        val arr = root.optJSONArray("items") ?: return
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val st = Station.fromJson(obj) ?: continue
            // Keep only custom stations with a URL, and the first entry of each uuid.
            if (!st.isCustom || st.url.isBlank()) continue
            // The first entry for a uuid wins; later duplicates in the file are ignored.
            if (items.none { it.uuid == st.uuid }) items.add(st)
        }
    }

    private fun save() = JsonFile.write(
        file,
        JSONObject()
            .put("version", 1)
            .put("items", JSONArray(items.map { it.toJson() })),
    )

    /**
     * Returns a copy, so callers cannot change the store.
     */
    fun items(): List<Station> = items.toList()

    fun get(uuid: String): Station? = items.firstOrNull { it.uuid == uuid }

    /** Mint a new custom station; null when the URL is invalid. */
    fun add(name: String, url: String, tags: String = "", logo: String = "", probe: Probe? = null): Station? {
        // A rejected URL returns before anything is added or saved.
        val station = make("custom:${UUID.randomUUID()}", name, url, tags, logo, probe) ?: return null
        items.add(station)
        save()
        return station
    }

    /** Replace an existing custom station in place (edit), keeping its identity; null when not found. */
    fun update(uuid: String, name: String, url: String, tags: String = "", logo: String = "", probe: Probe? = null): Station? {
        val index = items.indexOfFirst { it.uuid == uuid }
        if (index < 0) return null
        // An invalid URL returns null and leaves the old entry and the file unchanged.
        val station = make(uuid, name, url, tags, logo, probe) ?: return null
        items[index] = station
        save()
        return station
    }

    fun remove(uuid: String): Boolean {
        // The file is written only when something was actually removed.
        val removed = items.removeAll { it.uuid == uuid }
        if (removed) save()
        return removed
    }

    /**
     * Untrusted input: the station URL must pass [UrlCheck], and a logo that
     * fails the same check is dropped.
     */
    private fun make(
        uuid: String,
        name: String,
        url: String,
        tags: String,
        logo: String,
        probe: Probe?,
    ): Station? {
        val normalizedUrl = UrlCheck.okOrNull(url) ?: return null
        // The probe's final URL is used for playback only when the probe succeeded,
        // it differs from the entered URL and it passes the same URL check.
        val playbackUrl = probe?.takeIf { it.ok }?.streamUrl
            ?.takeIf { it.isNotBlank() && it != normalizedUrl }
            ?.let { UrlCheck.okOrNull(it) }
            ?: ""
        // The name falls back from the cleaned input to the probe's name to the URL's host.
        val safeName = SearchQuery.clean(name, 80)
            .ifEmpty { probe?.name?.takeIf { it.isNotBlank() } ?: NetPolicy.hostOf(normalizedUrl) }
        // A bad logo is dropped silently instead of rejecting the whole station.
        val safeLogo = logo.trim().takeIf { it.isNotEmpty() && UrlCheck.okOrNull(it) != null }.orEmpty()
        // hls is set when the probe reports it or when the playback URL looks like HLS. The
        // entered URL stands in when there is no playback URL.
        return Station(
            uuid = uuid,
            name = safeName,
            url = normalizedUrl,
            urlResolved = playbackUrl,
            favicon = safeLogo,
            homepage = normalizedUrl,
            tags = Station.splitTags(tags.ifBlank { probe?.genre.orEmpty() }),
            bitrate = probe?.bitrate ?: 0,
            codec = codecOf(probe?.contentType.orEmpty()),
            hls = (probe != null && probe.hls) ||
                Playlists.kindOf(playbackUrl.ifEmpty { normalizedUrl }) == Playlists.Kind.HLS,
        )
    }

    private fun codecOf(contentType: String): String = when {
        // "mpegurl" is a playlist type, not MP3. For example "audio/mpeg" gives MP3, while
        // "application/vnd.apple.mpegurl" matches no rule and gives "".
        contentType.contains("mpeg") && !contentType.contains("mpegurl") -> "MP3"
        contentType.contains("aac") || contentType.contains("mp4") -> "AAC"
        contentType.contains("ogg") || contentType.contains("opus") -> "OGG"
        else -> ""
    }
}
