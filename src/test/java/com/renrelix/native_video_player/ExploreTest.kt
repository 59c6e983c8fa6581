package com.renrelix.native_video_player

import android.os.Looper
import com.example.tv_king.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FramedSurfaceView::class, PacedAudioTrack::class])
class ExploreTest {
    @Test
    fun rate() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val m = a.flutterEngine!!.dartExecutor.binaryMessenger
        a.flutterEngine!!.platformViewRegistry.create("native_video_player/view", 1, null)
        val ch = "native_video_player/1"
        val url = Media.wav(Integer.getInteger("secs", 600))
        m.call(ch, "setUrl", mapOf("url" to url, "epoch" to 1, "vod" to true))
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(2)
            if (i % 10 == 0) println("t=${i*20} pos=" + m.invoked(ch).filter { it.method == "position" }.lastOrNull()?.arguments + " " + m.invoked(ch).filter { it.method == "playing" || it.method=="ended" }.map { it.method + it.arguments })
        }
    }
}
