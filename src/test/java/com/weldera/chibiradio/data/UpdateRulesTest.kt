/*
 * Checks which feeds UpdateCheck.parse offers as updates and the order in which ApkVerdict rejects
 * a downloaded APK.
 */
package com.weldera.chibiradio.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Well formed, 64 hex characters, but it matches the test file's hash in no case.
     */
    private val sha = "ab".repeat(32)

    private fun feed(code: Int, url: String = "https://vendor.example/app/ChibiRadio-1.3.0.apk", hash: String = sha) =
        """{"android":{"versionName":"1.3.0","versionCode":$code,"url":"$url","sha256":"$hash"}}"""

    @Test
    fun onlyAStrictlyNewerWellFormedReleaseIsOffered() {
        // Offered only when versionCode is above the installed 12 and the url and hash pass;
        // another host, a query string or a short hash each give null.
        assertEquals(13, UpdateCheck.parse(feed(13), 12)?.versionCode)
        assertNull(UpdateCheck.parse(feed(12), 12))
        assertNull(UpdateCheck.parse(feed(13, url = "https://elsewhere.example/ChibiRadio-1.3.0.apk"), 12))
        assertNull(UpdateCheck.parse(feed(13, url = "https://vendor.example/app/ChibiRadio-1.3.0.apk?x=1"), 12))
        assertNull(UpdateCheck.parse(feed(13, hash = "abc"), 12))
    }

    @Test
    fun theHashIsCheckedBeforeTheSigner() {
        val apk = tmp.newFile("u.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val good = Hash.sha256(apk).uppercase()
        val certs = setOf("C1")
        // A wrong hash gives HASH_BAD even though the signer sets match.
        assertEquals(UpdState.HASH_BAD, ApkVerdict.of(apk, sha, true, certs, certs))
        assertEquals(UpdState.SIGN_BAD, ApkVerdict.of(apk, good, true, certs, setOf("C2")))
        // Two empty signer sets do not count as a match.
        assertEquals(UpdState.SIGN_BAD, ApkVerdict.of(apk, good, true, emptySet(), emptySet()))
        // An uppercase hash and signer names that differ only in case are accepted.
        assertEquals(UpdState.INSTALLING, ApkVerdict.of(apk, good, true, certs, setOf("c1")))
        // A missing file counts as a download error.
        assertEquals(UpdState.DOWNLOAD_ERROR, ApkVerdict.of(tmp.root.resolve("none.apk"), good, true, certs, certs))
    }
}
