package com.renrelix.native_video_player;

public final class ViewRangeRunnable implements Runnable {
    public final int mode;
    public final int token;
    public final NativeVideoView view;
    public final int generation;

    public ViewRangeRunnable(NativeVideoView view, int token, int generation, int mode) {
        this.mode = mode;
        this.token = token;
        this.view = view;
        this.generation = generation;
    }

    @Override
    public final void run() {
        // Mode 0 runs the surface timeout and any other mode runs the FFmpeg watchdog. Both
        // receive the token, then the view, then the generation.
        switch (mode) {
            case 0 -> NativeVideoView.onSurfaceTimeout(token, view, generation);
            default -> NativeVideoView.onFfmpegWatchdog(token, view, generation);
        }
    }
}
