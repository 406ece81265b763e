package com.weldera.chibiradio.llm

/** In-flight download progress. */
data class DownloadState(val file: String = "", val downloaded: Long = 0, val total: Long = 0, val active: Boolean = false, val code: String = "")
