package com.weldera.chibiradio

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions.ScrollBy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowViewRootImpl
import java.io.File
import java.time.Duration

/**
 * The host side of ./start, not a test (surefire's default run leaves it out; the start profile runs
 * it alone). It launches MainActivity from the app's manifest and resources under Robolectric with
 * the launch extras and steps that ./start wrote, one a line, to the file named by -Dstart.file:
 * name=value is a launch extra; key:K presses a key (MENU, DPAD_DOWN, 5 ...), tap:T taps the node
 * showing exactly T, else the first that contains T, scrolled into view; type:T types T into the
 * focused field; wait:N lets N seconds pass. Then it
 * writes the texts on screen to screen.txt and a PNG of each window to screen.png (screen-1.png ...
 * for dialogs and sheets) beside that file. Stations play as on a phone: MP3 through [HostMp3], heard
 * through [PacedAudioTrack] at the stream's rate.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A small phone, 320 dp wide: wider, Robolectric never gets idle once a text field in a dialog has the
// focus (robolectric issue 8460).
@Config(qualifiers = "w320dp-h720dp-xhdpi", shadows = [PacedAudioTrack::class])
class StartHost {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun start() {
        val file = File(System.getProperty("start.file") ?: error("-Dstart.file is not set"))
        val lines = file.readLines().filter { it.isNotBlank() }
        val step = Regex("(key|tap|type|wait):(.*)", RegexOption.DOT_MATCHES_ALL)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        lines.filter { !step.matches(it) && '=' in it }
            .forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        phone()
        HostMp3.install()
        // The clocks move only in pass(). Left to advance on its own, the rule would pump frames at each
        // tap and read until Compose is idle, which it is not while the visualizer draws a playing
        // station; the looper's clock would stand still meanwhile, until the station stalled.
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(intent).use { sc ->
            pass(1.0)
            for (l in lines) {
                val (op, arg) = step.matchEntire(l)?.destructured ?: continue
                runCatching {
                    when (op) {
                        "key" -> {
                            val code = KeyEvent::class.java.getField("KEYCODE_" + arg.trim().uppercase().removePrefix("KEYCODE_")).getInt(null)
                            // Through the top window's ViewRootImpl (a dialog's when one is open), as Android
                            // delivers keys: it leaves touch mode and moves the focus when no view takes the key.
                            sc.onActivity {
                                val wm = WindowManagerGlobal.getInstance()
                                val root = wm.getRootView(wm.viewRootNames.last()).viewRootImpl
                                // The top window has the focus, as on a phone; Robolectric gives it to the activity's only.
                                Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(true)
                                root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                                root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                            }
                        }
                        "tap" -> reach(arg).performClick()
                        "type" -> rule.onAllNodes(isFocused() and hasSetTextAction())[0].performTextInput(arg)
                        "wait" -> pass(arg.trim().toDouble())
                    }
                }.onFailure { println("start: $l: ${it.message?.lineSequence()?.firstOrNull()}") }
                pass(0.3)
            }
            val roots = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false)
            val texts = ArrayList<String>()
            roots.forEach { collect(it, texts) }
            File(file.parentFile, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
            println(texts.joinToString("\n"))
            // Each window (the activity's, then dialogs and sheets) drawn to a bitmap.
            val wm = WindowManagerGlobal.getInstance()
            wm.viewRootNames.map { wm.getRootView(it) }.filter { it.width > 0 && it.height > 0 }.forEachIndexed { i, v ->
                val png = File(file.parentFile, if (i == 0) "screen.png" else "screen-$i.png")
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    /** What a person's phone has and Robolectric leaves out: the user allowed installs from the app, 64 GB
     *  of storage with 20 GB free, 6 GB of memory, Wi-Fi that reaches the internet, and the providers that a
     *  phone creates as the app starts. */
    private fun phone() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Android creates the app's providers as the process starts; androidx.startup's sets up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        ShadowStatFs.registerStats("/", 16 shl 20, 5 shl 20, 5 shl 20)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6L shl 30; availMem = 3L shl 30 })
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED).forEach { shadowOf(caps).addCapability(it) }
        })
    }

    /** Alarms that fall due go off, as on a phone (Robolectric keeps them until a test fires one). */
    private fun fireDueAlarms() {
        val am = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(AlarmManager::class.java))
        am.scheduledAlarms.filter {
            it.triggerAtMs <= if (it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
        }.forEach { am.fireAlarm(it) }
    }

    /** The node whose text is [text], else the first that contains it. */
    private fun find(text: String) = listOf(false, true).map { rule.onAllNodesWithText(text, substring = it) }
        .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)

    /** The node showing [text], brought into view as a finger scrolls: the list around it, or while no row
     *  shows it yet the first list that can move on, scrolls a step, then the clocks run (Compose's own
     *  scroll actions wait for the scroll's animation, which the stopped clock never ends). */
    private fun reach(text: String): SemanticsNodeInteraction {
        repeat(40) {
            val node = find(text)
            val n = node?.fetchSemanticsNode()
            val list = if (n != null) generateSequence(n.parent) { it.parent }.firstOrNull { ScrollBy in it.config }
            else rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().firstOrNull {
                it.config.getOrNull(VerticalScrollAxisRange)?.run { value() < maxValue() } == true
            }
            val view = list?.boundsInRoot ?: return node ?: error("nothing shows \"$text\"")
            // How far the node's edges lie outside the list, across and down.
            fun out(at: Float, size: Int, lo: Float, hi: Float) =
                if (at < lo) at - lo else if (at + size > hi) minOf(at - lo, at + size - hi) else 0f
            val dx = if (n == null) 0f else out(n.positionInRoot.x, n.size.width, view.left, view.right)
            val dy = if (n == null) view.height * 0.8f else out(n.positionInRoot.y, n.size.height, view.top, view.bottom)
            if (dx == 0f && dy == 0f) return node!!
            rule.runOnUiThread { list.config[ScrollBy].action?.invoke(dx, dy) }
            // Until the list has stopped: a tap on a moving list only stops it.
            pass(1.0)
        }
        return find(text) ?: error("nothing shows \"$text\"")
    }

    /** Lets [seconds] pass on the main looper and the compose clock, in real time, so that the
     *  network threads' answers arrive and are shown. The looper's clock moves in steps of 10 ms: the
     *  player's thread works once every 10 ms of it, decoding a frame or so each time. */
    private fun pass(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            repeat(10) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
            fireDueAlarms()
            host.runStartedServices()
            rule.mainClock.advanceTimeBy(100)
        }
    }

    /** The texts of [n] and its children, in the order drawn, each once. */
    private fun collect(n: SemanticsNode, out: MutableList<String>) {
        (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }
            ?: n.config.getOrNull(SemanticsProperties.Text) ?: emptyList())
            .map { it.text }.filter { it.isNotBlank() && out.lastOrNull() != it }.forEach { out.add(it) }
        n.children.forEach { collect(it, out) }
    }
}
