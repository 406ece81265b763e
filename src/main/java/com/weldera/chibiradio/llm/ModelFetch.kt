package com.weldera.chibiradio.llm

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downloads a catalog model with HTTP Range resume and sha256 verification.
 * Bytes land in `<dest>.part`; a verified file is renamed into place, so
 * the real model path only ever holds a complete, checked artefact.
 */
object ModelFetch {

    /**
     * @param url override of [ModelSpec.url]; only URLs accepted by [allowedUrl] are fetched.
     */
    suspend fun fetch(
        m: ModelSpec,
        dest: File,
        url: String = m.url,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ) = withContext(Dispatchers.IO) {
        if (!allowedUrl(url)) throw DownloadException("host")
        dest.parentFile?.mkdirs()
        val part = File("${dest.path}.part")
        if (part.length() > m.sizeBytes) part.delete()    // corrupt: larger than ever expected
        var have = part.length()

        // A complete .part skips the request and goes straight to verification.
        if (have < m.sizeBytes) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "ChibiRadio")
                // E.g. 1048576 bytes on disk sends bytes=1048576-.
                if (have > 0) setRequestProperty("Range", "bytes=$have-")
            }
            try {
                val code = conn.responseCode
                if (code == 200 && have > 0) {            // server ignored Range: start over
                    have = 0L
                    part.delete()
                } else if (code != 200 && code != 206) {
                    throw DownloadException("http_$code")
                }
                // after redirects, a non-https URL must still be an allowed one
                if (conn.url.protocol != "https") {
                    if (!allowedUrl(conn.url.toString())) throw DownloadException("host")
                }
                // Appends only when resuming; after a restart have is 0 and the file is truncated.
                conn.inputStream.use { input ->
                    FileOutputStream(part, have > 0).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = have
                        var lastReport = 0L
                        while (true) {
                            coroutineContext.ensureActive()       // supports cancellation
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // More bytes than the catalog size fails at once instead of reading
                            // on.
                            if (done > m.sizeBytes) throw DownloadException("size")
                            // Reports every MiB (1 shl 20 bytes) and once at the exact end.
                            if (done - lastReport >= 1L shl 20 || done == m.sizeBytes) {
                                lastReport = done
                                progress(done, m.sizeBytes)
                            }
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
        }

        // A stream that ended early leaves .part short; reported as network so the worker retries
        // and resumes from it.
        if (part.length() != m.sizeBytes) throw DownloadException("network")
        if (!Sha256.matches(part, m.sha256)) {
            // Bad bytes would survive a resume, so the whole file is fetched again.
            part.delete()
            throw DownloadException("checksum")
        }
        dest.delete()
        if (!part.renameTo(dest)) throw DownloadException("space")
        // Also reached when .part was already complete and nothing was read, so a final progress
        // call always happens.
        progress(m.sizeBytes, m.sizeBytes)
    }

    /**
     * Plain http is accepted only for loopback hosts, and only with an explicit port, since both
     * prefixes end in a colon.
     */
    fun allowedUrl(u: String) =
        u.startsWith("https://huggingface.co/") ||
            u.startsWith("http://127.0.0.1:") || u.startsWith("http://localhost:")
}
