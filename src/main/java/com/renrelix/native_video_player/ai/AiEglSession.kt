/*
 * Sets up an offscreen EGL context on the calling thread, bound to a 1x1 pbuffer surface. The
 * constructor does all the work: it initializes the default display, picks one RGBA8888 pbuffer
 * config, then tries an ES 3 context and falls back to ES 2. If any step fails, the constructor
 * tears down whatever it already acquired and rethrows. close can be called more than once; it
 * unbinds the current context, destroys the surface and context, and releases the thread's EGL
 * state.
 */
package com.renrelix.native_video_player.ai

import android.opengl.EGL14
import android.opengl.EGLConfig

internal class AiEglSession : AutoCloseable {
    /**
     * Fetched at construction and possibly EGL_NO_DISPLAY; init rejects that case and close skips
     * teardown for it.
     */
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private var surface = EGL14.EGL_NO_SURFACE
    private var context = EGL14.EGL_NO_CONTEXT
    /**
     * Set only after eglInitialize succeeds, so close makes no EGL calls on a display that was
     * never initialized.
     */
    private var initialized = false
    private var closed = false

    init {
        try {
            check(display != EGL14.EGL_NO_DISPLAY)
            // The major and minor version outputs are written into throwaway arrays and never
            // read.
            check(EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 0))
            initialized = true
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            // Asks for at most one config with 8 bits per RGBA channel, ES2 renderability and
            // pbuffer support; the same config is used for both the ES 3 and the ES 2 attempts.
            check(
                EGL14.eglChooseConfig(
                    display,
                    intArrayOf(
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE,
                    ),
                    0,
                    configs,
                    0,
                    1,
                    count,
                    0,
                ),
            )
            check(count[0] > 0)
            // ES 3 is tried first; a failed attempt destroys its own context and surface, so the
            // ES 2 attempt starts clean.
            check(tryVersion(configs, 3) || tryVersion(configs, 2))
        } catch (throwable: Throwable) {
            // The throwing check leaves the object half built, so close releases whatever was
            // acquired before the exception propagates.
            close()
            throw throwable
        }
    }

    /**
     * Returns true only when the new context is current on a fresh 1x1 pbuffer, and only then
     * stores both in the fields; on any failure it destroys what it created and returns false.
     */
    private fun tryVersion(configs: Array<EGLConfig?>, version: Int): Boolean {
        val ctx = EGL14.eglCreateContext(
            display,
            configs[0],
            EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE),
            0,
        )
        if (ctx == EGL14.EGL_NO_CONTEXT) {
            // Reading the error clears EGL's pending error flag, so the fallback attempt does not
            // inherit a stale error.
            EGL14.eglGetError()
            return false
        }
        val pbuffer = EGL14.eglCreatePbufferSurface(
            display,
            configs[0],
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE),
            0,
        )
        if (
            pbuffer == EGL14.EGL_NO_SURFACE ||
            !EGL14.eglMakeCurrent(display, pbuffer, pbuffer, ctx)
        ) {
            if (pbuffer != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, pbuffer)
            }
            EGL14.eglDestroyContext(display, ctx)
            EGL14.eglGetError()
            return false
        }
        context = ctx
        surface = pbuffer
        return true
    }

    override fun close() {
        if (closed) return
        // Set before teardown, so a second call returns at once even if the first call threw
        // partway through.
        closed = true

        if (display != EGL14.EGL_NO_DISPLAY && initialized) {
            EGL14.eglMakeCurrent(
                display,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface)
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context)
            }
            // Runs after the context is unbound and destroyed, so the thread holds no current
            // context afterward.
            EGL14.eglReleaseThread()
            surface = EGL14.EGL_NO_SURFACE
            context = EGL14.EGL_NO_CONTEXT
        }
    }

}
