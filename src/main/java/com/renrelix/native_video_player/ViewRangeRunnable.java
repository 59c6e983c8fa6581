package com.renrelix.native_video_player;

public final class ViewRangeRunnable implements Runnable {
    public final int mode;
    public final int firstValue;
    public final NativeVideoView view;
    public final int secondValue;

    public ViewRangeRunnable(NativeVideoView arg0, int arg1, int arg2, int mode) {
        this.mode = mode;
        this.firstValue = arg1;
        this.view = arg0;
        this.secondValue = arg2;
    }

    @Override
    public final void run() {
        // Mode 0 arms the surface timeout and any other mode arms the FFmpeg watchdog. Both
        // receive firstValue, then the view, then secondValue.
        switch (mode) {
            case 0 -> NativeVideoView.onSurfaceTimeout(firstValue, view, secondValue);
            default -> NativeVideoView.onFfmpegWatchdog(firstValue, view, secondValue);
        }
    }
}
