package com.renrelix.native_video_player.logic

/** Décision du scheduler : traitement IA actif ou bypass avec sa cause. */
data class AiFrameDecision(
    val active: Boolean,
    val reason: AiBypassReason?,
    /** `floor(100 × budget / P95)`, plafonné à Int.MAX_VALUE. */
    val score: Int?,
    /** P95 mesuré en millisecondes, si disponible. */
    val p95Ms: Double?,
) {
    init {
        // An inactive decision must carry a cause and an active one must not; any mismatch throws.
        require(active == (reason == null)) { "Un bypass doit toujours avoir une cause." }
    }
}
