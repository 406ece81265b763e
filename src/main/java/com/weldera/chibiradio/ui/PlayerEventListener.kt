package com.weldera.chibiradio.ui

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.extractor.metadata.id3.TextInformationFrame

/** Keeps the view model in sync with the player: a full state sync on every event,
 *  error reporting, and the current track title. */
internal class PlayerEventListener(private val model: AppViewModel) : Player.Listener {
    /**
     * Each event batch triggers a full resync of model state.
     */
    override fun onEvents(player: Player, events: Player.Events) = model.syncState()

    override fun onPlayerError(error: PlaybackException) = model.onError()

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        model.now.player(mediaMetadata.title?.toString())
        model.updateTitle()
    }

    /** Takes the title from ICY stream info and ID3 TIT2 frames. */
    override fun onMetadata(metadata: Metadata) {
        // Each matching entry updates the title, so the last one in the batch wins.
        for (i in 0 until metadata.length()) {
            val track = when (val entry = metadata[i]) {
                is IcyInfo -> entry.title
                is TextInformationFrame -> if (entry.id == "TIT2") entry.values.firstOrNull() else null
                else -> null
            }
            track?.let {
                model.now.player(it)
                model.updateTitle()
            }
        }
    }
}
