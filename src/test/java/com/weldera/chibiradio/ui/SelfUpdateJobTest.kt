package com.weldera.chibiradio.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import com.weldera.chibiradio.HostRule
import com.weldera.chibiradio.data.Hash
import com.weldera.chibiradio.data.UpdState
import com.weldera.chibiradio.update.SelfUpdate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SelfUpdateJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    // the player service the view model connects to while the looper runs
    @get:Rule val host = HostRule()

    @After fun stop() = server.shutdown()

    @Test fun theOfferedReleaseIsDownloadedCheckedAndOnlyThenHandedToTheInstaller() {
        val apk = "a release build".toByteArray()
        // what the last check of the version feed left behind
        File(app.filesDir, "updates").mkdirs()
        File(app.filesDir, "updates/version.json").writeText("""{"android":{"versionName":"1.3.0","versionCode":13,
            "url":"https://vendor.example/dl/apps/chibiradio/ChibiRadio-1.3.0.apk","sha256":"${Hash.sha256(apk)}"}}""")
        val vm = AppViewModel(app)
        assertEquals(UpdState.AVAILABLE, vm.updState)
        fun settle() {
            val end = System.currentTimeMillis() + 10_000
            while (vm.updState in setOf(UpdState.CHECKING, UpdState.DOWNLOADING) && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        fun internet(on: Boolean) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // without a network nothing is asked, and the offered release stays
        internet(false)
        vm.checkUpdates()
        settle()
        assertEquals(UpdState.OFFLINE to 13, vm.updState to vm.update?.versionCode)

        vm.installUpdate()
        assertEquals(UpdState.NEED_PERMISSION, vm.updState)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // a device lets the user allow it only for an app that asks for the permission
        assertTrue(Manifest.permission.REQUEST_INSTALL_PACKAGES in
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        // the feed's fixed host, pointed at this machine
        vm.update = vm.update!!.copy(url = server.url("/dl/ChibiRadio-1.3.0.apk").toString())
        internet(true)
        vm.installUpdate()
        settle()
        assertEquals(100, vm.updProgress)
        // the hash matches, but these bytes are no APK signed like the running app: refused, deleted
        assertEquals(UpdState.SIGN_BAD, vm.updState)
        val file = File(SelfUpdate.downloadDir(app), "ChibiRadio-1.3.0.apk")
        assertFalse(file.exists())
        assertEquals(null, shadowOf(app).nextStartedActivity)

        // a file that passed goes to the system installer through the app's FileProvider
        file.writeBytes(apk)
        assertTrue(SelfUpdate.launchInstaller(app, file))
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("content://${app.packageName}.updates/updates/ChibiRadio-1.3.0.apk", i.dataString)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
