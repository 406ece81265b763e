package com.weldera.chibiradio.ui

/**
 * Wraps vm.online() as a function value, evaluated on every call.
 */
internal class ServerFetch(private val vm: AppViewModel) : () -> Boolean {
        override fun invoke() = vm.online()
    }
