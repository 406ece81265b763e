/*
 * Lists the AI server's model names; kind "openai" uses the OpenAI-style client, any other uses
 * Ollama with both urls.
 */
package com.weldera.chibiradio.ui

import com.weldera.chibiradio.ai.OllamaProvider
import com.weldera.chibiradio.ai.OpenAiCompatibleProvider

internal suspend fun AppViewModel.fetchModels(url: String, extra: String): Result<List<String>> = runCatching {
    if (settings.aiServerKind == "openai") OpenAiCompatibleProvider(url, "", "", false).listModels()
    else OllamaProvider(listOf(url, extra), "").listModels()
}
