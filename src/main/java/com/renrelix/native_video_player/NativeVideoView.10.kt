package com.renrelix.native_video_player

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.renrelix.native_video_player.logic.MeasuredVideoSize
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Opts this class into Media3 APIs marked unstable, which lint would otherwise flag.
 */
@UnstableApi
class NativeVideoView(context: Context, id: Int, creationParams: Map<String?, Any?>?) : PlatformView,
    MethodChannel.MethodCallHandler, AnalyticsListener {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var heard: List<Heard>

    /**
     * Snapshot of an audio route: the audio attributes (usage, content type),
     * the output device (type and name) and the uid.
     */
    data class Heard(val usage: Int, val contentType: Int, val deviceType: Int, val deviceName: String, val uid: Int)

    /**
     * OutputSizeSession is not a data class, so two of these are equal only when they hold the
     * same session instance, even if its fields match.
     */
    data class ObservedOutputSize(val session: OutputSizeSession, val size: MeasuredVideoSize)

    /**
     * Identifies the player session an output size was measured for.
     */
    class OutputSizeSession(val generation: Int, val url: String, val owner: ExoPlayer, val glPipeline: Boolean)
}
