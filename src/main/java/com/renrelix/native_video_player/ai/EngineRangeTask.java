package com.renrelix.native_video_player.ai;

/** A deferred call into the engine with three long arguments. */
public final class EngineRangeTask implements kotlin.jvm.functions.Function0 {

    public final AiPictureEngine engine;
    public final long firstArg;
    public final long secondArg;
    public final long thirdArg;

    public EngineRangeTask(AiPictureEngine engine, long j, long j2, long j3) {
        this.engine = engine;
        this.firstArg = j;
        this.secondArg = j2;
        this.thirdArg = j3;
    }

    /**
     * The engine call is deferred until invoke. The three values reach runRange in the order the
     * constructor took them.
     */
    @Override // Function0
    public final Object invoke() {
        long j2 = this.secondArg;
        long j3 = this.thirdArg;
        return AiPictureEngine.runRange(this.engine, this.firstArg, j2, j3);
    }
}
