package com.renrelix.native_video_player.logic

/**
 * The hand-over of the sound from one player to the next: the next opens once no AudioTrack is
 * left alive (or at once in immediate mode), so two outputs never play together.
 */
object AudioHandoff {

    data class Decision(val openNow: Boolean, val line: String?)

    data class Resume(val line: String, val startPositionMs: Long?)

    fun mayOpenNext(tracksAlive: Int, immediate: Boolean): Decision = when {
        tracksAlive <= 0 -> Decision(true, null)
        immediate -> Decision(true, "Zap : ouverture imm\u00e9diate, $tracksAlive piste(s) encore vivante(s).")
        else -> Decision(false, "Zap : attente de la fermeture de $tracksAlive piste(s) audio.")
    }

    fun onWaitTimeout(tracksAlive: Int): Decision =
        Decision(true, "Zap : attente \u00e9coul\u00e9e, $tracksAlive piste(s) encore vivante(s), ouverture quand m\u00eame.")

    fun afterRelease(tracksAlive: Int): Decision =
        if (tracksAlive <= 0) Decision(true, "Zap : piste pr\u00e9c\u00e9dente rendue, ouverture.")
        else Decision(false, null)

    /**
     * Eight seconds after an opening on FFmpeg audio that never got ready, the channel moves to the
     * box decoder, unless it is already there or FFmpeg is itself the fallback of the box decoder.
     */
    fun watchdogShouldFallback(
        ffmpegAudioActive: Boolean,
        readyThisSession: Boolean,
        forceBoxAacDecoder: Boolean,
        platformAacGaveUp: Boolean,
        playerReady: Boolean,
    ): Boolean = ffmpegAudioActive && !readyThisSession && !playerReady &&
        !forceBoxAacDecoder && !platformAacGaveUp

    /** Full volume, unless the sound is held muted or another player owns the output. */
    fun outputVolume(muted: Boolean, ownedElsewhere: Boolean): Float =
        if (muted || ownedElsewhere) 0f else 1f

    /** VOD comes back at its last position when one is known; live at the live edge. */
    fun resume(vod: Boolean, lastPositionMs: Long): Resume =
        if (vod && lastPositionMs > 0) {
            Resume("Reprise : VOD \u00e0 ${lastPositionMs / 1000} s.", lastPositionMs)
        } else if (vod) {
            Resume("Reprise : VOD au d\u00e9but.", null)
        } else {
            Resume("Reprise : direct, au bord du direct.", null)
        }
}
