package com.weldera.chibiradio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.weldera.chibiradio.player.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host's part that Robolectric leaves out: Android creates a bound service and hands its binder
 *  to the caller. Here PlaybackService is created and its binder is what the app's MediaController
 *  gets when it binds. Put it before the rule that launches MainActivity. */
class HostRule : ExternalResource() {
    private var service: ServiceController<PlaybackService>? = null

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        val sc = Robolectric.buildService(PlaybackService::class.java, intent).create().also { service = it }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), sc.get().onBind(intent))
    }

    // The session is released with the service, as when Android ends it; the settings a test chose
    // (the profile) are dropped, so the next test starts as a fresh install.
    override fun after() {
        service?.destroy()
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("settings", 0).edit().clear().commit()
    }
}
