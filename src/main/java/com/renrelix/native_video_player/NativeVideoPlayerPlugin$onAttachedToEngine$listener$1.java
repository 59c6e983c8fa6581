package com.renrelix.native_video_player;

import android.os.Handler;

import com.renrelix.native_video_player.logic.AiPreflightGate;

import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

/**
 * Arms AI preflight on the first displayed Flutter frame.
 */
public final class NativeVideoPlayerPlugin$onAttachedToEngine$listener$1 implements FlutterUiDisplayListener {
    final AiPreflightGate.UiRegistration $readiness;
    /**
     * Ensures the signal is posted at most once per listener, even if the UI is shown again after
     * being hidden.
     */
    private boolean firstFramePosted = false;
    final NativeVideoPlayerPlugin this$0;

    public NativeVideoPlayerPlugin$onAttachedToEngine$listener$1(NativeVideoPlayerPlugin plugin, AiPreflightGate.UiRegistration registration) {
        this.this$0 = plugin;
        this.$readiness = registration;
    }

    /**
     * Static so the default branch of ViewActionRunnable can call it.
     */
    public static void postFirstFrame(AiPreflightGate.UiRegistration registration) {
        registration.firstFrameDisplayed();
    }

    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public void onFlutterUiNoLongerDisplayed() {
    }

    @Override // io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
    public void onFlutterUiDisplayed() {
        if (this.firstFramePosted) {
            return;
        }
        this.firstFramePosted = true;
        Handler handler = this.this$0.mainHandler;
        final AiPreflightGate.UiRegistration registration = this.$readiness;
        // Signal the first frame on the main thread.
        handler.post(new ViewActionRunnable(registration, 7));
    }
}
