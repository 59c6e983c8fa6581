package flutterhost

import com.example.tv_king.MainActivity
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener

/** Turns focus recovery on once the Flutter UI is displayed, then asks for focus. */
class PipKeyHandler(private val activity: MainActivity) : FlutterUiDisplayListener {
    override fun onFlutterUiDisplayed() {
        activity.focusRecoveryEnabled = true
        activity.requestFlutterFocus()
    }

    override fun onFlutterUiNoLongerDisplayed() {}
}
