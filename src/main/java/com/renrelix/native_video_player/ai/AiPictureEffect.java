package com.renrelix.native_video_player.ai;

import android.content.Context;

import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import n5.l_2;
import n5.p_2;

/** The OpenGL effect that builds the AI picture shader. */
public final class AiPictureEffect implements GlEffect {

    private final AiPictureEngine engine;
    private final n5.a_2 hdrOrDrm;
    private final n5.a_2 framesPerSecond;
    private final p_2 allowUpscale;
    private final n5.a_2 sessionId;
    private final n5.a_2 sourceKnown;
    private final l_2 onStatus;

    public AiPictureEffect(AiPictureEngine engine, n5.a_2 hdrOrDrm, n5.a_2 framesPerSecond, p_2 allowUpscale, n5.a_2 sessionId, n5.a_2 sourceKnown, l_2 onStatus) {
        // Each argument is checked for null here, so a missing dependency fails when the effect is
        // built rather than later, when the shader is created.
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
        return new AiPictureShader(engine, useHdr, hdrOrDrm, framesPerSecond, allowUpscale, sessionId, sourceKnown, onStatus, null, null, 768, null);
    }
}
