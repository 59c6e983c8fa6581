// Stand-in for Flutter's Android embedding (the host program, served by no registry here): only the members the project calls.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

/** The Flutter UI's view: a plain view group that shows the platform views. */
public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
