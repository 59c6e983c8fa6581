package com.renrelix.native_video_player

import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import com.renrelix.native_video_player.logic.AudioRouteState

internal class NativeVideoViewPlaybackCallback(val view: NativeVideoView): AudioManager.AudioPlaybackCallback() {
    // Records Android's active playbacks with their routes; when the summary
    // line changes, it is emitted as audio diagnostics on the view's handler.
    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
        // A null list leaves the recorded snapshot and heardReady as they were.
        if (configs == null) return
        val snapshot = configs.map { config ->
            val routed = view.routedOf(config)
            NativeVideoView.Heard(
                config.audioAttributes.usage,
                config.audioAttributes.contentType,
                routed.first,
                routed.second,
                view.playbackClientUid(config),
            )
        }

        // Recorded on the callback thread, before anything is posted to the view's handler.
        view.heard = snapshot
        view.heardReady = true
        val route = view.ownerNow()
        val line = "Annonces : Android en compte ${snapshot.size}. ${AudioRouteState.playbackPhrase(route)}"
        // Only on a change: notifications come in bursts with identical content.
        if (line != view.lastPlaybackLine) {
            view.lastPlaybackLine = line
            view.handler.post { emitAudioDiag(view, line) }
        }
    }

    companion object {
        @JvmStatic
        fun emitAudioDiag(view: NativeVideoView, line: String) {
            // Checked when the post runs, as the view may be released in between.
            if (!view.released) {
                view.emit("audioDiag", line)
                // Full audio diagnostics only once a decoder or a positive output rate is
                // known.
                if (view.diag.decoder != null || view.diag.outSampleRate > 0) {
                    view.sendAudioDiag()
                }
            }
        }
    }
}
