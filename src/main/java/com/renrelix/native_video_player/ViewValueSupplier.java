/*
 * Adapts static NativeVideoView calls to a no-argument Kotlin function whose result is the called
 * method's return value. Modes 0 to 6 cast the target to NativeVideoView, covering the handoff,
 * background and foreground transitions and reads of AI and content values. Any other mode casts
 * the target to an ExoPlayer and clears that player's surface.
 */
package com.renrelix.native_video_player;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.functions.Function0;

public final class ViewValueSupplier implements Function0 {
    public final int mode;
    public final Object target;

    public ViewValueSupplier(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        return switch (mode) {
            case 0 -> NativeVideoView.runSilenceForHandoff((NativeVideoView) target);
            case 1 -> NativeVideoView.runSuspendForBackground((NativeVideoView) target);
            case 2 -> NativeVideoView.runResumeAfterForeground((NativeVideoView) target);
            case 3 -> NativeVideoView.readAiHdrOrDrm((NativeVideoView) target);
            case 4 -> NativeVideoView.readContentFps((NativeVideoView) target);
            case 5 -> NativeVideoView.readAiSessionId((NativeVideoView) target);
            case 6 -> NativeVideoView.readAiSourceKnown((NativeVideoView) target);
            default -> NativeVideoView.clearPlayerSurface((ExoPlayer) target);
        };
    }
}
