package com.renrelix.native_video_player

import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Contrast
import androidx.media3.effect.RgbMatrix
import com.renrelix.native_video_player.logic.PictureTune

/**
 * The light contrast of the picture tune as a video effect. It stays in the effect list and reads
 * its switch for every frame, so turning it on or off needs no rebuild of the pipeline.
 */
@UnstableApi
internal class VideoContrastEffects : RgbMatrix {
    private val light = Contrast(PictureTune.LIGHT_CONTRAST)
    private val identity = GlUtil.create4x4IdentityMatrix()

    @Volatile
    private var applied = PictureTune.DEFAULT_ENABLED

    fun setEnabled(requested: Boolean, honored: Boolean) {
        applied = PictureTune.INSTANCE.resolve(requested, honored)
    }

    override fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray =
        if (applied) light.getMatrix(presentationTimeUs, useHdr) else identity
}
