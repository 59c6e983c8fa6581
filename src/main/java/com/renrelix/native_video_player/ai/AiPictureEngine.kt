/*
 * Preflight readiness comes from the gate, and onReady only queues a job on the single worker
 * thread. runPreflight rechecks readiness, snapshots the pending geometries and opens an EGL
 * session. Inside it, measure loads the assets, probes the GPU, renders the reference frame and
 * times each geometry; finish then records the outcome. The geometry set, the report and refusal
 * maps, and the volatile flags are shared between the caller threads and the worker. A run
 * counter, together with the gate's generations, lets isCancelled tell a stale run from the
 * current one.
 */
package com.renrelix.native_video_player.ai

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.GlTextureInfo
import com.renrelix.native_video_player.logic.AiBenchmarkReport
import com.renrelix.native_video_player.logic.AiBypassReason
import com.renrelix.native_video_player.logic.AiFrameGate
import com.renrelix.native_video_player.logic.AiPreflightGate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * One engine per application. Its preflight runs on a worker thread once every Flutter UI has shown
 * its first frame and no playback holds a lease: it verifies the assets, probes the GPU, checks the
 * reference output and times each geometry that playback asked for, keeping one report per geometry.
 */
class AiPictureEngine internal constructor(context: Context) {
    /**
     * applicationContext can be null, and then the given context is kept; get compares engines by
     * this reference.
     */
    private val appContext: Context = context.applicationContext ?: context
    @Suppress("UNCHECKED_CAST")
    private val gate = AiPreflightGate(EngineQuery(this, 0) as () -> Unit)
    /**
     * A single thread, so queued preflight jobs execute one after another and never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor(WorkerThreadFactory())
    /**
     * Each run takes the next number; isCancelled treats a run whose number is no longer the
     * latest as cancelled.
     */
    private val runs = AtomicLong()
    /**
     * Keys are width-height pairs; a geometry is pending while it has neither a report nor a
     * refusal.
     */
    private val geometries: MutableSet<Pair<Int, Int>> = ConcurrentHashMap.newKeySet()
    private val reports: MutableMap<Pair<Int, Int>, AiBenchmarkReport> = ConcurrentHashMap()
    /**
     * Written only by finish, and never for a geometry that already has a report.
     */
    private val refusals: MutableMap<Pair<Int, Int>, AiBypassReason> = ConcurrentHashMap()
    /**
     * preflightDone turns true at the first finished run, whatever its outcome; preflightRefusal
     * holds the latest finished run's refusal, so a successful run resets it to null.
     */
    @Volatile private var preflightDone = false
    @Volatile private var preflightRefusal: AiBypassReason? = null

    /** Verified assets, set once a preflight has loaded them. */
    @Volatile internal var assets: ArtCnnAssets? = null
        private set

    fun attachFlutterUi(): AiPreflightGate.UiRegistration = gate.attachUi()

    fun acquirePlayback(owner: Any): AutoCloseable = gate.acquirePlayback(owner)

    fun newEffect(
        hdrOrDrm: () -> Boolean,
        framesPerSecond: () -> Number,
        allowUpscale: (Int, Int) -> Boolean,
        sessionId: () -> Number,
        sourceKnown: () -> Boolean,
        onStatus: (AiPictureStatus) -> Unit,
    ): AiPictureEffect =
        AiPictureEffect(this, hdrOrDrm, framesPerSecond, allowUpscale, sessionId, sourceKnown, onStatus)

    fun hasReports(): Boolean = reports.isNotEmpty()

    fun report(width: Int, height: Int): AiBenchmarkReport? = reports[width to height]

    /** The geometry's own refusal, else the last preflight's. */
    fun refusal(width: Int, height: Int): AiBypassReason? = refusals[width to height] ?: preflightRefusal

    /** Asks the next preflight to time this geometry. */
    fun rememberGeometry(width: Int, height: Int) {
        // Set semantics: remembering the same pair twice adds nothing. A new pair makes
        // preflightPending true again, so the next readiness queues work.
        geometries += width to height
    }

    /** Available system memory, or null when the system does not say. */
    fun availableMemory(): Long? {
        // Null when the manager is missing; a zero or negative availMem also becomes null through
        // takeIf.
        val manager = appContext.getSystemService(ActivityManager::class.java) ?: return null
        val info = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        return info.availMem.takeIf { it > 0L }
    }

    /** Probes the GL context current on the calling thread. */
    fun probeCurrentContext(): AiCapabilities {
        // A null GL string becomes empty; an empty renderer later yields GPU_UNSUPPORTED.
        val vendor = GLES20.glGetString(GLES20.GL_VENDOR).orEmpty()
        val renderer = GLES20.glGetString(GLES20.GL_RENDERER).orEmpty()
        val version = GLES20.glGetString(GLES20.GL_VERSION).orEmpty()
        // An empty extension string splits into a set holding one empty entry, which matches no
        // extension name below.
        val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS).orEmpty().split(' ').toSet()
        val maxTexture = IntArray(1).also { GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, it, 0) }[0]
        val range = IntArray(2)
        val precision = IntArray(1)
        // precision[0] receives the bit precision of medium floats in fragment shaders, checked
        // against 10 below.
        GLES20.glGetShaderPrecisionFormat(
            GLES20.GL_FRAGMENT_SHADER, GLES20.GL_MEDIUM_FLOAT, range, 0, precision, 0,
        )
        // A prefix test on GL_VERSION: "OpenGL ES 3.2 …" gives true, "OpenGL ES 2.0 …" gives
        // false.
        val es3 = version.startsWith("OpenGL ES 3")
        // ES 3 samples RGBA16F itself; ES 2 needs the OES half-float texture. Either way the
        // half-float attachment must be renderable.
        val halfFloat = (es3 || "GL_OES_texture_half_float" in extensions) &&
            ("GL_EXT_color_buffer_half_float" in extensions || (es3 && "GL_EXT_color_buffer_float" in extensions))
        // The first failing check wins. For example, an ES 2 context without
        // GL_OES_texture_half_float reports FLOAT_TEXTURE_UNSUPPORTED whatever its shader
        // precision.
        val refusal = when {
            renderer.isEmpty() || maxTexture <= 0 -> AiBypassReason.GPU_UNSUPPORTED
            !halfFloat -> AiBypassReason.FLOAT_TEXTURE_UNSUPPORTED
            // Half floats carry 10 mantissa bits.
            precision[0] < 10 -> AiBypassReason.SHADER_PRECISION_UNSUPPORTED
            else -> null
        }
        // driverId joins vendor, renderer and version with '|' and is copied into every benchmark
        // report.
        return AiCapabilities(
            renderer = renderer,
            version = version,
            driverId = "$vendor|$renderer|$version",
            maxTextureSize = maxTexture,
            es3 = es3,
            availableSystemBytes = availableMemory(),
            npuFeatureAdvertised = appContext.packageManager.hasSystemFeature("android.hardware.npu"),
            refusal = refusal,
        )
    }

    /**
     * True until a run has finished, or while some remembered geometry lacks both report and
     * refusal. For example, after a run that timed 1920x1080, remembering 1280x720 makes it true
     * again.
     */
    private fun preflightPending(): Boolean =
        !preflightDone || geometries.any { it !in reports && it !in refusals }

    /** The gate is ready: queue a preflight if anything is left to measure. */
    private fun onReady() {
        // Only queues work on the worker; when nothing is pending, nothing is queued.
        if (preflightPending()) worker.execute { EngineQuery(this, 1).invoke() }
    }

    /** Worker job: the run is cancelled as soon as a UI attaches or playback takes a lease. */
    private fun runPreflight() {
        // Incrementing first means any earlier run no longer matches runs in isCancelled's
        // comparison.
        val run = runs.incrementAndGet()
        @Suppress("UNCHECKED_CAST")
        val cancelled = EngineRangeTask(this, gate.uiGeneration, gate.playbackGeneration, run) as () -> Boolean
        // Checked again on the worker, since the gate or the pending set may have changed between
        // queueing and running.
        if (cancelled() || !preflightPending()) return
        // A snapshot of the pending geometries; pairs remembered after this wait for a later run.
        val pending = geometries.filter { it !in reports && it !in refusals }
        // Yields null when measuring succeeded, or a refusal when the assets, GPU or GL failed.
        // Cancellation returns without finish, so preflightDone and the pending set stay
        // unchanged.
        val refusal = try {
            val session = try {
                AiEglSession()
            } catch (_: Exception) {
                // A session that cannot be created refuses every pending geometry as
                // GPU_UNSUPPORTED.
                return finish(pending, AiBypassReason.GPU_UNSUPPORTED)
            }
            // use closes the session even when measure throws, including the cancellation.
            session.use { measure(pending, cancelled) }
        } catch (_: AiWorkCancelled) {
            // Left pending: the next readiness runs it again.
            return
        } catch (_: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to become
            // a refusal.
            AiBypassReason.MEMORY_LOW
        } catch (error: Exception) {
            // The message is compared exactly; any other message, or a null one, becomes
            // GL_FAILURE.
            if (error.message == "FLOAT_FRAMEBUFFER_UNSUPPORTED") {
                AiBypassReason.FLOAT_TEXTURE_UNSUPPORTED
            } else {
                AiBypassReason.GL_FAILURE
            }
        }
        finish(pending, refusal)
    }

    /**
     * A refusal goes only to geometries still without a report, so a run that failed midway keeps
     * the reports it already stored. preflightDone is set even on refusal, so refused geometries
     * are no longer pending and are not retried.
     */
    private fun finish(pending: List<Pair<Int, Int>>, refusal: AiBypassReason?) {
        if (refusal != null) pending.filter { it !in reports }.forEach { refusals[it] = refusal }
        preflightRefusal = refusal
        preflightDone = true
    }

    /** Runs inside the EGL session; returns the refusal, or null once every geometry has its report. */
    private fun measure(pending: List<Pair<Int, Int>>, cancelled: () -> Boolean): AiBypassReason? {
        // Assets kept by an earlier run are reused; any exception while loading counts as
        // MODEL_INTEGRITY.
        val loaded = try {
            assets ?: ArtCnnAssets.load(appContext)
        } catch (_: Exception) {
            return AiBypassReason.MODEL_INTEGRITY
        }
        val caps = probeCurrentContext()
        // A capability refusal ends the measure before any program is built.
        caps.refusal?.let { return it }
        // One set of programs serves the reference pipeline and every benchmark pipeline; it is
        // closed after the last benchmark.
        ArtCnnPrograms(loaded, cancelled).use { programs ->
            val passed = ArtCnnPipeline(
                loaded,
                ArtCnnAssets.REFERENCE_WIDTH,
                ArtCnnAssets.REFERENCE_HEIGHT,
                caps.es3,
                programs,
                cancelled,
            ).use { pipeline ->
                withInput(ArtCnnAssets.REFERENCE_WIDTH, ArtCnnAssets.REFERENCE_HEIGHT) { input ->
                    AiGl.upload(input, loaded.referenceInput)
                    // A false result from render means cancelled; AiWorkCancelled propagates to
                    // runPreflight, which returns without finish.
                    if (!pipeline.render(input.texId, cancelled)) throw AiWorkCancelled()
                    // A mismatch is not a refusal: it is carried into every report as
                    // numericalCheckPassed = false.
                    matches(AiGl.read(pipeline.output), loaded.referenceOutput)
                }
            }
            // Kept once the reference pass has run, whatever its numeric result.
            assets = loaded
            // Reports are stored one at a time, so a failure or cancellation midway keeps the
            // geometries already timed.
            for ((width, height) in pending) {
                reports[width to height] = benchmark(loaded, caps, programs, width, height, passed, cancelled)
            }
        }
        return null
    }

    private fun benchmark(
        loaded: ArtCnnAssets,
        caps: AiCapabilities,
        programs: ArtCnnPrograms,
        width: Int,
        height: Int,
        numericalCheckPassed: Boolean,
        cancelled: () -> Boolean,
    ): AiBenchmarkReport =
        ArtCnnPipeline(loaded, width, height, caps.es3, programs, cancelled).use { pipeline ->
            withInput(width, height) { input ->
                // render ends with glFinish, so each timed frame is complete.
                fun frame(): Long {
                    val started = System.nanoTime()
                    if (!pipeline.render(input.texId, cancelled)) throw AiWorkCancelled()
                    return System.nanoTime() - started
                }
                // MIN_WARMUP untimed frames come first, then MIN_SAMPLES timed ones; each sample
                // spans from just before render until it returns.
                repeat(AiFrameGate.MIN_WARMUP) { frame() }
                AiBenchmarkReport(
                    modelSha256 = ArtCnnAssets.PIPELINE_SHA,
                    driverId = caps.driverId,
                    width = width,
                    height = height,
                    scale = 2,
                    warmupFrames = AiFrameGate.MIN_WARMUP,
                    completedFrameNs = List(AiFrameGate.MIN_SAMPLES) { frame() },
                    completionSynchronized = true,
                    numericalCheckPassed = numericalCheckPassed,
                )
            }
        }

    private fun <T> withInput(width: Int, height: Int, block: (GlTextureInfo) -> T): T {
        // Released in finally, so a cancellation thrown by the block does not leak the texture.
        val input = AiGl.texture(width, height, false, false)
        try {
            return block(input)
        } finally {
            input.release()
        }
    }

    /** Same size, and every channel within the half-float rounding of the reference. */
    private fun matches(output: ByteArray, reference: ByteArray): Boolean =
        output.size == reference.size &&
            output.indices.all { abs((output[it].toInt() and 0xff) - (reference[it].toInt() and 0xff)) <= 2 }

    /**
     * True when the gate cannot run, when the UI or playback generation has moved since the run
     * captured them, or when a newer run has taken a number.
     */
    private fun isCancelled(ui: Long, playback: Long, run: Long): Boolean =
        !gate.canRun || gate.uiGeneration != ui || gate.playbackGeneration != playback || runs.get() != run

    companion object {
        @Volatile private var instance: AiPictureEngine? = null

        /** The application's engine; a new application gets a new one. */
        fun get(context: Context): AiPictureEngine {
            val application = context.applicationContext ?: context
            // A lock-free fast path. The synchronized recheck keeps two callers from creating two
            // engines for the same application; a different application replaces the stored
            // engine.
            instance?.takeIf { it.appContext === application }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === application }
                    ?: AiPictureEngine(application).also { instance = it }
            }
        }

        /**
         * A static entry point into the private onReady, for callers outside the class.
         */
        @JvmStatic
        fun onReady(engine: AiPictureEngine): Any = engine.onReady()

        /**
         * A static entry point into the private runPreflight, for callers outside the class.
         */
        @JvmStatic
        fun runPreflight(engine: AiPictureEngine): Any = engine.runPreflight()

        /**
         * A static entry point into the private isCancelled, for callers outside the class.
         */
        @JvmStatic
        fun isCancelled(engine: AiPictureEngine, ui: Long, playback: Long, run: Long): Boolean =
            engine.isCancelled(ui, playback, run)

        @JvmStatic
        fun newWorkerThread(runnable: Runnable): Thread =
            Thread(runnable, "ai-preflight").apply {
                // A daemon thread does not keep the JVM alive, and the lowest priority yields to
                // other threads.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
    }
}
