/*
 * Adapts four NativeVideoView handlers to a one-argument Kotlin function and returns the handler's
 * result. The argument is cast by mode: Integer for track watch, Boolean for app background,
 * AiPictureStatus for picture status, and String for the default video diagnostic.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.ai.AiPictureStatus;

import kotlin.jvm.functions.Function1;

public final class ViewValueFunction implements Function1 {
    public final int mode;
    public final NativeVideoView view;

    public ViewValueFunction(int mode, NativeVideoView view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object invoke(Object arg) {
        return switch (mode) {
            case 0 -> NativeVideoView.onTrackWatch((Integer) arg, view);
            case 1 -> NativeVideoView.emitAppBackground(view, (Boolean) arg);
            case 2 -> NativeVideoView.onAiPictureStatus(view, (AiPictureStatus) arg);
            default -> NativeVideoView.postVideoDiag(view, (String) arg);
        };
    }
}
