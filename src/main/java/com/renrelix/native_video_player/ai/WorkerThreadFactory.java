/*
 * Hands each thread request from an executor to AiPictureEngine.newWorkerThread, which builds the
 * thread.
 */
package com.renrelix.native_video_player.ai;

import java.util.concurrent.ThreadFactory;

/** Creates the engine's worker threads. */
public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return AiPictureEngine.newWorkerThread(runnable);
    }
}
