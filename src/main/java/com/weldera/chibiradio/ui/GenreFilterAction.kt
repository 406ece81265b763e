/*
 * Callback that applies genre g as the filter and closes the genre sheet.
 */
package com.weldera.chibiradio.ui

internal class GenreFilterAction(private val vm: AppViewModel, private val g: String) : () -> Unit {
    override fun invoke() {
        vm.genreFilter = g; vm.genreSheet = false
    }
}
