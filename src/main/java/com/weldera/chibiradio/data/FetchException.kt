/*
 * Carries a short failure kind as an IOException whose message is that same kind.
 */
package com.weldera.chibiradio.data

import java.io.IOException

class FetchException(val kind: String) : IOException(kind)
