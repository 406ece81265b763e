package com.weldera.chibiradio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The host side of ./start, not a test (surefire's default run leaves it out; the start profile runs
 * it alone). It launches MainActivity from the app's manifest and resources under Robolectric with
 * the launch extras and steps that ./start wrote, one a line, to the file named by -Dstart.file:
 * name=value is a launch extra; key:K presses a key (MENU, DPAD_DOWN, 5 ...), tap:T taps the first
 * node showing text T, type:T types T into the focused field, wait:N lets N seconds pass. Then it
 * writes the texts on screen to screen.txt and a PNG of each window to screen.png (screen-1.png ...
 * for dialogs and sheets) beside that file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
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
        ActivityScenario.launch<MainActivity>(intent).use { sc ->
            pass(1.0)
            for (l in lines) {
                val (op, arg) = step.matchEntire(l)?.destructured ?: continue
                runCatching {
                    when (op) {
                        "key" -> {
                            val code = KeyEvent::class.java.getField("KEYCODE_" + arg.trim().uppercase().removePrefix("KEYCODE_")).getInt(null)
                            // Through the window's ViewRootImpl, as Android delivers keys: it leaves touch
                            // mode and moves the focus when no view takes the key.
                            sc.onActivity {
                                val root = it.window.decorView.viewRootImpl
                                root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                                root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                            }
                        }
                        "tap" -> rule.onAllNodesWithText(arg, substring = true)[0].performClick()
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

    /** Lets [seconds] pass on the main looper and the compose clock, in real time, so that the
     *  network threads' answers arrive and are shown. */
    private fun pass(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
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
