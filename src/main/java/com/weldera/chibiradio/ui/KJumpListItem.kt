/*
 * Wraps one row of a jump list so the list tracks which index holds focus and hands the shared
 * FocusRequester to only the row it targets.
 */
package com.weldera.chibiradio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged

class KJumpListItem(
    private val focusedIdx: MutableIntState,
    private val row: @Composable (Int, FocusRequester?) -> Unit,
    private val req: FocusRequester,
    private val target: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) = with(scope) {
        Box(
            Modifier.onFocusChanged {
                // hasFocus is true when the Box or any child holds focus; for example, focusing
                // row 3 stores 3 in focusedIdx.
                if (it.hasFocus) focusedIdx.intValue = i
            },
        ) {
            // All other rows get null; with target 5, only row 5 receives req.
            row(i, req.takeIf { i == target.intValue })
        }
    }
}
