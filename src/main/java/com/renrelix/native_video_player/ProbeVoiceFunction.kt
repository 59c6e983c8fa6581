/*
 * Relays each probe name with its spectrum judgement to the view's onProbe, unchanged.
 */
package com.renrelix.native_video_player

import com.renrelix.native_video_player.logic.AudioSpectrum

internal class ProbeVoiceFunction(
    private val view: NativeVideoView,
) : (String, AudioSpectrum.Judgement) -> Unit {
    override fun invoke(name: String, judgement: AudioSpectrum.Judgement) =
        view.onProbe(name, judgement)
}
