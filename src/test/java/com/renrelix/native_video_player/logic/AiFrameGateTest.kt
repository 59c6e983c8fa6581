/*
 * Tests the gate that decides whether AI processing runs for a frame. configure checks the device
 * and geometry, loadBenchmark compares a stored benchmark against the configuration, and
 * beginPlayback followed by record and updateFramesPerSecond watch timings during playback. Each
 * case reads decision.reason, or shouldProcess, to see the first cause that refuses.
 */
package com.renrelix.native_video_player.logic

import com.renrelix.native_video_player.logic.AiBypassReason.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiFrameGateTest {
    /**
     * One MiB in bytes.
     */
    private val mib = 1L shl 20
    /**
     * Twenty frame timings of 4 ms each, in nanoseconds.
     */
    private val fast = List(20) { 4_000_000L }

    /**
     * Configured to pass every configure check, so only the benchmark decides.
     */
    private fun gate() = AiFrameGate("sha", "drv").apply { configure(1280, 720, 2, 4096, 100 * mib, 400 * mib, true) }

    /**
     * Defaults to a report that matches gate(): same model, driver and size, five warmups,
     * numerical check passed.
     */
    private fun report(
        frames: List<Long> = fast, sha: String = "sha", driver: String = "drv", width: Int = 1280,
        warmup: Int = 5, numerical: Boolean = true,
    ) = AiBenchmarkReport(sha, driver, width, 720, 2, warmup, frames, true, numerical)

    @Test
    fun configureRefusesOnTheFirstMatchingCause() {
        val g = AiFrameGate("sha", "drv")
        // Before configure is called, the gate refuses as not configured.
        assertEquals(NOT_CONFIGURED, g.decision.reason)
        // Reuses one gate. Each configure replaces the previous configuration.
        fun reason(width: Int = 1280, limit: Int = 4096, available: Long? = 400 * mib, gpu: Boolean = true, hdr: Boolean = false) =
            g.apply { configure(width, 720, 2, limit, 100 * mib, available, gpu, hdr) }.decision.reason
        // With several faults at once, HDR is reported ahead of the GPU and geometry faults, and
        // GPU ahead of geometry.
        assertEquals(HDR_OR_DRM, reason(width = 0, gpu = false, hdr = true))
        assertEquals(GPU_UNSUPPORTED, reason(width = 0, gpu = false))
        assertEquals(GEOMETRY_INVALID, reason(width = 0))
        // 2559 is one below 1280 × 2.
        assertEquals(OUTPUT_TOO_LARGE, reason(limit = 2559))
        assertEquals(MEMORY_UNKNOWN, reason(available = null))
        // 356 MiB available is the lowest amount that passes. One byte less is refused.
        assertEquals(MEMORY_LOW, reason(available = 356 * mib - 1))
        assertEquals(BENCHMARK_MISSING, reason(available = 356 * mib))
    }

    @Test
    fun benchmarkMustMatchAndLeaveHalfTheBudget() {
        fun reason(r: AiBenchmarkReport) = gate().apply { loadBenchmark(r) }.decision.reason
        assertEquals(BENCHMARK_OTHER_MODEL, reason(report(sha = "x")))
        assertEquals(BENCHMARK_OTHER_DRIVER, reason(report(driver = "x")))
        assertEquals(BENCHMARK_OTHER_SIZE, reason(report(width = 1920)))
        // The failed numerical check is reported ahead of the missing warmups.
        assertEquals(NUMERICAL_CHECK_FAILED, reason(report(numerical = false, warmup = 0)))
        assertEquals(BENCHMARK_INCOMPLETE, reason(report(warmup = 4)))
        assertEquals(BENCHMARK_INCOMPLETE, reason(report(frames = fast.drop(1))))
        // Nineteen real timings plus a zero are not accepted as a complete run.
        assertEquals(BENCHMARK_INCOMPLETE, reason(report(frames = fast.drop(1) + 0L)))
        // P95 is the 19th of 20: 9 ms is over half of the 60 fps budget.
        assertEquals(TOO_SLOW, reason(report(frames = fast.drop(2) + 9_000_000L + 9_000_000L)))
        // One frame above the 60 fps budget is refused, even though the P95 is still 4 ms.
        assertEquals(TOO_SLOW, reason(report(frames = fast.drop(1) + 17_000_000L)))
        assertEquals(AiFrameDecision(true, null, 416, 4.0), gate().apply { loadBenchmark(report()) }.decision)
    }

    @Test
    fun runtimeRefusalsLastForTheSession() {
        // A gate with a passing benchmark and playback begun, which then records each timing.
        fun played(vararg frames: Long, ok: Boolean = true) =
            gate().apply { loadBenchmark(report()); beginPlayback(); frames.forEach { record(it, ok) } }
        val g = played(4_000_000L)
        g.updateFramesPerSecond(30.0)
        assertTrue(g.shouldProcess())
        g.updateFramesPerSecond(61.0)
        assertEquals(AiFrameDecision(false, CADENCE_CHANGED, 416, 4.0), g.decision)
        // Configuring again does not clear a refusal made during playback.
        g.configure(1280, 720, 2, 4096, 100 * mib, 400 * mib, true)
        assertEquals(CADENCE_CHANGED, g.decision.reason)

        assertEquals(INFERENCE_FAILED, played(4_000_000L, ok = false).decision.reason)
        // A zero timing counts as a failed inference.
        assertEquals(INFERENCE_FAILED, played(0L).decision.reason)
        assertEquals(FRAME_DEADLINE, played(17_000_000L).decision.reason)
        // Nineteen 9 ms frames still pass. The twentieth drops the gate to MARGIN_LOST.
        assertTrue(played(*LongArray(19) { 9_000_000L }).shouldProcess())
        assertEquals(MARGIN_LOST, played(*LongArray(20) { 9_000_000L }).decision.reason)
        // Refused at the start of playback: a later benchmark cannot activate it.
        val late = gate().apply { beginPlayback(); loadBenchmark(report()) }
        assertEquals(BENCHMARK_MISSING, late.decision.reason)
    }
}
