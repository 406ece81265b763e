package com.weldera.chibiradio.data

/** User-Agent sent with every radio-browser API request. */
const val USER_AGENT = "ChibiRadio/1.1"
