/*
 * Adapts the AI picture engine to media3's GlEffect. It holds the engine and six callbacks. Each
 * toGlShaderProgram call passes them, with the HDR flag it receives, to a new AiPictureShader.
 */
package com.renrelix.native_video_player.ai;

import android.content.Context;

import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** The OpenGL effect that builds the AI picture shader. */
public final class AiPictureEffect implements GlEffect {

    private final AiPictureEngine engine;
    private final Function0 hdrOrDrm;
    private final Function0 framesPerSecond;
    /**
     * allowUpscale takes two arguments and onStatus takes one. The other four callbacks take none.
     */
    private final Function2 allowUpscale;
    private final Function0 sessionId;
    private final Function0 sourceKnown;
    private final Function1 onStatus;

    public AiPictureEffect(AiPictureEngine engine, Function0 hdrOrDrm, Function0 framesPerSecond, Function2 allowUpscale, Function0 sessionId, Function0 sourceKnown, Function1 onStatus) {
        // Each getClass call throws NullPointerException on a null argument, so construction fails
        // before any field is set.
        engine.getClass();
        hdrOrDrm.getClass();
        framesPerSecond.getClass();
        allowUpscale.getClass();
        sessionId.getClass();
        sourceKnown.getClass();
        onStatus.getClass();
        this.engine = engine;
        this.hdrOrDrm = hdrOrDrm;
        this.framesPerSecond = framesPerSecond;
        this.allowUpscale = allowUpscale;
        this.sessionId = sessionId;
        this.sourceKnown = sourceKnown;
        this.onStatus = onStatus;
    }

    @Override // androidx.media3.effect.GlEffect
    public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        context.getClass();
        // Every call builds a new shader. All shaders from one effect share the same engine and
        // callbacks, but each keeps its own useHdr value.
        return new AiPictureShader(engine, useHdr, hdrOrDrm, framesPerSecond, allowUpscale, sessionId, sourceKnown, onStatus);
    }
}
