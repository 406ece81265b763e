package com.weldera.chibiradio.ui

/** Stan odtwarzania UI. */
enum class PlayState { IDLE, CONNECTING, PLAYING, PAUSED, ERROR }
