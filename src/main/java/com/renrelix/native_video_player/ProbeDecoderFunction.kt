/*
 * Passes each probe verdict and its AudioSpectrum judgement straight to the view's onProbe, adding
 * nothing of its own.
 */
package com.renrelix.native_video_player

import com.renrelix.native_video_player.logic.AudioSpectrum

internal class ProbeDecoderFunction(val view: NativeVideoView): (String, AudioSpectrum.Judgement) -> Unit {
    override fun invoke(
        verdict: String,
        judgement: AudioSpectrum.Judgement
    ) = view.onProbe(
        verdict,
        judgement
    )
}
