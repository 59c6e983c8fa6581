package com.renrelix.native_video_player.ai;

/** A deferred call into the engine with three long arguments. */
public final class EngineRangeTask implements kotlin.jvm.functions.Function0 {

    public final AiPictureEngine engine;
    public final long uiGeneration;
    public final long playbackGeneration;
    public final long run;

    public EngineRangeTask(AiPictureEngine engine, long uiGeneration, long playbackGeneration, long run) {
        this.engine = engine;
        this.uiGeneration = uiGeneration;
        this.playbackGeneration = playbackGeneration;
        this.run = run;
    }

    /**
     * The engine call is deferred until invoke. The three values reach isCancelled in the order the
     * constructor took them.
     */
    @Override // Function0
    public final Object invoke() {
        return AiPictureEngine.isCancelled(this.engine, this.uiGeneration, this.playbackGeneration, this.run);
    }
}
