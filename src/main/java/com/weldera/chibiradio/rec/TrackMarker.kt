package com.weldera.chibiradio.rec

/** A title change in a recording: byte [offset] of the audio, [timeSec] since the start. */
data class TrackMarker(val offset: Long, val timeSec: Double, val title: String)
