package com.weldera.chibiradio.rec

/** Non-recoverable recording error. */
class FatalRecError(msg: String) : Exception(msg)
