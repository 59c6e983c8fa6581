/*
 * Compiles the nine shader programs in pass order, all using one vertex shader. If loading fails
 * or is cancelled, it closes whatever it already built.
 */
package com.renrelix.native_video_player.ai

internal class ArtCnnPrograms(
    assets: ArtCnnAssets,
    isCancelled: () -> Boolean = { false },
) : AutoCloseable {
    val items = arrayListOf<AiGl.Program>()

    init {
        try {
            val vertex = assets.text.getValue("vertex.glsl")
            // List order sets the indices the pipeline draws with: 0 is denoise, 1 to 7 are conv0
            // to conv6, and 8 is composite.
            val fragmentNames =
                listOf("denoise.glsl") +
                    (0..6).map { "conv$it.glsl" } +
                    listOf("composite.glsl")
            for (name in fragmentNames) {
                if (isCancelled()) throw AiWorkCancelled()
                items += AiGl.Program(vertex, assets.text.getValue(name), isCancelled)
            }
        } catch (throwable: Throwable) {
            close()
            throw throwable
        }
    }

    override fun close() {
        items.forEach { runCatching { it.close() } }
        items.clear()
    }
}
