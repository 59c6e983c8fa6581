package com.renrelix.native_video_player;

public final class ViewStringRunnable implements Runnable {
    public final int index;
    public final int mode;
    public final NativeVideoView view;
    public final String text;

    @Override
    public final void run() {
        int i = this.index;
        int i2 = mode;
        String s = this.text;

        // Only mode 0 schedules a retry. Any other value, including negatives, takes the contrast
        // fallback path.
        if (i2 == 0) {
            NativeVideoView.dispatchScheduleRetry(view, i, s);
        } else {
            NativeVideoView.contrastDirectFallback(view, i, s);
        }
    }

    public ViewStringRunnable(NativeVideoView arg0, int arg1, String arg2, int mode) {
        this.mode = mode;
        this.view = arg0;
        this.index = arg1;
        this.text = arg2;
    }
}
