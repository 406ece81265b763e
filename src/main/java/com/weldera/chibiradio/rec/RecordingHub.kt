package com.weldera.chibiradio.rec

import kotlinx.coroutines.flow.MutableStateFlow

/** App-wide state of recordings, observed by the UI. */
object RecordingHub {
    /**
     * StateFlow drops values equal to the current one, so assign changed lists.
     */
    val active = MutableStateFlow<List<RecInfo>>(emptyList())
    /** Name of the last finished recording, if any. */
    val finished = MutableStateFlow<String?>(null)
    /** Counter bumped when recordings change. */
    val changed = MutableStateFlow(0)
}
