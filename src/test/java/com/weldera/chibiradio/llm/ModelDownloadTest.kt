/*
 * Covers the on-device model: ModelFetch's resumable download with its size and hash checks, the
 * WorkManager job queued and cancelled through AppViewModel, device mode refused while the engine
 * is unavailable even with the file in place, and the settings card showing the refusal and the
 * progress. The fetch helper turns each DownloadException into its code so outcomes compare as
 * strings, and WorkManager is initialized on demand for the tests that queue work.
 */
package com.weldera.chibiradio.llm

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.weldera.chibiradio.HostRule
import com.weldera.chibiradio.MainActivity
import com.weldera.chibiradio.ai.aiVm
import com.weldera.chibiradio.ai.settle
import com.weldera.chibiradio.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/** The on-device model: the download the worker runs (ModelFetch: resumed, checked by size and hash),
 *  the job queued and cancelled through AppViewModel, the device mode refused without the engine, and
 *  the settings card telling why and how far the download is. */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Returns null on success or the DownloadException's code; an exception of any other type
     * fails the cast.
     */
    private fun fetch(m: ModelSpec, dest: File, url: String = "http://localhost:${server.port}/m.gguf", progress: (Long, Long) -> Unit = { _, _ -> }) =
        runCatching { runBlocking { ModelFetch.fetch(m, dest, url, progress) } }
            .exceptionOrNull()?.let { (it as DownloadException).code }

    /**
     * WorkManager is initialized only if nothing has initialized it yet, using a default
     * configuration.
     */
    private fun workManager() = RuntimeEnvironment.getApplication().also {
        if (!WorkManager.isInitialized()) WorkManager.initialize(it, Configuration.Builder().build())
    }

    @Test
    fun aModelIsResumedAfterACutAndKeptOnlyWhenItsHashMatches() {
        // Three MiB of patterned bytes, hashed so the spec's sha256 matches them exactly.
        val bytes = ByteArray(3 shl 20) { (it * 7).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val m = ModelCatalog.default.copy(file = "t.gguf", sizeBytes = bytes.size.toLong(), sha256 = sha)
        val dir = RuntimeEnvironment.getApplication().filesDir
        val dest = File(dir, "t.gguf")
        // The first reply holds only the first MiB, the second is a 206 with the remaining 2 MiB,
        // and the third is a full-size body of zeros for the bad-hash case.
        server.enqueue(MockResponse().setBody(Buffer().write(bytes, 0, 1 shl 20)))
        server.enqueue(MockResponse().setResponseCode(206).setBody(Buffer().write(bytes, 1 shl 20, 2 shl 20)))
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(bytes.size))))

        // The short first body fails as network and leaves the partial data for the resume.
        assertEquals("network", fetch(m, dest))
        var last = 0L to 0L
        assertEquals(null, fetch(m, dest) { d, t -> last = d to t })
        // The first request asks from zero; the second resumes at 1048576.
        assertEquals(listOf(null, "bytes=${1 shl 20}-"), List(2) { server.takeRequest().getHeader("Range") })
        assertArrayEquals(bytes, dest.readBytes())
        // The last progress report has done equal to total, both the full size.
        assertEquals(m.sizeBytes to m.sizeBytes, last)
        assertFalse(File("${dest.path}.part").exists())

        val bad = File(dir, "u.gguf")
        // Zeros of the right size fail the hash, and neither the file nor its .part is left.
        assertEquals("checksum", fetch(m.copy(file = "u.gguf"), bad))
        assertFalse(bad.exists() || File("${bad.path}.part").exists())
        // A url on another host is refused with the code "host".
        assertEquals("host", fetch(m, bad, "http://example.test/m.gguf"))
    }

    @Test
    fun theDownloadJobIsQueuedAndCancelledAndTheDeviceModeIsRefusedWithoutTheEngine() {
        val ctx = workManager()
        val vm = aiVm()
        vm.settings.aiMode = "device"
        fun job() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(ModelDownloadWorker.WORK).get().single().state

        vm.downloadModel()
        // Queuing marks the download active for the selected model right away.
        assertTrue(vm.llm.download.value.run { active && file == vm.llmModel.file })
        assertFalse(job().isFinished)
        vm.cancelDownload()
        settle { job() == WorkInfo.State.CANCELLED }
        assertFalse(vm.llm.download.value.active)

        // An empty file of the exact size counts as installed, so the refusal below comes from the
        // engine, not from a missing model.
        val f = vm.llm.fileOf(vm.llmModel).apply { parentFile!!.mkdirs() }
        RandomAccessFile(f, "rw").use { it.setLength(vm.llmModel.sizeBytes) }
        assertTrue(vm.llm.isInstalled(vm.llmModel))
        assertNotNull(vm.deviceReason())
        // While the engine is refused, gate() gives device_na and AI stays off.
        assertEquals("device_na", vm.gate())
        assertFalse(vm.aiEnabled())
        var said = ""
        vm.testDevice { said = it }
        settle { said.isNotEmpty() }
        assertEquals(vm.t("ai_err_device_fail"), said)
        vm.deleteModel()
        assertFalse(f.exists())
    }

    @Test
    fun theDeviceCardNamesTheRefusalAndTheDownloadsState() {
        val intent = Intent(workManager(), MainActivity::class.java).putExtra("aimode", "device").putExtra("t", "settings")
        ActivityScenario.launch<MainActivity>(intent).use { sc ->
            lateinit var vm: AppViewModel
            sc.onActivity { vm = it.vm }
            // The card builds its refusal text from deviceReason and still says the model is not
            // installed.
            rule.onNodeWithText(vm.t("dev_na_" + vm.deviceReason())).assertExists()
            rule.onNodeWithText(vm.t("dev_not_installed")).assertExists()
            sc.onActivity { vm.downloadModel() }
            // Progress starts at 0 of the model's size in MB.
            rule.onNodeWithText(vm.t("dev_progress", "d" to 0, "t" to vm.llmModel.sizeMb)).assertExists()
            sc.onActivity { vm.cancelDownload() }
        }
    }
}
