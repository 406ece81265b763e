/*
 * A one-argument function that ignores its argument and returns null.
 */
package com.weldera.chibiradio.ui

import kotlin.jvm.internal.Lambda

object NullItemContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(`it`: Any?): Nothing? {
        return null
    }
}
