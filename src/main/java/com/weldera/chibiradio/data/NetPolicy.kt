package com.weldera.chibiradio.data

import java.net.URI
import java.util.Locale

/**
 * Allow-lists for the hosts and links the app trusts.
 */
object NetPolicy {

    // ----------------------------------------------------------------------
    // Radio discovery API.
    // ----------------------------------------------------------------------
    const val API_DNS_NAME = "all.api.radio-browser.info"
    const val API_SUFFIX = ".api.radio-browser.info"

    private val SECOND_LEVEL = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", ""
    )

    /** Lowercased host of [url], or "" if it cannot be parsed. */
    fun hostOf(url: String): String = try {
        (URI(url.trim()).host ?: "").lowercase(Locale.ROOT).trimEnd(*charArrayOf())
    } catch (e: Exception) { "" }

    fun isApiHost(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT).trimEnd(*charArrayOf())
        return h.endsWith(API_SUFFIX) || h == API_DNS_NAME
    }

    /**
     * A station logo is allowed only over http(s) and only from the same base domain
     * as one of the station's own URLs.
     */
    fun logoAllowed(favicon: String, vararg stationUrls: String): Boolean {
        if (favicon.isBlank()) return false
        val u = runCatching { URI(favicon.trim()) }.getOrNull() ?: return false
        if (u.scheme != "http" && u.scheme != "https") return false
        val fav = baseDomain(hostOf(favicon)).ifEmpty { return false }
        return stationUrls
            .filter { it.isNotBlank() }
            .map { baseDomain(hostOf(it)) }
            .filter { it.isNotEmpty() }
            .toSet()
            .any { it == fav }
    }

    /** The station's favicon if [logoAllowed], otherwise null. */
    fun logoFor(st: Station): String? {
        val favicon = st.favicon
        return if (logoAllowed(favicon, st.url, st.urlResolved, st.homepage)) favicon else null
    }

    /** `io.foo.bar` -> `foo.bar`; `api.radio-browser.info` -> `radio-browser.info`. */
    fun baseDomain(host: String): String {
        val h = host.lowercase(Locale.ROOT).trimEnd(*charArrayOf())
        if (h.isEmpty() || h.all { it.isDigit() || it == '.' } || ':' in h) return h   // IPv6 has colons too
        val parts = h.split(".")
        return if (parts.size >= 3 && parts.takeLast(2).joinToString(".") in SECOND_LEVEL) parts.takeLast(3).joinToString(".") else parts.takeLast(2).joinToString(".")
    }

    // ----------------------------------------------------------------------
    // Server hosts.
    // ----------------------------------------------------------------------
    val SERVER_HOSTS = setOf("vendor.example", "www.vendor.example")

    const val SERVER_PATH_PREFIX = ""

    // ----------------------------------------------------------------------
    // Banner tap targets.
    //
    // HTTPS-only and an explicit list, so a banner cannot point anywhere that is not named here.
    // ----------------------------------------------------------------------
    val BANNER_LINK_HOSTS = setOf(
        "sponsor-one.example", "www.sponsor-one.example",
        "vendor.example", "www.vendor.example",
        "sponsor-two.example", "www.sponsor-two.example",
        "sponsor-three.example",
        ""
    )

    /** Splits an https URL without userinfo and on the default port into host and path. */
    private fun httpsParts(url: String?): Pair<String, String>? {
        val s = url?.takeIf { it.isNotEmpty() } ?: return null
        if (s.any { it.isWhitespace() }) return null
        val u = runCatching { URI(s) }.getOrNull() ?: return null
        if (u.scheme != "https" || u.rawUserInfo != null) return null
        if (u.port != -1 && u.port != 443) return null
        return (u.host ?: return null).lowercase(Locale.ROOT).trimEnd(*charArrayOf()).takeIf { it.isNotEmpty() }?.let { it to (u.rawPath ?: "/").ifEmpty { "/" } }
    }

    fun serverUrlAllowed(url: String?): Boolean {
        val (h, p) = httpsParts(url) ?: return false
        return h in SERVER_HOSTS && p.startsWith(SERVER_PATH_PREFIX) && ".." !in p
    }

    fun bannerLinkAllowed(url: String?): Boolean {
        val (h, _) = httpsParts(url) ?: return false
        return h in BANNER_LINK_HOSTS
    }
}
