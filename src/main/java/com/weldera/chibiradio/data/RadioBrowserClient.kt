package com.weldera.chibiradio.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Client for the radio-browser.info API.
 *
 * Every request walks the whole server list, starting from the server that
 * answered last, until something answers. [scheme] and [resolver] can be
 * overridden to drive the same client against another backend.
 */
class RadioBrowserClient(
    private val http: OkHttpClient = defaultHttp(),
    /** Server-host resolver. Default: reverse DNS of "all.api.radio-browser.info". */
    private val resolver: () -> List<String> = ::dnsServers,
    private val scheme: String = "https",
    private val shuffle: Boolean = true,
    /** Minimum gap between outgoing requests. 0 disables. */
    private val minGapMs: Long = 0,
) {
    /**
     * Cached after the first successful discovery; it is never refreshed for the life of this
     * client.
     */
    private var servers: List<String>? = null
    var current: String? = null
        private set
    private var lastCallMs: Long = 0

    /** Current known server list (discovered lazily, cached). */
    fun servers(): List<String> {
        // An empty cache counts as not yet discovered.
        servers?.let { if (it.isNotEmpty()) return it }
        // Over plain http the host check is skipped, so every host the resolver returns is kept.
        var list = resolver().filter { NetPolicy.isApiHost(it) || scheme == "http" }
        if (list.isEmpty()) {
            // Each seed is asked for /json/servers in turn, and the first non-empty answer wins.
            // If every seed fails or answers empty, the seeds themselves become the list.
            list = FALLBACK_SERVERS.firstNotNullOfOrNull { seed ->
                runCatching { fetchServerList(seed) }.getOrNull()?.takeIf { it.isNotEmpty() }
            } ?: FALLBACK_SERVERS
        }
        // Shuffled once only, so failover walks the same order on every later call.
        if (shuffle) list = list.shuffled()
        servers = list
        return list
    }

    private fun fetchServerList(via: String): List<String> {
        val body = request(via, "/json/servers", emptyMap())
        // A body that is not an array throws here, and servers() then moves on to the next seed.
        val arr = JSONArray(body)
        return (0 until arr.length())
            .map { arr.getJSONObject(it).optString("name").lowercase() }
            .filter { NetPolicy.isApiHost(it) }
            .distinct()
    }

    /** One GET with a single server. Throws on transport error. */
    private fun request(server: String, path: String, params: Map<String, String>): String {
        // A server string that does not form a valid URL fails as an IOException, so getJson tries
        // the next server.
        val base = "$scheme://$server$path".toHttpUrlOrNull() ?: throw IOException("bad url")
        val b = base.newBuilder()
        params.forEach { (k, v) -> b.addQueryParameter(k, v) }
        val req = Request.Builder().url(b.build())
            .header("User-Agent", USER_AGENT)
            .build()
        // use closes the response on every path, including the throws below.
        http.newCall(req).execute().use { resp ->
            val finalHost = resp.request.url.host
            // Over https the request must never end up on a foreign host (e.g. after a redirect).
            if (scheme == "https" && !NetPolicy.isApiHost(finalHost)) {
                // This is checked before the status code, so even a 200 from a foreign host is
                // rejected.
                throw IOException("redirect to foreign host")
            }
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            return resp.body?.string() ?: throw IOException("empty")
        }
    }

    private fun throttle() {
        if (minGapMs <= 0) return
        // The lock is held while sleeping, so concurrent callers are spaced one after another.
        // Example: gap 500, last call at 1000, now 1200 gives a wait of 300.
        synchronized(this) {
            val wait = lastCallMs + minGapMs - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            lastCallMs = System.currentTimeMillis()
        }
    }

    /**
     * GET with failover: try the current server first, then walk the list.
     * [validate] gets the raw body; throwing marks the server as bad for this call.
     * Paces outgoing requests by [minGapMs].
     */
    @Throws(RadioBrowserException::class)
    fun getJson(path: String, params: Map<String, String> = emptyMap(),
                validate: (String) -> Unit = {}): String {
        // Paced once per call, not once per failover attempt.
        throttle()
        val list = servers()
        // Rotates the list to start at the last good server: [a,b,c,d] with current c gives
        // [c,d,a,b].
        val order = current?.let { c ->
            if (c in list) list.dropWhile { it != c } + list.takeWhile { it != c }
            else list
        } ?: list
        var lastErr: Exception? = null
        for (s in order) {
            try {
                val body = request(s, path, params)
                if (body.isBlank()) throw IOException("empty")
                validate(body)
                // Set only after validate passes, so a server that sends malformed data is never
                // remembered.
                current = s
                return body
            } catch (e: Exception) {
                // Any exception moves on to the next server; only the last message is reported.
                lastErr = e
            }
        }
        throw RadioBrowserException(lastErr?.message ?: "no servers")
    }

    /**
     * Validating as an array makes a non-array body fail over to the next server; the body is then
     * parsed again.
     */
    private fun getArray(path: String, params: Map<String, String>): JSONArray =
        JSONArray(getJson(path, params) { JSONArray(it) })

    fun ukrainianStations(): List<Station> = countryStations("UA")

    /** All working stations of an arbitrary country (facet browsing). */
    fun countryStations(code: String): List<Station> {
        // path-safe: a bogus code must not steer the request path
        val cc = code.trim().uppercase().filter { it in 'A'..'Z' }.take(2)
        // " ua" becomes "UA", while "12" filters to empty and falls back to "UA".
        val body = getJson("/json/stations/bycountrycodeexact/${cc.ifEmpty { "UA" }}", STATIONS_PARAMS)
        // No validator is passed here, so a non-array body is not failed over and ends up as
        // "unexpected answer".
        val arr = try {
            JSONArray(body)
        } catch (e: Exception) {
            throw RadioBrowserException("unexpected answer")
        }
        return parseStations(arr)
    }

    /** Search by any combination of name/tag/language/country. */
    fun search(q: SearchQuery): List<Station> = parseStations(getArray("/json/stations/search", q.params()))

    fun countries(): List<Facet> =
        Facet.parse(getArray("/json/countries", mapOf("hidebroken" to "true")), "iso_3166_1")

    fun languages(): List<Facet> =
        Facet.parse(getArray("/json/languages", mapOf("hidebroken" to "true")), "iso_639")

    /** Top 200 tags by station count. */
    fun tags(): List<Facet> = Facet.parse(
        getArray("/json/tags", mapOf("hidebroken" to "true", "order" to "stationcount",
            "reverse" to "true", "limit" to "200")), null
    )

    /** Re-fetch fresh station records for favorites. Local/custom uuids are skipped. */
    fun byUuids(uuids: List<String>): List<Station> {
        // Blank, custom and local uuids are dropped before the cap of 100.
        val filtered = uuids.filter { it.isNotBlank() && !it.startsWith("custom:") && !ExtraStations.isLocal(it) }.take(100)
        if (filtered.isEmpty()) return emptyList()
        return parseStations(getArray("/json/stations/byuuid", mapOf("uuids" to filtered.joinToString(","))))
    }

    private fun parseStations(arr: JSONArray): List<Station> {
        // Invalid records are dropped before seen.add runs, so the first valid record for each
        // uuid is kept.
        val seen = HashSet<String>()
        return (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it)?.let(Station::fromApi) }
            .filter { it.isValid && seen.add(it.uuid) }
    }

    /** Resolves the stream url via /json/url/; null for custom/local stations or a blank answer. */
    @Throws(RadioBrowserException::class)
    fun click(uuid: String): String? {
        if (uuid.startsWith("custom:") || ExtraStations.isLocal(uuid)) return null
        val body = getJson("/json/url/$uuid")
        // A body that is not an object throws JSONException here, not RadioBrowserException.
        val obj = JSONObject(body)
        return obj.optString("url").takeIf { it.isNotBlank() }
    }

    companion object {
        const val STATIONS_PATH = "/json/stations/bycountrycodeexact/UA"

        val FALLBACK_SERVERS = listOf(
            "de1.api.radio-browser.info",
            "de2.api.radio-browser.info",
            "fi1.api.radio-browser.info",
        )

        val STATIONS_PARAMS = linkedMapOf(
            "hidebroken" to "true",
            "order" to "clickcount",
            "reverse" to "true",
        )

        fun defaultHttp() = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        /** Reverse-DNS every ip behind all.api.radio-browser.info (round-robin DNS). */
        fun dnsServers(): List<String> = try {
            // Rebuilding from the bare address makes canonicalHostName do a reverse lookup.
            InetAddress.getAllByName("all.api.radio-browser.info")
                .map { InetAddress.getByAddress(it.address).canonicalHostName.lowercase() }
                .filter { NetPolicy.isApiHost(it) && it != "all.api.radio-browser.info" }
                .distinct()
                .sorted()
        } catch (e: Exception) {
            // An empty result makes servers() fall back to the seeds.
            emptyList()
        }
    }
}
