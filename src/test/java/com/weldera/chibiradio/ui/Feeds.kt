package com.weldera.chibiradio.ui

import com.weldera.chibiradio.data.ServerFetch
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The vendor's feed hosts are fixed https names: this ServerFetch sends every request to [server]
 *  instead, keeping the path, which [files] answers (404 for the rest). */
fun feedsAt(server: MockWebServer, files: Map<String, ByteArray>): ServerFetch {
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            files[request.path]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
    }
    val http = OkHttpClient.Builder().addInterceptor { c ->
        c.proceed(c.request().newBuilder().url(c.request().url.newBuilder().scheme("http")
            .host(server.hostName).port(server.port).build()).build())
    }.build()
    return ServerFetch(http) { true }
}

/** PNG signature and a few bytes: what the caches' image check looks at. */
val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0)
