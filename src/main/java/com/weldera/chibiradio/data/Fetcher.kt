package com.weldera.chibiradio.data

/** Загружает не более max байт по адресу url. */
fun interface Fetcher {
    fun bytes(url: String, max: Int): ByteArray
}
