/*
 * Works out from device identity and shared settings whether and how the HDR filter runs. scope()
 * classifies the device, mode() turns that scope plus the manual and autoOff flags into a filter
 * mode, and path() chooses a filter path from the stream and decoder MIME types.
 * freshDecoderAfterSeek() then uses the mode to decide how a seek treats the decoder. Setting
 * forcedScope overrides all device detection.
 */
package com.renrelix.native_video_player.logic

import java.util.Locale

object HybridHdr {
    const val MIME_HEVC = "video/hevc"
    const val MIME_DOLBY_VISION = "video/dolby-vision"

    // Shared between threads, hence volatile.
    @Volatile
    var manual = false

    @Volatile
    var autoOff = false

    @Volatile
    var forcedScope: HybridHdrScope? = null

    /**
     * The defaults read the volatile flags at call time. strict is tested first, so manual yields
     * STRICT even when off is set or scope is NONE. With neither flag set, WATCH scope gives
     * WATCH.
     */
    fun mode(
        scope: HybridHdrScope,
        strict: Boolean = manual,
        off: Boolean = autoOff,
    ): HybridHdrMode? =
        when {
            strict -> HybridHdrMode.STRICT
            off -> null
            scope == HybridHdrScope.NONE -> null
            scope == HybridHdrScope.FIX -> HybridHdrMode.AUTO
            else -> HybridHdrMode.WATCH
        }

    /** Picks the filter path for a stream and decoder MIME pair, or null when none applies. */
    fun path(
        mime: String?,
        profile: String?,
        decoderMime: String?,
    ): HybridHdrPath? {
        // Locale.ROOT keeps lowercasing independent of the device locale. A null MIME stays null
        // and falls through to null.
        val normalizedMime = mime?.lowercase(Locale.ROOT)
        val normalizedDecoder = decoderMime?.lowercase(Locale.ROOT)
        // The decoder MIME decides first. An HEVC decoder takes HEVC or Dolby Vision streams, so
        // "Video/Dolby-Vision" on "video/hevc" gives HEVC_DECODER.
        return when (normalizedDecoder) {
            MIME_HEVC ->
                when (normalizedMime) {
                    MIME_HEVC, MIME_DOLBY_VISION -> HybridHdrPath.HEVC_DECODER
                    else -> null
                }
            MIME_DOLBY_VISION -> {
                if (normalizedMime == MIME_DOLBY_VISION) {
                    // A null profile becomes empty, matches neither prefix, and gives null.
                    val normalizedProfile = profile?.trim()?.lowercase(Locale.ROOT).orEmpty()
                    if (normalizedProfile.startsWith("dvhe") || normalizedProfile.startsWith("dvh1")) {
                        HybridHdrPath.DOLBY_DECODER
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            else -> null
        }
    }

    private val DEFECTIVE_FIRE_MODELS = setOf("AFTKA", "AFTKM", "AFTKRT")
    private const val DEFECTIVE_CHIP = "mt8696"

    fun scope(
        manufacturer: String?,
        model: String?,
        hardware: String?,
        board: String?,
        product: String?,
    ): HybridHdrScope {
        // A forced scope skips all detection.
        forcedScope?.let { return it }
        // A case-insensitive substring match on any non-null field wins over the manufacturer
        // check, so hardware "MT8696" gives FIX on any brand.
        val chip =
            listOf(hardware, board, product)
                .filterNotNull()
                .any { it.lowercase(Locale.ROOT).contains(DEFECTIVE_CHIP) }
        if (chip) return HybridHdrScope.FIX
        // A null manufacturer is not equal to "Amazon" and gives NONE.
        if (!manufacturer.equals("Amazon", ignoreCase = true)) return HybridHdrScope.NONE
        // A null model is not in the set, so an Amazon device with no model gets WATCH.
        return if (model?.trim()?.uppercase(Locale.ROOT) in DEFECTIVE_FIRE_MODELS) {
            HybridHdrScope.FIX
        } else {
            HybridHdrScope.WATCH
        }
    }

    /**
     * Whether the decoder should be rebuilt after a seek instead of being flushed and reused.
     * STRICT always rebuilds; AUTO rebuilds when [autoFresh] is set; WATCH and no mode never do.
     */
    fun freshDecoderAfterSeek(
        mode: HybridHdrMode?,
        autoFresh: Boolean,
    ): Boolean =
        when (mode) {
            HybridHdrMode.STRICT -> true
            HybridHdrMode.AUTO -> autoFresh
            HybridHdrMode.WATCH -> false
            null -> false
        }
}
