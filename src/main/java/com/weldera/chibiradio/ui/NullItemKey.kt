/*
 * Supplies null for any item and ignores the argument it receives.
 */
package com.weldera.chibiradio.ui

import kotlin.jvm.internal.Lambda

object NullItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(`it`: Any?): Nothing? {
        return null
    }
}
