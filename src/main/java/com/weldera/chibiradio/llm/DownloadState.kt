package com.weldera.chibiradio.llm

/** In-flight download progress. */
data class DownloadState(val file: String = "", val done: Long = 0, val total: Long = 0, val running: Boolean = false, val error: String = "")
