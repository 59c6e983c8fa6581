// Stand-in for Flutter's Android embedding (the host program, served by no registry here): only the members the project calls.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the view factories by type. The Dart side creates a view by type, id and arguments: it is
 * built with the Flutter view's context and shown in it.
 */
public class PlatformViewRegistry {
    private final Context appContext;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private ViewGroup container;

    public PlatformViewRegistry(Context appContext) {
        this.appContext = appContext;
    }

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    /** The host shows created views in container (null when the activity is gone). */
    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    /** Dart side: creates a view of a registered type. */
    public PlatformView create(String viewTypeId, int id, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) throw new IllegalArgumentException("no factory for " + viewTypeId);
        PlatformView view = factory.create(container != null ? container.getContext() : appContext, id, args);
        views.put(id, view);
        if (container != null) container.addView(view.getView());
        return view;
    }

    /** Dart side: removes the view and disposes it. */
    public void dispose(int id) {
        PlatformView view = views.remove(id);
        if (view == null) return;
        if (container != null) container.removeView(view.getView());
        view.dispose();
    }

    public void disposeAll() {
        for (Integer id : new java.util.ArrayList<>(views.keySet())) dispose(id);
    }
}
