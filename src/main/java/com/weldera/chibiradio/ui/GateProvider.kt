/*
 * Exposes the view model's gate() result as a callable function object.
 */
package com.weldera.chibiradio.ui

internal class GateProvider(private val vm: AppViewModel) : () -> String? {
        override fun invoke() = vm.gate()
    }
