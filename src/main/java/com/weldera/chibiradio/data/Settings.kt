package com.weldera.chibiradio.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin wrapper over SharedPreferences. Each getter returns its default while the key is absent,
 * and each setter uses apply(), so the new value can be read at once while the disk write happens
 * in the background.
 */
class Settings(private val prefs: SharedPreferences) : RiskChekPrefs {

    /**
     * Uses the private "settings" file. The primary constructor takes the prefs directly, so
     * another store can be supplied.
     */
    constructor(context: Context) : this(context.getSharedPreferences("settings", Context.MODE_PRIVATE))

    /**
     * Empty string when no language has been chosen.
     */
    var language: String
        get() = prefs.getString("language", "") ?: ""
        set(v) = prefs.edit().putString("language", v).apply()

    /**
     * Empty string when no station has been saved.
     */
    var lastStation: String
        get() = prefs.getString("last_station", "") ?: ""
        set(v) = prefs.edit().putString("last_station", v).apply()

    // Autoplay on startup is opt-in.
    var autoplayLast: Boolean
        get() = prefs.getBoolean("autoplay_last", false)
        set(v) = prefs.edit().putBoolean("autoplay_last", v).apply()

    /**
     * Logos are on unless turned off, while keypadLogos stays off by default.
     */
    var showLogos: Boolean
        get() = prefs.getBoolean("show_logos", true)
        set(v) = prefs.edit().putBoolean("show_logos", v).apply()

    /**
     * The literal key must stay equal to KEY_VISUALIZER, or the two would point at different
     * entries.
     */
    var showVisualizer: Boolean
        get() = prefs.getBoolean("show_visualizer", DEFAULT_VISUALIZER)
        set(v) = prefs.edit().putBoolean("show_visualizer", v).apply()

    /**
     * Stored as ThemeMode.key. When nothing has been saved yet, ThemeMode.of is given null.
     */
    var themeMode: ThemeMode
        get() = ThemeMode.of(prefs.getString(KEY_THEME, null))
        set(v) = prefs.edit().putString(KEY_THEME, v.key).apply()

    // festive themes. On by default.
    var festiveThemes: Boolean
        get() = prefs.getBoolean(KEY_FESTIVE, DEFAULT_FESTIVE)
        set(v) = prefs.edit().putBoolean(KEY_FESTIVE, v).apply()

    // user preference: show the RiskChek note. Default on.
    override var showRiskChek: Boolean
        get() = prefs.getBoolean(KEY_RISKCHEK, DEFAULT_RISKCHEK)
        set(v) = prefs.edit().putBoolean(KEY_RISKCHEK, v).apply()

    // epoch-millis until which the note stays hidden.
    override var riskChekHiddenUntil: Long
        get() = prefs.getLong(KEY_RISKCHEK_UNTIL, 0L)
        set(v) = prefs.edit().putLong(KEY_RISKCHEK_UNTIL, v).apply()

    // epoch-millis of the last update check.
    var updateCheckedAt: Long
        get() = prefs.getLong("update_checked_at", 0L)
        set(v) = prefs.edit().putLong("update_checked_at", v).apply()

    // scheduled recording: true = Wi-Fi only (default), false = any connection.
    var scheduleWifiOnly: Boolean
        get() = prefs.getBoolean("schedule_wifi_only", true)
        set(v) = prefs.edit().putBoolean("schedule_wifi_only", v).apply()

    // home country code; defaults to "UA".
    var homeCountry: String
        get() = prefs.getString("home_country", "UA") ?: "UA"
        set(v) = prefs.edit().putString("home_country", v).apply()

    // only secure connections. Off by default.
    var httpsOnly: Boolean
        get() = prefs.getBoolean("https_only", false)
        set(v) = prefs.edit().putBoolean("https_only", v).apply()

    // UI profile; default "auto".
    var uiProfile: String
        get() = prefs.getString("ui_profile", "auto") ?: "auto"
        set(v) = prefs.edit().putString("ui_profile", v).apply()

    var keypadLogos: Boolean
        get() = prefs.getBoolean("keypad_logos", false)
        set(v) = prefs.edit().putBoolean("keypad_logos", v).apply()

    // epoch-millis of the last favorites refresh.
    var favRefreshAt: Long
        get() = prefs.getLong("fav_refresh_at", 0L)
        set(v) = prefs.edit().putLong("fav_refresh_at", v).apply()

    // kind of AI server; defaults to "ollama".
    var aiServerKind: String
        get() = prefs.getString("ai_server_kind", "ollama") ?: "ollama"
        set(v) = prefs.edit().putString("ai_server_kind", v).apply()

    // AI mode. When unset, falls back to "local" if a local URL is configured, else "off".
    var aiMode: String
        get() = prefs.getString("ai_mode", null) ?: if (aiLocalUrl.isBlank()) "off" else "local"
        set(v) = prefs.edit().putString("ai_mode", v).apply()

    // base URL of the local AI server.
    var aiLocalUrl: String
        get() = prefs.getString("ai_local_url", "") ?: ""
        set(v) = prefs.edit().putString("ai_local_url", v).apply()

    var aiExtraUrl: String
        get() = prefs.getString("ai_extra_url", "") ?: ""
        set(v) = prefs.edit().putString("ai_extra_url", v).apply()

    // model id for the local server.
    var aiLocalModel: String
        get() = prefs.getString("ai_local_model", "") ?: ""
        set(v) = prefs.edit().putString("ai_local_model", v).apply()

    // selected cloud provider; empty until one is picked.
    var aiCloudProvider: String
        get() = prefs.getString("ai_cloud_provider", "") ?: ""
        set(v) = prefs.edit().putString("ai_cloud_provider", v).apply()

    var aiCloudUrl: String
        get() = prefs.getString("ai_cloud_url", "") ?: ""
        set(v) = prefs.edit().putString("ai_cloud_url", v).apply()

    var aiCloudModel: String
        get() = prefs.getString("ai_cloud_model", "") ?: ""
        set(v) = prefs.edit().putString("ai_cloud_model", v).apply()

    /**
     * False on a fresh install until the user agrees.
     */
    var cloudConsent: Boolean
        get() = prefs.getBoolean("cloud_consent", false)
        set(v) = prefs.edit().putBoolean("cloud_consent", v).apply()

    // clamped to 1..1000 on write.
    var cloudDailyLimit: Int
        get() = prefs.getInt("cloud_daily_limit", 50)
        set(v) = prefs.edit().putInt("cloud_daily_limit", v.coerceIn(1, 1000)).apply()

    var cloudPreviewSeen: Boolean
        get() = prefs.getBoolean("cloud_preview_seen", false)
        set(v) = prefs.edit().putBoolean("cloud_preview_seen", v).apply()

    /**
     * Off until enabled.
     */
    var aiLogText: Boolean
        get() = prefs.getBoolean("ai_log_text", false)
        set(v) = prefs.edit().putBoolean("ai_log_text", v).apply()

    // AI over mobile data is opt-in.
    var aiDeviceMobileData: Boolean
        get() = prefs.getBoolean("ai_device_mobile_data", false)
        set(v) = prefs.edit().putBoolean("ai_device_mobile_data", v).apply()

    /**
     * Stored values are found by these key strings. Changing one makes earlier saved values read
     * back as the default.
     */
    companion object {
        const val KEY_THEME = "theme_mode"
        const val KEY_FESTIVE = "festive_themes"
        const val DEFAULT_FESTIVE = true
        const val KEY_RISKCHEK = "show_riskchek_banner"
        const val KEY_RISKCHEK_UNTIL = "riskchek_hidden_until"
        const val DEFAULT_RISKCHEK = true
        const val KEY_VISUALIZER = "show_visualizer"
        const val DEFAULT_VISUALIZER = true
    }
}
