package app.playback

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import com.renrelix.tvking.GoogleCastApi
import com.renrelix.tvking.MulticastLockBridge
import com.renrelix.tvking.PlaybackForegroundService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter plugin that registers the cast-capability channel and, on mobile, the PiP /
 * background playback channel together with the Cast and multicast helpers.
 *
 * Mobile playback is enabled only for the "auto" or "mobile" edition on a touch-screen
 * device that is neither in TV UI mode nor a leanback device.
 */
class PlaybackPlugin : FlutterPlugin, ActivityAware {

    var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    var channel: MethodChannel? = null
    var pipChannel: MethodChannel? = null

    // Created only when mobile playback is enabled
    var gCastApi: GoogleCastApi? = null
    var multicastLock: MulticastLockBridge? = null

    // Mobile gating flag
    var mobilePlayback: Boolean = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        pluginBinding = binding
        val ctx = binding.applicationContext

        // Read the edition meta-data
        val edition = try {
            // A missing meta-data bundle or key counts as "auto", but a lookup failure yields
            // "unknown", which always turns mobile playback off.
            ctx.packageManager.getApplicationInfo(
                ctx.packageName,
                PackageManager.GET_META_DATA,
            ).metaData?.getString("com.sevenmotion.zuno.EDITION") ?: "auto"
        } catch (_: Exception) {
            "unknown"
        }

        // TV UI mode detection
        val interactiveTv = (
            ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        ).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

        // Leanback or a missing touchscreen also turns mobile playback off, even when the UI mode
        // is not television.
        val leanback = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val touch = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

        // Determine if mobile playback is allowed
        mobilePlayback = (edition == "auto" || edition == "mobile")
                && !interactiveTv
                && !leanback
                && touch

        // Expose capability flag
        channel = MethodChannel(binding.binaryMessenger, "com.sevenmotion.zuno/cast-capability").apply {
            // This channel is registered on every device, so Flutter can always query it; any
            // method name gets the flag back.
            setMethodCallHandler { _, result -> result.success(mobilePlayback) }
        }

        // Initialise PiP bridge and register only on mobile
        if (mobilePlayback) {
            // A non-null pipChannel also records that the foreground service may have been
            // started, which detaching relies on.
            pipChannel = MethodChannel(binding.binaryMessenger, "com.renrelix.tvking/pip").apply {
                setMethodCallHandler { call, result -> handleMethodCall(ctx, call, result) }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Helpers are disposed first because they were built on this engine's messenger.
        disposeHelpers()
        pipChannel?.also {
            it.setMethodCallHandler(null)
            pipChannel = null
            // The service is stopped only when the PiP channel existed, since only that channel
            // can start it.
            val appCtx = binding.applicationContext
            try {
                appCtx.stopService(Intent(appCtx, PlaybackForegroundService::class.java))
            } catch (_: Exception) {}
        }
        channel?.setMethodCallHandler(null)
        channel = null
        pluginBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Helpers need the engine binding, so the engine must be attached before the activity; off
        // mobile, none are created.
        pluginBinding?.takeIf { mobilePlayback }?.let { bind ->
            gCastApi = GoogleCastApi(bind.binaryMessenger, binding.activity)
            multicastLock = MulticastLockBridge(bind.binaryMessenger, bind.applicationContext)
        }
    }

    override fun onDetachedFromActivityForConfigChanges() = disposeHelpers()
    /**
     * Helpers are rebuilt against the new activity after disposeHelpers ran for the config change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)
    override fun onDetachedFromActivity() = disposeHelpers()

    fun disposeHelpers() {
        // Each helper is nulled after dispose, so repeated calls do nothing.
        gCastApi?.dispose(); gCastApi = null
        multicastLock?.dispose(); multicastLock = null
    }

    /* ---------------- Static Method Channel Handler ---------------- */
    companion object {
        /**
         * Handles method calls from the Flutter side.
         * Used for starting/stopping the background playback foreground service.
         */
        @JvmStatic
        fun handleMethodCall(ctx: Context, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "startBackgroundAudio" -> {
                    val svc = Intent(
                        ctx,
                        PlaybackForegroundService::class.java,
                    ).apply {
                        action = "com.renrelix.tvking.playback.START"
                        putExtra("title", call.argument<String>("title") ?: "Zuno")
                        // Pass optional text overrides if available
                        listOf("body", "stopLabel", "channelName", "channelDesc").forEach { k ->
                            call.argument<String>(k)?.let { putExtra(k, it) }
                        }
                    }
                    try {
                        // From Android O, a foreground service must be started with
                        // startForegroundService. The result is true only when a service component
                        // was found; a thrown exception reports false.
                        result.success(
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                ctx.startForegroundService(svc)
                            else
                                ctx.startService(svc)) != null,
                        )
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }

                "stopBackgroundAudio" -> {
                    try {
                        ctx.stopService(Intent(ctx, PlaybackForegroundService::class.java))
                    } catch (_: Exception) {
                        // Ignore: service might not be running
                    }
                    // Stop always reports success, whether or not the service was running.
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }
}
