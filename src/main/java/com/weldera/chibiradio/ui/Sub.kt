package com.weldera.chibiradio.ui

/** Which sub-panel is open, or [NONE]. */
enum class Sub { NONE, AI, ABOUT, AI_LOG }
