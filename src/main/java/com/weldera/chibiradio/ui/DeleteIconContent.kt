/*
 * Draws the delete icon, labelled with vm.t("delete") for accessibility, as the content of an icon
 * button.
 */
package com.weldera.chibiradio.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class DeleteIconContent(
    private val vm: AppViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Ic.delete, vm.t("delete"), tint = C.muted)
    }
}
