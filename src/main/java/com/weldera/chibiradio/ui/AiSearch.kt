package com.weldera.chibiradio.ui

import com.weldera.chibiradio.ai.Assistant
import com.weldera.chibiradio.data.SearchQuery
import com.weldera.chibiradio.data.Station

/** Searches the catalog, with the assistant when useAi is set. If the
 *  assistant fails, notes the error and falls back to a plain search. */
internal suspend fun AppViewModel.aiSearchResult(useAi: Boolean, q: String, local: List<Station>, search: (SearchQuery) -> List<Station>): Triple<List<Pair<Station, Double>>, Assistant.Wish, Boolean> =
  if (!useAi) Assistant.findInCatalog(q, local, null, settings.httpsOnly, search) else
    try { Assistant.findInCatalog(q, local, provider("search"), settings.httpsOnly, search) } catch (e: Throwable) {
      // The note tells the user why these results came without the assistant.
      aiNoAiNote = t("ai_fallback", "e" to errorText(e))
      // A null provider gives a plain search; an error from it reaches the caller.
      Assistant.findInCatalog(q, local, null, settings.httpsOnly, search)
    }
