/*
 * Registers the native video platform view factory when attached to a Flutter engine, and attaches
 * the Flutter UI to the AI picture engine, keeping the returned registration. When the engine's
 * texture registry is a FlutterRenderer, it also adds a FirstFrameListener so the registration
 * learns when the first frame is shown. Attach and detach both call stopObservingFirstFrame first,
 * so any previous listener is removed and the previous registration closed before new ones are
 * stored.
 */
package com.renrelix.native_video_player;

import android.os.Handler;
import android.os.Looper;

import com.renrelix.native_video_player.ai.AiPictureEngine;
import com.renrelix.native_video_player.logic.AiPreflightGate;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.view.TextureRegistry;

public final class NativeVideoPlayerPlugin implements FlutterPlugin {
    // Main thread handler for posting the first-frame signal.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The renderer, listener and registration are kept so that stopObservingFirstFrame can undo
     * the previous attach; all three are null when nothing is observed.
     */
    private FlutterRenderer startupRenderer;
    private FlutterUiDisplayListener startupListener;
    private AiPreflightGate.UiRegistration startupUi;

    /** Removes the first-frame observer and closes the UI registration. */
    private void stopObservingFirstFrame() {
        FlutterRenderer rend = startupRenderer;
        FlutterUiDisplayListener l = startupListener;
        if (rend != null && l != null) rend.removeIsDisplayingFlutterUiListener(l);
        startupRenderer = null;
        startupListener = null;
        AiPreflightGate.UiRegistration ui = startupUi;
        if (ui != null) ui.close();
        startupUi = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        stopObservingFirstFrame();
        binding.getPlatformViewRegistry().registerViewFactory(
            "native_video_player/view",
            new NativeVideoViewFactory(binding.getBinaryMessenger())
        );
        AiPreflightGate.UiRegistration ui = AiPictureEngine.Companion.get(binding.getApplicationContext())
                .attachFlutterUi();
        startupUi = ui;
        // Arm AI preflight on the first displayed Flutter frame.
        TextureRegistry tr = binding.getTextureRegistry();
        // Without a FlutterRenderer no listener is added, but the UI registration stays stored and
        // is still closed on detach.
        if (!(tr instanceof FlutterRenderer)) return;
        FlutterUiDisplayListener listener = new FirstFrameListener(this, ui);
        startupRenderer = (FlutterRenderer) tr;
        startupListener = listener;
        ((FlutterRenderer) tr).addIsDisplayingFlutterUiListener(listener);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        stopObservingFirstFrame();
    }
}
