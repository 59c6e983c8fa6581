/*
 * Produces an output texture twice the input's width and height by running nine shader passes in a
 * fixed order. The constructor allocates every intermediate texture and the output up front. If an
 * allocation fails or is cancelled, it releases whatever it already made. render then draws each
 * pass into these textures. close frees the textures, and also the programs when this pipeline
 * created them.
 */
package com.renrelix.native_video_player.ai

import android.opengl.GLES20
import androidx.media3.common.GlTextureInfo

internal class ArtCnnPipeline(
    assets: ArtCnnAssets,
    val width: Int,
    val height: Int,
    synchronousOutputCompletion: Boolean,
    sharedPrograms: ArtCnnPrograms? = null,
    isCancelled: () -> Boolean = { false },
) : AutoCloseable {
    private val programs = sharedPrograms ?: ArtCnnPrograms(assets, isCancelled)
    // Shared programs belong to the caller and are left open by close.
    private val ownsPrograms = sharedPrograms == null
    private val textures = mutableListOf<GlTextureInfo>()

    val output: GlTextureInfo

    init {
        try {
            // Checks for cancellation before each allocation and records every texture at once, so
            // close can release those made before a failure.
            fun texture(textureWidth: Int, textureHeight: Int, framebuffer: Boolean): GlTextureInfo {
                if (isCancelled()) throw AiWorkCancelled()
                return AiGl.texture(
                    textureWidth,
                    textureHeight,
                    framebuffer,
                    synchronousOutputCompletion,
                ).also(textures::add)
            }
            texture(width, height, framebuffer = true)
            // Textures 1 to 3 are double size; passes 2 to 6 reuse textures 2 and 3 alternately.
            repeat(3) { texture(width * 2, height * 2, framebuffer = true) }
            texture(width, height, framebuffer = true)
            output = texture(width * 2, height * 2, framebuffer = false)
        } catch (throwable: Throwable) {
            // Releases partial allocations before rethrowing, because the caller never receives
            // this object to close it.
            close()
            throw throwable
        }
    }

    override fun close() {
        // Release failures are ignored so the remaining textures and the programs still get
        // closed; clearing stops a repeat call from releasing twice.
        textures.forEach { runCatching { it.release() } }
        textures.clear()
        if (ownsPrograms) {
            programs.close()
        }
    }

    private fun draw(
        isCancelled: () -> Boolean,
        programIndex: Int,
        destination: GlTextureInfo,
        source: Int,
        optional: Int,
        optionalName: String,
    ): Boolean {
        // Cancellation is checked before each pass, so a stop request ends the chain between
        // draws.
        if (isCancelled()) return false
        programs.items[programIndex].draw(destination, width, height, source, optional, optionalName)
        return true
    }

    fun render(
        inputTextureId: Int,
        isCancelled: () -> Boolean = { false },
    ): Boolean {
        // The state is closed on every return path, including an early cancellation.
        AiGl.State().use { graphicsState ->
            if (!draw(isCancelled, 0, textures[0], inputTextureId, 0, "uSkip")) return false
            if (!draw(isCancelled, 1, textures[1], textures[0].texId, 0, "uSkip")) return false
            if (!draw(isCancelled, 2, textures[2], textures[1].texId, 0, "uSkip")) return false
            if (!draw(isCancelled, 3, textures[3], textures[2].texId, 0, "uSkip")) return false
            // Passes 4 and 5 alternate between textures 2 and 3, so no pass reads the texture it
            // writes.
            if (!draw(isCancelled, 4, textures[2], textures[3].texId, 0, "uSkip")) return false
            if (!draw(isCancelled, 5, textures[3], textures[2].texId, 0, "uSkip")) return false
            // Pass 6 also reads texture 1, which pass 1 wrote, through uSkip.
            if (!draw(isCancelled, 6, textures[2], textures[3].texId, textures[1].texId, "uSkip")) return false
            if (!draw(isCancelled, 7, textures[4], textures[2].texId, 0, "uSkip")) return false
            // The last pass combines texture 4 with the first pass's result, bound as uColor.
            if (!draw(isCancelled, 8, output, textures[4].texId, textures[0].texId, "uColor")) return false
            // Blocks until the GPU finishes every pass, so the output is complete when this
            // returns true.
            GLES20.glFinish()
            AiGl.check()
            // A cancellation that arrives after the last pass check still reports false.
            return !isCancelled()
        }
    }

    companion object {
        fun workingBytes(width: Int, height: Int): Long {
            val transientReserveBeforeTileShrinks = 64L shl 20
            // Reserves 128 bytes per input pixel plus a fixed 64 MiB; for 1920×1080 that is
            // 265,420,800 + 67,108,864 = 332,529,664 bytes.
            return width.toLong() * height * 128 + transientReserveBeforeTileShrinks
        }
    }
}
