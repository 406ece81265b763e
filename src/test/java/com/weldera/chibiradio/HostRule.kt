package com.weldera.chibiradio

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.weldera.chibiradio.player.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import kotlin.coroutines.ContinuationInterceptor

/** The host's part that Robolectric leaves out: Android creates a bound service and hands its binder
 *  to the caller. Here PlaybackService is created and its binder is what the app's MediaController
 *  gets when it binds; and each test gets its own Application in the view models too. Put it before
 *  the rule that launches MainActivity. */
class HostRule : ExternalResource() {
    private var service: ServiceController<PlaybackService>? = null

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Native graphics fills its JNI class cache (JniConstants) on first use; two app threads at once abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        // Android runs one Application a process; Robolectric makes one a test, but the view-model factory
        // keeps the first in a static, and AppViewModel would read an earlier test's files and settings.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // So does Compose's main dispatcher with the first test's Choreographer, whose clock Robolectric has reset
        // since (robolectric issue 9043): a later test's Compose rule may then never get idle.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        for (o in listOf(ui, ReflectionHelpers.getField<Any>(ui, "frameClock"))) ReflectionHelpers.setField(o, "choreographer", Choreographer.getInstance())
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) ReflectionHelpers.setField(ui, f, false)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        val sc = Robolectric.buildService(PlaybackService::class.java, intent).create().also { service = it }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), sc.get().onBind(intent))
        // A phone on a network: its active network reaches the internet, which the app checks before it
        // asks the vendor's feeds (AppViewModel.online); Robolectric's has no such capability.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    // The session is released with the service, as when Android ends it.
    override fun after() { service?.destroy() }

    private val started = HashMap<String, ServiceController<out Service>>()
    private val lastStart = HashMap<String, Int>()
    private var startId = 0

    /** What Android does with the services the app starts (Robolectric only notes the intents): it creates
     *  each once and hands it each start, and ends one that stops itself or is stopped, unless it is bound
     *  (PlaybackService). The tests drive their services by hand; ./start's host calls this. */
    fun runStartedServices() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val sc = if (name == PlaybackService::class.java.name) service!! else started.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            lastStart[name] = ++startId
            sc.withIntent(intent).startCommand(0, startId)
        }
        while (true) started.remove(shadowOf(app).nextStoppedService?.component?.className ?: break)?.destroy()
        started.entries.removeIf { (name, sc) ->
            shadowOf(sc.get()).run { isStoppedBySelf || stopSelfId == lastStart[name] }.also { if (it) sc.destroy() }
        }
    }
}
