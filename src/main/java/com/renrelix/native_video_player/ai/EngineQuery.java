package com.renrelix.native_video_player.ai;

/** Reads one of two values from the engine, chosen by the selector. */
public final class EngineQuery implements kotlin.jvm.functions.Function0 {

    public final int selector;
    public final AiPictureEngine engine;

    public EngineQuery(AiPictureEngine aiPictureEngine, int i2) {
        this.selector = i2;
        this.engine = aiPictureEngine;
    }

    @Override
    public final Object invoke() {
        // Selector 0 reads the state. Any other value, including negatives, reads the status.
        switch (this.selector) {
            case 0:
                return AiPictureEngine.queryState(this.engine);
            default:
                return AiPictureEngine.queryStatus(this.engine);
        }
    }
}
