package com.weldera.chibiradio.data

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Fetches the vendor's feeds, images and update files. Every failure is a [FetchException]:
 * "offline" when [online] reports no network (nothing is sent), "network" for a transport error,
 * "http_<code>" for a refused answer, "size" when the body would pass the cap, "url" for an
 * address that can't be requested.
 */
class ServerFetch(
    private val http: OkHttpClient = RadioBrowserClient.defaultHttp(),
    private val online: () -> Boolean,
) : Fetcher {

    override fun bytes(url: String, max: Int): ByteArray = get(url) { body ->
        ByteArrayOutputStream().also { copy(body, max.toLong(), it) { _, _ -> } }.toByteArray()
    }

    /**
     * Downloads [url] to [file] through `<file>.part`, which is renamed into place only when
     * complete. [progress] gets the bytes so far and the announced total (-1 when unknown).
     * Returns the file's path.
     */
    fun toFile(url: String, file: File, maxBytes: Long, progress: (got: Long, total: Long) -> Unit): String {
        file.parentFile?.mkdirs()
        val part = File(file.path + ".part")
        try {
            get(url) { body -> part.outputStream().use { copy(body, maxBytes, it, progress) } }
            if (file.exists()) file.delete()
            if (!part.renameTo(file)) throw FetchException("write")
        } finally {
            part.delete()
        }
        return file.path
    }

    private fun <T> get(url: String, read: (ResponseBody) -> T): T {
        if (!online()) throw FetchException("offline")
        val req = runCatching { Request.Builder().url(url).header("User-Agent", USER_AGENT).build() }
            .getOrElse { throw FetchException("url") }
        try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw FetchException("http_${r.code}")
                return read(r.body ?: throw FetchException("network"))
            }
        } catch (e: FetchException) {
            throw e
        } catch (e: IOException) {
            throw FetchException("network")
        }
    }

    /** Copies at most [max] bytes; a body that announces or sends more fails with "size". */
    private fun copy(body: ResponseBody, max: Long, out: OutputStream, progress: (Long, Long) -> Unit) {
        val total = body.contentLength()
        if (total > max) throw FetchException("size")
        val buf = ByteArray(64 * 1024)
        var got = 0L
        body.byteStream().use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                got += n
                if (got > max) throw FetchException("size")
                out.write(buf, 0, n)
                progress(got, total)
            }
        }
    }
}
