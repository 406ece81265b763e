/*
 * Exposes the view model's online() check as a callable Boolean function.
 */
package com.weldera.chibiradio.ui

internal class OnlineProvider(private val vm: AppViewModel) : () -> Boolean {
        override fun invoke() = vm.online()
    }
