@file:JvmName("LlmEngineKt")

package com.weldera.chibiradio.llm

/** `<think>` strip: removes closed blocks, then a trailing unclosed open tag and
 * everything after it. No-op on a complete answer. */
fun cleanThinking(text: String): String = text
    .replace(Regex("(?s)<think>.*?</think>"), "")
    .replace(Regex("(?s)<think>.*$"), "")
    .trim()
