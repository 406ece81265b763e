/*
 * Declares twelve updater states as a plain enum, with no data or methods.
 */
package com.weldera.chibiradio.data

/**
 * Where the updater is.
 */
enum class UpdState {
    IDLE, CHECKING, LATEST, AVAILABLE, OFFLINE, CHECK_ERROR,
    DOWNLOADING, DOWNLOAD_ERROR, HASH_BAD, SIGN_BAD,
    NEED_PERMISSION, INSTALLING,
}
