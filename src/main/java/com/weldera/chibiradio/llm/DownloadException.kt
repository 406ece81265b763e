package com.weldera.chibiradio.llm

import java.io.IOException

/** A download failure with a machine-readable [code]. */
class DownloadException(val code: String) : IOException(code)
