/*
 * An immutable snapshot of one AI picture session is flattened by toMap into a string-keyed map.
 * The map mixes the session's own size fields with the model and pipeline hashes from ArtCnnAssets
 * and with fields read from the private decision and capabilities values. Both the constructor and
 * the generated copy are internal.
 */
package com.renrelix.native_video_player.ai

import com.renrelix.native_video_player.logic.AiBypassReason
import com.renrelix.native_video_player.logic.AiFrameDecision

@ConsistentCopyVisibility
data class AiPictureStatus internal constructor(
    val sessionId: Int,
    val active: Boolean,
    val reason: AiBypassReason?,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val outputWidth: Int,
    val outputHeight: Int,
    private val decision: AiFrameDecision,
    private val capabilities: AiCapabilities?,
) {
    /**
     * When active, scale is 2 and backend is "gles_artcnn"; otherwise they are 1 and "native".
     * With null capabilities, all four GPU and memory entries are null.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "sessionId" to sessionId,
        "active" to active,
        "reason" to reason?.name,
        "sourceWidth" to sourceWidth,
        "sourceHeight" to sourceHeight,
        "outputWidth" to outputWidth,
        "outputHeight" to outputHeight,
        "scale" to if (active) 2 else 1,
        "model" to ArtCnnAssets.MODEL,
        "modelSha256" to ArtCnnAssets.MODEL_SHA,
        "pipelineSha256" to ArtCnnAssets.PIPELINE_SHA,
        "score" to decision.score,
        "p95Ms" to decision.p95Ms,
        "gpuRenderer" to capabilities?.renderer,
        "gpuVersion" to capabilities?.version,
        "dedicatedVramBytes" to null,
        "availableSystemBytes" to capabilities?.availableSystemBytes,
        "npuFeatureAdvertised" to capabilities?.npuFeatureAdvertised,
        "npuBackendUsed" to false,
        "backend" to if (active) "gles_artcnn" else "native",
    )
}
