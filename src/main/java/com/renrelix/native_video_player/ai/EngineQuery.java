package com.renrelix.native_video_player.ai;

/** Runs one of two engine steps, chosen by the selector. */
public final class EngineQuery implements kotlin.jvm.functions.Function0 {

    public final int selector;
    public final AiPictureEngine engine;

    public EngineQuery(AiPictureEngine engine, int selector) {
        this.selector = selector;
        this.engine = engine;
    }

    @Override
    public final Object invoke() {
        // Selector 0 queues the preflight. Any other value, including negatives, runs it.
        switch (this.selector) {
            case 0:
                return AiPictureEngine.onReady(this.engine);
            default:
                return AiPictureEngine.runPreflight(this.engine);
        }
    }
}
