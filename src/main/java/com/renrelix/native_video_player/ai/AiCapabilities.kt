/*
 * Holds a device's GPU and memory readings, whether an NPU feature is advertised, and an optional
 * AiBypassReason refusal.
 */
package com.renrelix.native_video_player.ai

import com.renrelix.native_video_player.logic.AiBypassReason

data class AiCapabilities(
    val renderer: String,
    val version: String,
    val driverId: String,
    val maxTextureSize: Int,
    val es3: Boolean,
    val availableSystemBytes: Long?,
    val npuFeatureAdvertised: Boolean,
    val refusal: AiBypassReason?,
)
