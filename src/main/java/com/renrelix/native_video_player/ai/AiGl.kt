/*
 * Provides GLES20 helpers for offscreen work. They create texture-backed framebuffers, upload and
 * read back RGBA8 pixels, and build shader programs that draw one full-screen quad. Every call
 * needs a GL context current on the calling thread. texture returns a GlTextureInfo: upload fills
 * its texture, Program.draw renders into its framebuffer, and read reads that framebuffer back.
 * State records the bindings and capabilities these calls change and restores them on close.
 * Failures surface as IllegalStateException, through check or Kotlin's check, or as
 * AiWorkCancelled while a Program is being built.
 */
package com.renrelix.native_video_player.ai

import android.opengl.GLES20
import androidx.media3.common.GlTextureInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal object AiGl {
    /**
     * The GLES20 class does not define these enum values, so they are declared here for the
     * half-float texture paths.
     */
    const val HALF_FLOAT_OES = 0x8D61
    const val HALF_FLOAT = 0x140B
    const val RGBA16F = 0x881A

    /**
     * Holds 32 bytes, which is 4 vertices × 2 floats × 4 bytes. Native byte order is needed
     * because GL reads this direct buffer as raw floats.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(32)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(
                floatArrayOf(
                    -1f, -1f,
                    1f, -1f,
                    -1f, 1f,
                    1f, 1f,
                ),
            )
            // put leaves the position at the end; it is rewound so the vertex pointer starts at
            // the first vertex.
            position(0)
        }

    /**
     * glGetError returns one pending error flag per call. The first one found is thrown with its
     * numeric code.
     */
    fun check() {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) throw IllegalStateException("GL_ERROR:$error")
    }

    /**
     * Picks the texture format from the two flags. With float16 false it uses
     * GL_RGBA/GL_UNSIGNED_BYTE. With float16 and sixteenBit both true it uses sized RGBA16F with
     * HALF_FLOAT. With float16 true and sixteenBit false it uses unsized GL_RGBA with
     * HALF_FLOAT_OES. Filtering is nearest and wrapping is clamp-to-edge. Returns with both the
     * texture and the new framebuffer still bound.
     */
    fun texture(
        width: Int,
        height: Int,
        float16: Boolean,
        sixteenBit: Boolean,
    ): GlTextureInfo {
        val textures = IntArray(1)
        val fbos = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        try {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_NEAREST,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            // Passing null data allocates storage without filling it, so the contents are
            // undefined until something is drawn or uploaded.
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                if (float16 && sixteenBit) RGBA16F else GLES20.GL_RGBA,
                width,
                height,
                0,
                GLES20.GL_RGBA,
                when {
                    !float16 -> GLES20.GL_UNSIGNED_BYTE
                    sixteenBit -> HALF_FLOAT
                    else -> HALF_FLOAT_OES
                },
                null,
            )
            GLES20.glGenFramebuffers(1, fbos, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbos[0])
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                textures[0],
                0,
            )
            // This resolves to Kotlin's check(Boolean, lazy message), not AiGl.check. An
            // incomplete framebuffer, for example one whose float format cannot be rendered to,
            // throws FLOAT_FRAMEBUFFER_UNSUPPORTED.
            check(
                GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) ==
                    GLES20.GL_FRAMEBUFFER_COMPLETE,
            ) { "FLOAT_FRAMEBUFFER_UNSUPPORTED" }
            check()
            // The -1 is the renderbuffer id slot in GlTextureInfo; no renderbuffer is attached
            // here.
            return GlTextureInfo(textures[0], fbos[0], -1, width, height)
        } catch (throwable: Throwable) {
            // A name still 0 was never generated, because IntArray starts zeroed. So a failed
            // glTexImage2D deletes only the texture.
            if (fbos[0] != 0) GLES20.glDeleteFramebuffers(1, fbos, 0)
            if (textures[0] != 0) GLES20.glDeleteTextures(1, textures, 0)
            throw throwable
        }
    }

    /**
     * The byte count must match exactly; for example, 1920×1080 needs 1920 × 1080 × 4 = 8,294,400
     * bytes. The data is always sent as GL_UNSIGNED_BYTE RGBA, and the texture is left bound.
     */
    fun upload(info: GlTextureInfo, rgba: ByteArray) {
        check(rgba.size == info.width * info.height * 4)
        val buffer = ByteBuffer.allocateDirect(rgba.size).put(rgba)
        // put moved the position to the end, and glTexSubImage2D reads from the current position.
        buffer.position(0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info.texId)
        GLES20.glTexSubImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            0,
            0,
            info.width,
            info.height,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            buffer,
        )
        check()
    }

    /**
     * Binds the texture's framebuffer and leaves it bound. Reads width × height × 4 bytes of
     * RGBA8, starting at the lower-left corner.
     */
    fun read(info: GlTextureInfo): ByteArray {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, info.fboId)
        val buffer = ByteBuffer.allocateDirect(info.width * info.height * 4)
        GLES20.glReadPixels(
            0,
            0,
            info.width,
            info.height,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            buffer,
        )
        check()
        // Copies from the direct buffer into a heap array; the position is rewound first because
        // glReadPixels does not move it.
        return ByteArray(buffer.capacity()).also {
            buffer.position(0)
            buffer.get(it)
        }
    }

    /**
     * Its initializers record the framebuffer, program, active unit, array buffer, bindings for
     * units 0 and 1, the viewport, and four capability flags. They then disable those capabilities
     * so draws are not blended, depth-tested, scissored or culled. close puts all of it back.
     */
    class State : AutoCloseable {
        private fun value(name: Int): Int {
            val result = IntArray(1)
            GLES20.glGetIntegerv(name, result, 0)
            return result[0]
        }

        private val frameBuffer = value(GLES20.GL_FRAMEBUFFER_BINDING)
        private val program = value(GLES20.GL_CURRENT_PROGRAM)
        /**
         * Property initializers run in declaration order, so this is read before the textures
         * initializer changes the active unit.
         */
        private val activeTexture = value(GLES20.GL_ACTIVE_TEXTURE)
        private val arrayBuffer = value(GLES20.GL_ARRAY_BUFFER_BINDING)
        // draw binds units 0 and 1; each is selected in turn to read its binding, then init
        // selects the saved unit again.
        private val textures = IntArray(2) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + it)
            value(GLES20.GL_TEXTURE_BINDING_2D)
        }
        private val viewport = IntArray(4)
        private val capabilities = intArrayOf(
            GLES20.GL_BLEND,
            GLES20.GL_DEPTH_TEST,
            GLES20.GL_SCISSOR_TEST,
            GLES20.GL_CULL_FACE,
        )
        private val enabled: List<Boolean>

        init {
            GLES20.glActiveTexture(activeTexture)
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
            enabled = capabilities.map { GLES20.glIsEnabled(it) }
            capabilities.forEach(GLES20::glDisable)
        }

        override fun close() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
            GLES20.glUseProgram(program)
            textures.forEachIndexed { unit, texture ->
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            }
            // Restored after rebinding units 0 and 1, because that loop leaves unit 1 selected.
            GLES20.glActiveTexture(activeTexture)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, arrayBuffer)
            capabilities.forEachIndexed { index, capability ->
                if (enabled[index]) {
                    GLES20.glEnable(capability)
                } else {
                    GLES20.glDisable(capability)
                }
            }
        }
    }

    /**
     * Compiles both shaders, binds aPosition to attribute 0 and links. cancelled is polled between
     * steps and throws AiWorkCancelled. On any failure the program and both shaders are deleted
     * before the exception is rethrown. Uniform locations are looked up lazily and cached per
     * name.
     */
    class Program(
        vertex: String,
        fragment: String,
        private val cancelled: () -> Boolean = { false },
    ) : AutoCloseable {
        private val uniforms = mutableMapOf<String, Int>()
        private var id = 0

        init {
            val vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertex)
            var fragmentShader = 0
            try {
                if (cancelled()) throw AiWorkCancelled()
                fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragment)
                if (cancelled()) throw AiWorkCancelled()
                id = GLES20.glCreateProgram()
                GLES20.glAttachShader(id, vertexShader)
                GLES20.glAttachShader(id, fragmentShader)
                // Must come before linking so aPosition gets location 0, which draw feeds from the
                // quad.
                GLES20.glBindAttribLocation(id, 0, "aPosition")
                if (cancelled()) throw AiWorkCancelled()
                GLES20.glLinkProgram(id)
                val status = IntArray(1)
                GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0)
                check(status[0] == GLES20.GL_TRUE) {
                    "SHADER_LINK:${GLES20.glGetProgramInfoLog(id)}"
                }
            } catch (throwable: Throwable) {
                // The finally block deletes the shaders even if close itself throws.
                try {
                    close()
                } finally {
                    GLES20.glDeleteShader(vertexShader)
                    if (fragmentShader != 0) GLES20.glDeleteShader(fragmentShader)
                }
                throw throwable
            }
            // After a successful link the shaders are only flagged for deletion; GL frees them
            // when the program is deleted.
            GLES20.glDeleteShader(vertexShader)
            if (fragmentShader != 0) GLES20.glDeleteShader(fragmentShader)
        }

        // width and height go to uSize only, while the viewport always covers the whole output
        // texture. A mask of 0 skips binding unit 1, and maskUniform names the sampler on that
        // unit. Leaves the framebuffer, program, viewport and texture bindings changed, which
        // State can undo.
        fun draw(
            output: GlTextureInfo,
            width: Int,
            height: Int,
            input: Int,
            mask: Int = 0,
            maskUniform: String = "uSkip",
        ) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, output.fboId)
            GLES20.glViewport(0, 0, output.width, output.height)
            GLES20.glUseProgram(id)
            GLES20.glUniform2f(location("uSize"), width.toFloat(), height.toFloat())
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, input)
            GLES20.glUniform1i(location("uInput"), 0)
            if (mask != 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask)
                GLES20.glUniform1i(location(maskUniform), 1)
            }
            // Vertices come from client memory, so no array buffer may stay bound.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            quad.position(0)
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glEnableVertexAttribArray(0)
            // The four strip vertices form two triangles covering clip space from -1 to 1, so
            // every output pixel is shaded once.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(0)
            check()
        }

        private fun compile(type: Int, source: String): Int {
            // Polled before any GL object is created, so a cancelled build allocates nothing.
            if (cancelled()) throw AiWorkCancelled()
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] != GLES20.GL_TRUE) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                error("SHADER_COMPILE:$log")
            }
            return shader
        }

        // Caches each name's location, including -1 for a uniform the linker dropped; GL ignores
        // glUniform calls at location -1.
        private fun location(name: String): Int =
            uniforms.getOrPut(name) { GLES20.glGetUniformLocation(id, name) }

        override fun close() {
            // Resetting id to 0 makes a second close a no-op.
            if (id != 0) GLES20.glDeleteProgram(id)
            id = 0
        }
    }
}
