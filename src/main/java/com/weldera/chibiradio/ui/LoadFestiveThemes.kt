/*
 * Returns the festive theme list straight from the theme cache.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.FestiveTheme

internal fun AppViewModel.loadFestiveThemes(): List<FestiveTheme> = themeCache.themes()
