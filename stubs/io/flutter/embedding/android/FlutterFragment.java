// Stand-in for Flutter's Android embedding (the host program, served by no registry here): only the members the project calls.
package io.flutter.embedding.android;

import android.view.View;

public class FlutterFragment {
    public static final int FLUTTER_VIEW_ID = View.generateViewId();
}
