package com.weldera.chibiradio.ui

import com.weldera.chibiradio.ai.Assistant

/** Translates the text into the target language with the assistant. */
internal suspend fun AppViewModel.aiTranslate(text: String, target: String): String =
  Assistant.translate(provider("translate"), text, target)
