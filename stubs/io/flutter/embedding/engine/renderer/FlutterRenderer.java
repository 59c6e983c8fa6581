// Stand-in for Flutter's Android embedding (the host program, served by no registry here): only the members the project calls.
package io.flutter.embedding.engine.renderer;

import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.List;

/** Tells its display listeners of the first displayed frame; a listener added later is told at once. */
public class FlutterRenderer implements TextureRegistry {
    private final List<FlutterUiDisplayListener> listeners = new ArrayList<>();
    private boolean displaying;

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
        if (displaying) listener.onFlutterUiDisplayed();
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }

    /** The host calls this when the Flutter UI is first shown. */
    public void onFirstFrame() {
        if (displaying) return;
        displaying = true;
        for (FlutterUiDisplayListener l : new ArrayList<>(listeners)) l.onFlutterUiDisplayed();
    }
}
