package com.weldera.chibiradio.data

import java.io.File

object ApkVerdict {
    /** The gates in order: file present -> hash matches -> PM accepted the signature -> and, defense in
     * depth, the staged APK's signer really matches the running app's signer. */
    fun of(
        file: File,
        expectedSha: String,
        packageOk: Boolean,
        installedCerts: Set<String>,
        apkCerts: Set<String>,
    ): UpdState = when {
        // Order matters: a missing file is a download error, and signer checks only run on a file
        // whose hash matched.
        !file.exists() -> UpdState.DOWNLOAD_ERROR
        !Hash.matches(Hash.sha256(file), expectedSha) -> UpdState.HASH_BAD
        // Both conditions must hold, or the result is SIGN_BAD.
        packageOk && Signatures.sameSigner(installedCerts, apkCerts) -> UpdState.INSTALLING
        else -> UpdState.SIGN_BAD
    }
}
