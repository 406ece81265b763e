/*
 * Raised when every server fails; IOException handlers also catch it.
 */
package com.weldera.chibiradio.data

import java.io.IOException

class RadioBrowserException(msg: String) : IOException(msg)
