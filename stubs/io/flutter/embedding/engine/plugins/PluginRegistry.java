// Stand-in for Flutter's Android embedding (the host program, served by no registry here): only the members the project calls.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.List;

/** Attaches plug-ins to the engine and, for ActivityAware ones, to the activity. */
public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // This skips only a plug-in equal to one already added; Flutter's registry skips any
        // plug-in whose class is already registered.
        if (plugins.contains(plugin)) return;
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(activityBinding);
        }
    }

    public ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }

    public void detachFromActivity() {
        if (activityBinding == null) return;
        for (FlutterPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        }
        activityBinding = null;
    }

    public void removeAll() {
        // Flutter first detaches ActivityAware plug-ins from a still-attached activity; this stub
        // only calls onDetachedFromEngine.
        for (FlutterPlugin p : new ArrayList<>(plugins)) p.onDetachedFromEngine(binding);
        plugins.clear();
    }
}
