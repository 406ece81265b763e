package com.weldera.chibiradio.llm

/** Whether a model variant fits this device. */
enum class Fit { GOOD, TIGHT, TOO_BIG, NO_SPACE }
