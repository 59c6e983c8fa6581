/*
 * Runs one static NativeVideoView action, chosen by mode, on a stored target, letting one Runnable
 * class stand for many posted callbacks. Modes 0 to 6 cast the target to NativeVideoView. Any
 * other mode casts it to an AiPreflightGate.UiRegistration and signals its first frame;
 * FirstFrameListener posts mode 7 for that.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.logic.AiPreflightGate;

public final class ViewActionRunnable implements Runnable {
    public final int mode;
    public final Object target;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> NativeVideoView.handleRenderedFirstFrame((NativeVideoView) target);
            case 1 -> NativeVideoView.dispatchOutputSurfaceChanged((NativeVideoView) target);
            case 2 -> NativeVideoView.requestNoFramesFallback((NativeVideoView) target);
            case 3 -> NativeVideoView.runEmitImageCaps((NativeVideoView) target);
            case 4 -> NativeVideoView.bindGlOn((NativeVideoView) target);
            case 5 -> NativeVideoView.maybeCopyFrameCallback((NativeVideoView) target);
            case 6 -> NativeVideoView.finishDisposeIfIdle((NativeVideoView) target);
            default -> FirstFrameListener.postFirstFrame(
                    (AiPreflightGate.UiRegistration) target);
        }
    }

    public ViewActionRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
