package com.weldera.chibiradio.ui

import android.content.Context
import android.content.Intent
import com.weldera.chibiradio.rec.Tracks

// Aufnahme-Datei über das System in einer Player-App öffnen; Fehler werden ignoriert.
internal fun KRecordOpenAction(ctx: Context, f: Tracks.RecFile) = {
    runCatching {
        // NEW_TASK lets a non-Activity ctx start the player; the read grant lets it open the URI.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(f.uri, "audio/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
    Unit
}
