/*
 * Writes a recording to shared storage, then keeps or discards it. On API 29 and above, open()
 * inserts a pending MediaStore audio row under Music/ChibiRadio. Older releases get a file in the
 * app's external Music/ChibiRadio directory, under a name not already taken. finish() works from
 * the uri, file and name that open() stored: it publishes or deletes the entry and saves any
 * markers under that name.
 */
package com.weldera.chibiradio.rec

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** Subfolder of Music that recordings are written to; finish() publishes or deletes the pending entry. */
const val REC_FOLDER = "ChibiRadio"

class MediaStoreSink(private val context: Context) : RecordingSink {
    /**
     * Set only by the API 29+ branch of open(); finish() checks it to choose between the
     * MediaStore and plain-file cleanup.
     */
    var uri: Uri? = null; private set
    private var file: File? = null
    /**
     * The name actually used, which before API 29 may carry a counter suffix; displayName() and
     * the saved markers both rely on it.
     */
    private var name = ""

    override fun open(fileName: String, mime: String): OutputStream {
        name = fileName
        if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Audio.Media.MIME_TYPE, mime)
                put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/$REC_FOLDER")
                // The pending flag keeps the entry hidden from other apps until finish() clears
                // it.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            val out = context.contentResolver
                .insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv)
                ?: throw FatalRecError("cannot create file")
            uri = out
            return context.contentResolver.openOutputStream(out, "")
                ?: throw FatalRecError("cannot open file")
        } else {
            val dir = File(
                context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                REC_FOLDER,
            )
            dir.mkdirs()
            // A name already taken gets " (1)", " (2)"… before its extension, as the media store does.
            var n = 0
            while (File(dir, name).exists())
                // Each candidate is built from the original fileName, so "a.mp3" becomes "a
                // (1).mp3" and then "a (2).mp3", never "a (1) (2).mp3".
                name = "${fileName.substringBeforeLast('.')} (${++n}).${fileName.substringAfterLast('.')}"
            file = File(dir, name)
            return FileOutputStream(file!!, /* append = */ true)
        }
    }

    override fun displayName() = name

    override fun finish(ok: Boolean, markers: List<TrackMarker>) {
        val u = uri
        if (Build.VERSION.SDK_INT >= 29 && u != null) {
            if (ok) {
                context.contentResolver.update(u, ContentValues().apply {
                    put(MediaStore.Audio.Media.IS_PENDING, 0)
                }, null, null)
            } else {
                context.contentResolver.delete(u, null, null)
            }
        } else {
            if (!ok) file?.delete()
        }
        // Store track markers only for a successful recording.
        if (ok && markers.isNotEmpty()) Tracks.saveMarkers(context, name, markers)
    }
}
