package com.weldera.chibiradio.data

import android.content.Context

/**
 * The cloud API key, kept apart from [Settings] in its own private preferences file, so it is
 * never part of the settings that are shown or logged.
 */
class SecretStore(context: Context) {
    private val prefs = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    fun has(): Boolean = get().isNotEmpty()

    /** Empty string when no key is stored. */
    fun get(): String = prefs.getString(KEY, "") ?: ""

    /** Stores the trimmed key; a blank one removes it. */
    fun set(v: String) {
        val k = v.trim()
        if (k.isEmpty()) delete() else prefs.edit().putString(KEY, k).apply()
    }

    fun delete() = prefs.edit().remove(KEY).apply()

    private companion object {
        const val KEY = "cloud_api_key"
    }
}
