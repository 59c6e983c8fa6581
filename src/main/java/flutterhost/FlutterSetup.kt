package flutterhost

import android.app.Activity
import app.playback.PlaybackPlugin
import com.renrelix.native_video_player.NativeVideoPlayerPlugin
import com.renrelix.tvking_device.TvkingDevicePlugin
import com.renrelix.zuno_voice.ZunoVoicePlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * The project's plug-in registration: adds each of its plug-ins to the engine; the host attaches
 * the activity-aware ones to its activity once the engine is configured.
 */
class FlutterSetup(activity: Activity, engine: FlutterEngine) {
    init {
        engine.plugins.add(NativeVideoPlayerPlugin())
        engine.plugins.add(PlaybackPlugin())
        engine.plugins.add(TvkingDevicePlugin())
        engine.plugins.add(ZunoVoicePlugin())
    }
}
