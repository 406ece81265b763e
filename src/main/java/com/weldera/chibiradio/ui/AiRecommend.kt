package com.weldera.chibiradio.ui

import com.weldera.chibiradio.ai.Assistant
import com.weldera.chibiradio.data.Station

/** Asks the assistant to explain up to four recommendations; empty text on failure. */
internal suspend fun AppViewModel.explainRecommendations(recs: List<Pair<Station, List<String>>>): String =
  try { Assistant.explain(provider("recommend"), recs.take(4), lang) } catch (e: Throwable) { "" }
