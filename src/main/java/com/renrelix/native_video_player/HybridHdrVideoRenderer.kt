package com.renrelix.native_video_player

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.renrelix.native_video_player.logic.HybridHdr
import com.renrelix.native_video_player.logic.HybridHdrFilter
import com.renrelix.native_video_player.logic.HybridHdrReport
import com.renrelix.native_video_player.logic.HybridHdrScope

/**
 * Video renderer that runs the Hybrid HDR filter over every queued input
 * buffer and reports what it sees and removes. After a seek, when
 * [HybridHdr.freshDecoderAfterSeek] asks for it, the decoder is released
 * and recreated instead of being flushed.
 */
@UnstableApi
internal class HybridHdrVideoRenderer(
    context: Context,
    codecAdapterFactory: MediaCodecAdapter.Factory,
    mediaCodecSelector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    maxDroppedFramesToNotify: Int,
    private val scope: HybridHdrScope,
    private val device: String,
    /** Receives the report lines meant for the user. */
    private val report: (String) -> Unit,
) : MediaCodecVideoRenderer(
    context,
    codecAdapterFactory,
    mediaCodecSelector,
    allowedJoiningTimeMs,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    maxDroppedFramesToNotify,
) {
    private var filter: HybridHdrFilter? = null
    private var ultraHd = false
    private var decoder = ""
    private var fed = false
    // Last reported content and action bitmasks (1 = Dolby Vision,
    // 2 = HDR10+); each is reported again only when it changes.
    private var toldContent = -1
    private var toldAction = 0

    // Set during a position reset when the decoder is to be recreated
    // rather than flushed.
    private var freshDecoderForSeek = false
    // Set after a seek once data was fed: the next queued picture is reported.
    private var afterSeek = false

    /**
     * Content bitmask is reported on each change, e.g. Dolby Vision alone (1) then both (3) gives
     * two reports. "None seen" is reported once, only for UHD and once the filter has settled.
     */
    private fun tell(filter: HybridHdrFilter) {
        val content = (if (filter.sawDolbyVision) 1 else 0) or
            (if (filter.sawHdr10Plus) 2 else 0)
        if (content != 0) {
            if (content != toldContent) {
                toldContent = content
                report(HybridHdrReport.INSTANCE.content(filter, decoder, device))
            }
        } else if (toldContent == -1 && ultraHd && filter.settled) {
            toldContent = 0 // no dynamic metadata seen: reported once, for UHD content only
            report(HybridHdrReport.INSTANCE.content(filter, decoder, device))
        }
        // Action is reported only when nonzero and different from the last one; falling back to
        // zero is never reported.
        val action = (if (filter.removedDolbyVision > 0) 1 else 0) or
            (if (filter.removedHdr10Plus > 0) 2 else 0)
        if (action != 0 && action != toldAction) {
            toldAction = action
            HybridHdrReport.INSTANCE.action(filter)?.let(report)
        }
    }

    public override fun flushOrReleaseCodec(): Boolean {
        // Release instead of flush only while onPositionReset has set freshDecoderForSeek around
        // the base call, and only if a codec exists.
        if (freshDecoderForSeek && codec != null) {
            releaseCodec()
            report(
                "Après un saut : décodeur recréé au lieu d'être vidé, la lecture repart comme au démarrage.",
            )
            return true
        }
        return super.flushOrReleaseCodec()
    }

    public override fun onPositionReset(positionUs: Long, joining: Boolean) {
        // Captured before the base call; with no data fed yet, a reset is not treated as a seek.
        val seekRequested = fed
        freshDecoderForSeek = seekRequested &&
            HybridHdr.freshDecoderAfterSeek(filter?.mode, ultraHd)
        // The flag must be set before the base call, which reaches flushOrReleaseCodec. The
        // finally clears it even on failure, so later flushes take the normal path.
        try {
            super.onPositionReset(positionUs, joining)
        } finally {
            freshDecoderForSeek = false
        }
        // Only a reset after data was fed counts as a seek; the first picture
        // queued afterwards gets reported.
        if (seekRequested) afterSeek = true
    }

    public override fun onQueueInputBuffer(buffer: DecoderInputBuffer) {
        val f = filter
        val data = buffer.data
        // Buffers with no data or encrypted ones, and all buffers once the filter is gone, reach
        // the base class untouched.
        if (f != null && data != null && !buffer.isEncrypted) {
            try {
                if (afterSeek) {
                    // Cleared before reading the picture type, so a failure there is not retried
                    // on the next buffer.
                    afterSeek = false
                    HybridHdrReport.INSTANCE.afterSeek(HybridHdrFilter.firstPictureType(data))
                        ?.let(report)
                }
                // Only set while a filter runs, so without one no reset ever counts as a seek.
                fed = true
                f.process(data, buffer.isKeyFrame)
                tell(f)
            } catch (_: RuntimeException) {
                // The filter is dropped for the rest of this playback; say so.
                filter = null
                report("Correctif HDR arrêté pour cette lecture : image illisible par le filtre.")
            }
        }
        // Filtering happens before the base class queues the buffer.
        super.onQueueInputBuffer(buffer)
    }

    public override fun onCodecInitialized(
        name: String,
        configuration: MediaCodecAdapter.Configuration,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        super.onCodecInitialized(name, configuration, initializedTimestampMs, initializationDurationMs)
        // Every new decoder starts with fresh report and seek state.
        decoder = name
        toldContent = -1
        toldAction = 0
        fed = false
        afterSeek = false
        filter = try {
            val format = configuration.format
            // E.g. 3840x2160 and a cropped 3840x1600 count as UHD; 1920x1080 does not.
            ultraHd = format.width >= 3000 || format.height >= 1700
            val mode = HybridHdr.mode(scope)
            val path = HybridHdr.path(
                format.sampleMimeType,
                format.codecs,
                configuration.codecInfo.mimeType,
            )
            if (mode != null && path != null) HybridHdrFilter(mode, path) else null
        } catch (_: RuntimeException) {
            // Any failure leaves this decoder without filter; playback goes on unfiltered.
            null // the filter must not block playback
        }
    }

}
