/*
 * Holds one benchmark run's settings, its per-frame completion times, and whether the
 * synchronization and numerical checks passed.
 */
package com.renrelix.native_video_player.logic

data class AiBenchmarkReport(
    val modelSha256: String,
    val driverId: String,
    val width: Int,
    val height: Int,
    val scale: Int,
    val warmupFrames: Int,
    val completedFrameNs: List<Long>,
    val completionSynchronized: Boolean,
    val numericalCheckPassed: Boolean,
)
