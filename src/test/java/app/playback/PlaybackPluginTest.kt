package app.playback

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Bundle
import com.example.tv_king.MainActivity
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import com.renrelix.tvking.PlaybackForegroundService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlaybackPluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    private fun device(edition: String? = null, touch: Boolean = true, leanback: Boolean = false, tv: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch)
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, leanback)
        pm.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            edition?.let { Bundle().apply { putString("com.sevenmotion.zuno.EDITION", it) } }
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(
            if (tv) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL,
        )
    }

    private fun start(): BinaryMessenger {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get().flutterEngine.dartExecutor.binaryMessenger
    }

    @After
    fun tearDown() {
        controller?.takeIf { !it.get().isDestroyed }?.destroy()
    }

    @Test
    fun castCapabilityAnswersMobilePlayback() {
        device()
        assertEquals(true, start().call(CAPABILITY, "isMobile", null).value)
    }

    @Test
    fun mobileGating() {
        fun mobile(): Boolean {
            val engine = FlutterEngine(app)
            engine.plugins.add(PlaybackPlugin())
            val d = engine.dartExecutor.binaryMessenger
            val answer = d.call(CAPABILITY, "any", null).value as Boolean
            assertEquals(answer, d.hasHandler(PIP))
            engine.destroy()
            return answer
        }
        device(edition = "mobile"); assertTrue(mobile())
        device(edition = "tv"); assertFalse(mobile())
        device(tv = true); assertFalse(mobile())
        device(leanback = true); assertFalse(mobile())
        device(touch = false); assertFalse(mobile())
    }

    @Test
    fun backgroundAudioServiceOnMobile() {
        device()
        val d = start()
        val texts = mapOf("title" to "T", "body" to "B", "stopLabel" to "Stop", "channelName" to "CN", "channelDesc" to "CD")
        assertEquals(true, d.call(PIP, "startBackgroundAudio", texts).value)
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(PlaybackForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("B", n.extras.getString(Notification.EXTRA_TEXT))
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId)
        assertEquals("CN" to "CD", channel.name to channel.description)
        assertEquals("Stop", n.actions.single().title)
        service.onStartCommand(shadowOf(n.actions.single().actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)

        assertNull(d.call(PIP, "stopBackgroundAudio", null).value)
        assertEquals(PlaybackForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("notImplemented", d.call(PIP, "other", null).kind)
        controller!!.destroy()
        assertEquals(PlaybackForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun startPassesTitleDefaultAndOnlyGivenTexts() {
        PlaybackPlugin.handleMethodCall(app, MethodCall("startBackgroundAudio", mapOf("body" to "B")), BinaryMessenger.Reply())
        val extras = shadowOf(app).nextStartedService.extras!!
        assertEquals(listOf("Zuno", "B", null), listOf("title", "body", "stopLabel").map { extras.getString(it) })
    }

    @Test
    fun multicastLockTakenReleasedAndReleasedOnDetach() {
        device()
        val d = start()
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        assertEquals(true, d.call(MULTICAST, "acquire", null).value)
        assertEquals(1, wifi.activeLockCount)
        assertEquals(false, d.call(MULTICAST, "release", null).value)
        assertEquals(0, wifi.activeLockCount)
        d.call(MULTICAST, "acquire", null)
        controller!!.destroy()
        assertEquals(0, wifi.activeLockCount)
        assertFalse(d.hasHandler(MULTICAST))
    }

    @Test
    fun castHelperAttachedOnMobileAndDisposedOnDetachAndConfigChange() {
        device()
        val d = start()
        val session = CastContext.getSharedInstance(app).sessionManager.connect(CastDevice("id", "Salon"))
        assertEquals("Salon", d.call(CAST, "getSession", null).value)
        assertEquals(true, d.call(CAST, "loadMedia", mapOf("url" to "http://x/a.m3u8", "positionMs" to 5000)).value)
        assertEquals("http://x/a.m3u8", session.remoteMediaClient!!.mediaInfo!!.contentId)
        controller!!.destroy()
        assertFalse(d.hasHandler(CAST))

        val engine = FlutterEngine(app)
        val plugin = PlaybackPlugin()
        engine.plugins.add(plugin)
        engine.plugins.attachToActivity(controller!!.get())
        val m = engine.dartExecutor.binaryMessenger
        assertTrue(m.hasHandler(CAST))
        plugin.onDetachedFromActivityForConfigChanges()
        assertFalse(m.hasHandler(CAST) || m.hasHandler(MULTICAST))
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(controller!!.get()))
        assertTrue(m.hasHandler(CAST))
        engine.destroy()
    }

    companion object {
        const val CAPABILITY = "com.sevenmotion.zuno/cast-capability"
        const val PIP = "com.renrelix.tvking/pip"
        const val MULTICAST = "com.renrelix.tvking/multicast"
        const val CAST = "com.renrelix.tvking/cast"
    }
}
