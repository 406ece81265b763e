package com.weldera.chibiradio.ui

/** Which layout to use. */
enum class UiProfile { PHONE, KEYPAD, LARGE }
