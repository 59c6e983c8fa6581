/*
 * Decides whether per-frame AI processing runs: configure checks format, GPU, output size and
 * memory, loadBenchmark supplies measured frame times, and evaluate turns both into decision.
 * After beginPlayback the benchmark is frozen, and record, updateFramesPerSecond and disable can
 * only switch processing off. Each of these stores a runtimeRefusal that evaluate keeps reporting
 * on later configure calls. shouldProcess just reads decision, so callers need to configure and
 * load a benchmark before beginning playback.
 */
package com.renrelix.native_video_player.logic

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Décide si le traitement IA peut tenir dans le budget d'une image.
 *
 * Un refus survenu à l'exécution désactive le mode pour le reste de la session.
 */
class AiFrameGate(
    private val modelSha256: String,
    private val driverId: String,
) {
    /**
     * MIN_WARMUP and MIN_SAMPLES set the minimum benchmark size and the runtime window length;
     * MEMORY_RESERVE_BYTES is 256 MiB that must stay free beyond the model's needs.
     */
    companion object {
        const val MIN_WARMUP = 5
        const val MIN_SAMPLES = 20
        const val MIN_SCORE   = 200
        const val MEMORY_RESERVE_BYTES = 256L * 1024 * 1024
    }

    private var width = 0
    private var height = 0
    private var scale = 0
    /**
     * Nanoseconds per frame at admittedFps; at 60 fps this is 16,666,666.67 ns, and half of it,
     * about 8.33 ms, is the P95 limit.
     */
    private var frameBudgetNs = 16_666_666.666666666
    private var admittedFps = 60.0

    private var report: AiBenchmarkReport? = null
    /**
     * Starts refused so the gate stays bypassed until configure accepts a geometry.
     */
    private var configurationRefusal: AiBypassReason? = AiBypassReason.NOT_CONFIGURED
    private var runtimeRefusal: AiBypassReason? = null
    private var playbackStarted = false
    /**
     * Sliding window of the latest successful inference durations, cleared by each configure.
     */
    private val recentFrames = ArrayDeque<Long>()

    var decision: AiFrameDecision =
        AiFrameDecision(false, AiBypassReason.NOT_CONFIGURED, null, null)
        private set

    fun configure(
        width: Int,
        height: Int,
        scale: Int,
        outputLimit: Int,
        memoryRequired: Long,
        memoryAvailable: Long?,
        gpuSupported: Boolean,
        hdrOrDrm: Boolean = false,
        fps: Double = 60.0,
    ): Boolean {
        this.width = width; this.height = height; this.scale = scale
        // Rates that are NaN, infinite or outside 1 to 240 fall back to 60.
        admittedFps = if (fps.isFinite() && fps in 1.0..240.0) fps else 60.0
        frameBudgetNs = 1_000_000_000.0 / admittedFps
        recentFrames.clear()
        configurationRefusal = when {
            hdrOrDrm         -> AiBypassReason.HDR_OR_DRM
            !gpuSupported    -> AiBypassReason.GPU_UNSUPPORTED
            // First matching branch wins, so an HDR or DRM stream reports that cause even if
            // memory is also short.
            width <= 0 || height <= 0 || scale !in 2..4 ||
            memoryRequired <= 0L -> AiBypassReason.GEOMETRY_INVALID
            // Products are widened to Long so they cannot overflow Int; e.g. 1920 × 2 = 3840
            // exceeds a limit of 3000.
            outputLimit <= 0 ||
            width.toLong() * scale > outputLimit ||
            height.toLong() * scale > outputLimit ->
                AiBypassReason.OUTPUT_TOO_LARGE
            memoryAvailable == null -> AiBypassReason.MEMORY_UNKNOWN
            // Also refuses when the leftover is under the reserve: 300 MiB available for 100 MiB
            // required leaves 200 MiB, so MEMORY_LOW.
            memoryAvailable < memoryRequired ||
                memoryAvailable - memoryRequired < MEMORY_RESERVE_BYTES ->
                    AiBypassReason.MEMORY_LOW
            else -> null
        }
        // evaluate still honours an earlier runtimeRefusal, so configure cannot reactivate a
        // disabled session even though its return value reflects only the configuration checks.
        evaluate()
        return configurationRefusal == null
    }

    fun loadBenchmark(report: AiBenchmarkReport) {
        // Reports arriving after playback starts are dropped without re-evaluation.
        if (playbackStarted) return
        this.report = report
        evaluate()
    }

    fun beginPlayback() {
        playbackStarted = true
        if (!decision.active) {
            // Latches the bypass cause as a runtime refusal, so no later configure or benchmark
            // can switch processing on.
            runtimeRefusal = decision.reason ?: AiBypassReason.PLAYBACK_STARTED
        }
    }

    fun updateFramesPerSecond(fps: Double) {
        val selected = if (fps.isFinite() && fps in 1.0..240.0) fps else 60.0
        // Only a rise of more than 0.001 fps disables; admitted 30 then 60 gives CADENCE_CHANGED,
        // while a drop changes nothing.
        if (playbackStarted && decision.active && selected > admittedFps + 0.001) {
            disable(AiBypassReason.CADENCE_CHANGED)
        }
    }

    fun disable(runtimeRefusal: AiBypassReason) {
        this.runtimeRefusal = runtimeRefusal
        // copy keeps the score and P95 of the previous decision.
        decision = decision.copy(active = false, reason = runtimeRefusal)
    }

    fun shouldProcess(): Boolean = decision.active

    fun record(durationNs: Long, succeeded: Boolean) {
        if (!decision.active) return
        // A failed or non-positive measurement disables at once, and so does a single frame over
        // the full budget.
        if (!succeeded || durationNs <= 0L) {
            disable(AiBypassReason.INFERENCE_FAILED)
        } else if (durationNs > frameBudgetNs) {
            disable(AiBypassReason.FRAME_DEADLINE)
        } else {
            recentFrames.addLast(durationNs)
            // Keep only the newest MIN_SAMPLES durations.
            while (recentFrames.size > MIN_SAMPLES) recentFrames.removeFirst()
            // The check starts once the window is full and then reruns on every further frame.
            if (recentFrames.size == MIN_SAMPLES) {
                val p95 = percentile95(recentFrames.toList())
                // Same half-budget rule as the benchmark; the decision is rebuilt so it carries
                // the runtime score and P95.
                if (p95.toDouble() > frameBudgetNs / 2.0) {
                    runtimeRefusal = AiBypassReason.MARGIN_LOST
                    decision = AiFrameDecision(false, AiBypassReason.MARGIN_LOST, score(p95), p95 / 1e6)
                }
            }
        }
    }

    private fun evaluate() {
        // Precedence: configuration refusals, then runtime refusals, then benchmark checks.
        configurationRefusal?.let {
            decision = AiFrameDecision(false, it, null, null)
            return
        }
        runtimeRefusal?.let {
            decision = AiFrameDecision(false, it, null, null)
            return
        }

        // The report must match this gate's model hash, driver and exact width, height and scale,
        // pass its numerical check, and have synchronized completion, at least 5 warm-up frames
        // and 20 positive frame times.
        val candidate = report
        val incompleteReason = when {
            candidate == null ->
                AiBypassReason.BENCHMARK_MISSING
            candidate.modelSha256 != modelSha256 ->
                AiBypassReason.BENCHMARK_OTHER_MODEL
            candidate.driverId != driverId ->
                AiBypassReason.BENCHMARK_OTHER_DRIVER
            candidate.width != width || candidate.height != height || candidate.scale != scale ->
                AiBypassReason.BENCHMARK_OTHER_SIZE
            !candidate.numericalCheckPassed ->
                AiBypassReason.NUMERICAL_CHECK_FAILED
            !candidate.completionSynchronized ||
            candidate.warmupFrames < MIN_WARMUP ||
            candidate.completedFrameNs.size < MIN_SAMPLES ->
                AiBypassReason.BENCHMARK_INCOMPLETE
            candidate.completedFrameNs.any { it <= 0L } ->
                AiBypassReason.BENCHMARK_INCOMPLETE
            else -> null
        }
        if (incompleteReason != null) {
            decision = AiFrameDecision(false, incompleteReason, null, null)
            return
        }

        val samples = requireNotNull(candidate).completedFrameNs
        val p95 = percentile95(samples)
        // P95 must fit in half the budget and the slowest sample in the whole budget; at 60 fps a
        // 4 ms P95 with one 17 ms sample is still TOO_SLOW.
        val refusal = when {
            p95.toDouble() > frameBudgetNs / 2.0 -> AiBypassReason.TOO_SLOW
            samples.max() > frameBudgetNs -> AiBypassReason.TOO_SLOW
            else -> null
        }
        // Score is filled even when refused; a budget of 16,666,666.67 ns and a P95 of 4,000,000
        // ns gives floor(416.67) = 416.
        decision = AiFrameDecision(
            active = refusal == null,
            reason = refusal,
            score = score(p95),
            p95Ms = p95.toDouble() / 1e6,
        )
    }

    private fun percentile95(samples: List<Long>): Long {
        val sorted = samples.sorted()
        // Nearest rank: 20 samples give ceil(19.0) - 1 = index 18, the 19th smallest; both callers
        // pass at least 20 samples.
        return sorted[ceil(samples.size * 0.95).toInt() - 1]
    }

    /**
     * P95 is positive here because both callers reject non-positive durations, so the division is
     * defined.
     */
    private fun score(p95Ns: Long): Int =
        floor(frameBudgetNs * 100.0 / p95Ns).coerceIn(0.0, Int.MAX_VALUE.toDouble()).toInt()
}
