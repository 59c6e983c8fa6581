package com.renrelix.native_video_player.logic

import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the channels whose AAC failed on FFmpeg, so that they open on the box decoder for the
 * rest of the session. In [sessionWide] mode one failure moves every channel.
 */
object AacRoute {

    enum class Reason(val label: String) {
        TIMEOUT("FFmpeg muet apr\u00e8s 8 s"),
        CODEC_ERROR("erreur du d\u00e9codeur FFmpeg"),
        SINK_ERROR("erreur de la sortie son"),
        RENDERER_ERROR("erreur du rendu FFmpeg"),
    }

    /** Why the channel left FFmpeg, and on which zap. */
    data class Failure(val reason: Reason, val zap: Int)

    private val failures = ConcurrentHashMap<String, Failure>()
    @Volatile private var lastFailure: Failure? = null

    @Volatile var sessionWide = false

    /** The channel's address without its query or fragment, which often carry a changing token. */
    fun key(url: String): String = url.trim().substringBefore('#').substringBefore('?')

    fun markFailed(url: String, reason: Reason, zap: Int): Failure {
        val failure = Failure(reason, zap)
        failures[key(url)] = failure
        lastFailure = failure
        return failure
    }

    /**
     * The failure that sends this opening to the box decoder, or null to stay on FFmpeg: always
     * null with [keepFfmpeg]; else the channel's own failure, or in [sessionWide] mode the latest
     * failure of any channel.
     */
    fun decideForOpen(url: String, keepFfmpeg: Boolean): Failure? {
        if (keepFfmpeg) return null
        return failures[key(url)] ?: if (sessionWide) lastFailure else null
    }
}
