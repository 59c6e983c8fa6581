/*
 * Tests the AI picture engine's preflight and its effect on a Robolectric device that has no GPU
 * and no model assets. The preflight only runs once a Flutter UI has shown its first frame and no
 * playback lease is held. It runs on the engine's worker thread, so results are polled in real
 * time. The effect test runs one frame through the shader program and reads the single status it
 * reports.
 */
package com.renrelix.native_video_player.ai

import android.os.Looper
import androidx.media3.common.GlTextureInfo
import androidx.media3.effect.DefaultGlObjectsProvider
import com.renrelix.native_video_player.NativeVideoPlayerPlugin
import com.renrelix.native_video_player.logic.AiBypassReason
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiPictureEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    // The preflight runs on the engine's worker thread.
    private fun awaitRefusal(engine: AiPictureEngine): AiBypassReason? {
        val deadline = System.currentTimeMillis() + 10_000
        while (engine.refusal(1280, 720) == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return engine.refusal(1280, 720)
    }

    @Test
    fun firstFrameRunsPreflightAndEffectReportsBypass() {
        val flutter = FlutterEngine(app)
        flutter.plugins.add(NativeVideoPlayerPlugin())
        val engine = AiPictureEngine.get(app)
        // Before any first frame, the preflight has not run and nothing is refused.
        assertNull(engine.refusal(1280, 720))
        flutter.renderer.onFirstFrame()
        // Runs the main-looper work posted by the first-frame callback, which starts the
        // preflight.
        shadowOf(Looper.getMainLooper()).idle()
        // The model assets are not shipped here, so their integrity check refuses.
        assertEquals(AiBypassReason.MODEL_INTEGRITY, awaitRefusal(engine))
        assertFalse(engine.hasReports())

        val statuses = mutableListOf<Map<String, Any?>>()
        // Every status the effect reports is collected as a map. The fourth lambda supplies the
        // session id that appears in the status.
        val shader = engine.newEffect({ false }, { 30.0 }, { _, _ -> true }, { 7 }, { true }) { statuses += it.toMap() }
            .toGlShaderProgram(app, false)
        // A single 1280×720 frame, enough to make the effect report once.
        shader.queueInputFrame(DefaultGlObjectsProvider(), GlTextureInfo(1, -1, -1, 1280, 720), 0L)
        val status = statuses.single()
        assertEquals(7, status["sessionId"])
        assertEquals(false, status["active"])
        // No GPU under Robolectric: the probe refuses before the preflight's refusal is consulted.
        assertEquals("GPU_UNSUPPORTED", status["reason"])
        assertEquals("native", status["backend"])
    }

    @Test
    fun playbackLeaseHoldsPreflightUntilReleased() {
        val engine = AiPictureEngine.get(app)
        // The test itself is the lease owner.
        val lease = engine.acquirePlayback(this)
        engine.attachFlutterUi().firstFrameDisplayed()
        // Gives the worker time to run if the gate were open. It must not run while the lease is
        // held.
        Thread.sleep(200)
        assertNull(engine.refusal(1280, 720))
        lease.close()
        // Closing the last lease lets the preflight run, and it refuses.
        assertEquals(AiBypassReason.MODEL_INTEGRITY, awaitRefusal(engine))
    }
}
