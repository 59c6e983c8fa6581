package com.example.tv_king

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.util.Rational
import android.view.KeyEvent
import com.renrelix.native_video_player.logic.AppForeground
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(pip: Boolean = true): MainActivity {
        val pm = RuntimeEnvironment.getApplication().packageManager
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, pip)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    private val MainActivity.dart get() = flutterEngine.dartExecutor.binaryMessenger

    private fun MainActivity.key(action: Int, code: Int) = dispatchKeyEvent(KeyEvent(action, code))

    @After
    fun tearDown() {
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.destroy()
    }

    @Test
    fun fieldKeysSendMoveWhileEnabled() {
        val a = start()
        assertEquals(true, a.dart.call(FIELD, "setEnabled", true).value)
        assertTrue(a.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertTrue(a.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP))
        assertTrue(a.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf("move up", "move down"), a.dart.invoked(FIELD).map { it.toString() })
    }

    @Test
    fun fieldKeysOnlyCarouselKeysConsumedAndOnlyTrueEnables() {
        val a = start()
        a.dart.call(FIELD, "setEnabled", true)
        assertFalse(a.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(a.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN))
        assertEquals(false, a.dart.call(FIELD, "setEnabled", "true").value)
        assertFalse(a.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(listOf("move down"), a.dart.invoked(FIELD).map { it.toString() })
        assertEquals("notImplemented", a.dart.call(FIELD, "other", null).kind)
    }

    @Test
    fun pipChannelEntersPipAndReportsState() {
        val a = start()
        val d = a.dart
        assertEquals(true, d.call(PIP, "isPipSupported", null).value)
        assertEquals(true, d.call(PIP, "setPlaybackActive", mapOf("active" to true)).value)
        assertEquals(true, d.call(PIP, "enterPip", null).value)
        assertEquals(true, d.call(PIP, "isInPipMode", null).value)
        assertEquals(mapOf("inPip" to true, "visible" to true), d.call(PIP, "getPipState", null).value)
        a.onPictureInPictureModeChanged(true, Configuration())
        controller.pause().stop()
        assertEquals(
            listOf("false true", "false true", "true true", "true false"),
            d.invoked(PIP).map { c -> (c.arguments as Map<*, *>).let { "${it["inPip"]} ${it["visible"]}" } },
        )
        assertEquals("notImplemented", d.call(PIP, "other", null).kind)
    }

    @Test
    fun aspectRatioIsClampedWithSixteenNinthsFallback() {
        val a = start()
        fun ratio(args: Map<String, Any>?): Rational {
            assertEquals(true, a.dart.call(PIP, "setAspectRatio", args).value)
            return a.pipAspectRatio
        }
        assertEquals(Rational(23333, 10000), ratio(mapOf("num" to 21, "den" to 9)))
        assertEquals(Rational(239, 100), ratio(mapOf("num" to 4, "den" to 1)))
        assertEquals(Rational(42, 100), ratio(mapOf("num" to 1, "den" to 9)))
        assertEquals(Rational(17778, 10000), ratio(mapOf("num" to 4, "den" to 0)))
        assertEquals(Rational(17778, 10000), ratio(mapOf("num" to -4, "den" to 3)))
        assertEquals(Rational(17778, 10000), ratio(null))
    }

    @Test
    fun enterPipRefusedWithoutPlaybackResumeOrSupport() {
        var a = start()
        assertEquals(false, a.dart.call(PIP, "enterPip", null).value)
        a.playbackActive = true
        controller.pause().stop()
        assertFalse(a.enterPip())
        controller.destroy()
        a = start(pip = false)
        a.playbackActive = true
        assertFalse(a.enterPip())
        assertEquals(false, a.dart.call(PIP, "setAspectRatio", mapOf("num" to 4, "den" to 3)).value)
    }

    @Test
    fun flutterViewTakesFocusOnFirstFrameUnlessPlaying() {
        fun focused(playing: Boolean): Boolean {
            ShadowLog.clear()
            controller = Robolectric.buildActivity(MainActivity::class.java)
                .create().start().postCreate(null).visible().windowFocusChanged(true)
            controller.get().playbackActive = playing
            controller.resume()
            shadowOf(Looper.getMainLooper()).idle()
            controller.destroy()
            return ShadowLog.getLogsForTag("ZunoStartup").any { it.msg == "native.flutterViewFocused" }
        }
        assertTrue(focused(playing = false))
        assertFalse(focused(playing = true))
    }

    @Test
    fun lifecycleReachesWatchingViewButNotThePauseOfPip() {
        val a = start()
        val seen = mutableListOf<String>()
        val id = AppForeground.watch({ seen += "bg $it" }, { seen += "suspend" }, { seen += "resume" })
        try {
            controller.pause().stop()
            controller.restart().resume()
            controller.userLeaving()
            controller.resume()
            a.playbackActive = true
            controller.userLeaving()
            controller.pause()
        } finally {
            AppForeground.unwatch(id)
        }
        assertTrue(a.isInPip())
        assertEquals(listOf("bg true", "suspend", "bg false", "resume", "bg true", "suspend", "bg false", "resume"), seen)
    }

    companion object {
        const val FIELD = "com.sevenmotion.zuno/field_keys"
        const val PIP = "com.sevenmotion.zuno/pip"
    }
}
