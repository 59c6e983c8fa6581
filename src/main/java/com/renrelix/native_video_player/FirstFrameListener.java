/*
 * Watches Flutter UI display and, on the first displayed frame only, posts a ViewActionRunnable
 * with mode 7 to the plugin's main handler. That mode falls to the runnable's default branch,
 * which calls postFirstFrame and so marks the registration's first frame as displayed. Later
 * display callbacks and no-longer-displayed callbacks do nothing.
 */
package com.renrelix.native_video_player;

import com.renrelix.native_video_player.logic.AiPreflightGate;

import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

/**
 * Arms AI preflight on the first displayed Flutter frame.
 */
public final class FirstFrameListener implements FlutterUiDisplayListener {
    final AiPreflightGate.UiRegistration registration;
    /**
     * Set on the first display callback so that later callbacks post nothing.
     */
    private boolean firstFramePosted = false;
    final NativeVideoPlayerPlugin plugin;

    public FirstFrameListener(NativeVideoPlayerPlugin plugin, AiPreflightGate.UiRegistration registration) {
        this.plugin = plugin;
        this.registration = registration;
    }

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
        // Signal the first frame on the main thread.
        this.plugin.mainHandler.post(new ViewActionRunnable(this.registration, 7));
    }
}
