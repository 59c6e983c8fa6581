// Stand-in for Flutter's Android embedding (the host program, served by no registry here): only the members the project calls.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Creates the engine, shows the Flutter view, lets the subclass configure the engine and attaches
 * its plug-ins to this activity; the first resume shows the first Flutter frame.
 */
public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        FlutterView flutterView = new FlutterView(this);
        flutterView.setId(FlutterFragment.FLUTTER_VIEW_ID);
        setContentView(flutterView);
        flutterEngine.getPlatformViewRegistry().setContainer(flutterView);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlutterEngine engine = flutterEngine;
        new Handler(Looper.getMainLooper()).post(() -> engine.getRenderer().onFirstFrame());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine.getPlugins().getActivityPluginBinding() != null) {
            flutterEngine.getPlugins().getActivityPluginBinding().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.getPlatformViewRegistry().setContainer(null);
        flutterEngine.destroy();
        super.onDestroy();
    }
}
