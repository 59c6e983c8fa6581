/*
 * Hosts the Flutter engine in a fragment activity and bridges two method channels: one switches
 * whether carousel keys are captured, and the other lets Dart query and drive Picture-in-Picture.
 * configureFlutterEngine creates both channels, and cleanUpFlutterEngine tears them down along
 * with the shared flags, so state set from Dart lasts only while an engine is attached. Lifecycle
 * callbacks keep `resumed` and AppForeground in step and push the current PiP state back to Dart
 * through notifyPipState. Key dispatch reads the FlutterRegistry flag and channel that the
 * field-keys handler writes.
 */
package com.example.tv_king

import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.util.Rational
import android.view.KeyEvent

import flutterhost.FlutterSetup
import flutterhost.PipKeyHandler

import com.renrelix.native_video_player.logic.AppForeground

import fieldkeys.FlutterRegistry

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.math.roundToInt

class MainActivity : FlutterFragmentActivity() {
    /**
     * Null before configureFlutterEngine and after cleanup; notifyPipState sends nothing while it
     * is null.
     */
    var pipChannel: MethodChannel? = null
    /**
     * Set only from Dart. enterPip refuses PiP while it is false, and requestFlutterFocus does
     * nothing while it is true.
     */
    var playbackActive = false
    /**
     * True from onStart until onStop, not just between onResume and onPause; Dart receives it as
     * "visible".
     */
    var resumed = false
    /**
     * Stored with four decimal places by setAspectRatio and read by enterPip.
     */
    var pipAspectRatio: Rational = Rational(16, 9)
    /** Gates [requestFlutterFocus]; cleared when the engine is cleaned up. */
    var focusRecoveryEnabled = false

    // Registered with the renderer while an engine is attached.
    val displayListener = PipKeyHandler(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.i("ZunoStartup", "native.plugins.begin")
        // super runs before FlutterSetup and before the display listener is added.
        super.configureFlutterEngine(flutterEngine)
        FlutterSetup(this, flutterEngine)
        flutterEngine.renderer.addIsDisplayingFlutterUiListener(displayListener)
        Log.i("ZunoStartup", "native.plugins.end")

        val fieldChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.sevenmotion.zuno/field_keys",
        )
        fieldChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "setEnabled" -> {
                    // Any argument other than the boolean true, including null, disables field
                    // keys; the reply echoes the resulting flag.
                    FlutterRegistry.fieldKeysEnabled = call.arguments == true
                    result.success(FlutterRegistry.fieldKeysEnabled)
                }
                else -> result.notImplemented()
            }
        }
        // Published so dispatchKeyEvent can send "move" calls without holding the channel itself.
        FlutterRegistry.fieldKeysChannel = fieldChannel

        pipChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            PIP_CHANNEL,
        ).also { channel ->
            channel.setMethodCallHandler { call, result ->
                handlePipCall(call, result)
            }
        }
    }

    /**
     * Handles Picture-in-Picture requests from Flutter.
     */
    private fun handlePipCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isPipSupported" -> result.success(isPipSupported())
            "isInPipMode" -> result.success(isInPip())
            "getPipState" -> result.success(buildPipState())
            "setPlaybackActive" -> {
                // Only a boolean true marks playback as active; a missing or non-boolean value
                // clears it.
                playbackActive = call.argument<Any>("active") == true
                result.success(true)
            }
            "setAspectRatio" -> {
                // A missing num or den defaults to 16 or 9.
                val width = call.argument<Number>("num")?.toDouble() ?: 16.0
                val height = call.argument<Number>("den")?.toDouble() ?: 9.0
                // A den of 0 gives Infinity or NaN, which takes the fallback below.
                val ratio = width / height
                // Non-finite or non-positive ratios fall back to 16:9.
                val clampedRatio =
                    if (ratio.isFinite() && ratio > 0.0) ratio.coerceIn(0.42, 2.39) else 1.7777777777777777
                // For example, num 21 and den 9 give 2.3333, which is in range and is stored as
                // 23333/10000; num 32 and den 9 give 3.556, which is clamped to 2.39 and stored as
                // 23900/10000.
                pipAspectRatio = Rational((clampedRatio * 10000).roundToInt(), 10000)
                // The ratio is stored even when PiP is unsupported, so a later enterPip uses it.
                // The && skips setting params when PiP is unsupported. A thrown RuntimeException
                // is reported as false.
                val configured = isPipSupported() && try {
                    setPictureInPictureParams(
                        PictureInPictureParams.Builder()
                            .setAspectRatio(pipAspectRatio)
                            .build(),
                    )
                    true
                } catch (_: RuntimeException) {
                    false
                }
                result.success(configured)
            }
            "enterPip" -> result.success(enterPip())
            else -> result.notImplemented()
        }
    }

    fun enterPip(): Boolean {
        // Every guard must pass: playback active, activity visible, PiP supported, and the
        // activity neither finishing nor destroyed.
        if (
            !playbackActive ||
            !resumed ||
            !isPipSupported() ||
            isFinishing ||
            isDestroyed
        ) {
            return false
        }
        // Being in PiP already counts as success without entering again.
        if (isInPip()) return true
        // The platform result is returned as is; a RuntimeException becomes false.
        return try {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(pipAspectRatio)
                    .build(),
            )
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * Below API 26 this always reports false.
     */
    fun isInPip(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode

    fun buildPipState(): Map<String, Any> = mapOf(
        "inPip" to isInPip(),
        "visible" to resumed,
    )

    fun notifyPipState() {
        pipChannel?.invokeMethod("onPipModeChanged", buildPipState())
    }

    fun isPipSupported(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        // Reports true only when the UI mode is not television, the leanback feature is absent and
        // the PiP feature is present. If no UiModeManager is obtained, the television check
        // passes.
        return uiModeManager?.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION &&
            !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    fun requestFlutterFocus() {
        // Focus goes to the Flutter view only when recovery is enabled, the window has focus and
        // no view holds it, there is no playback or PiP, and the activity is still alive.
        if (
            !focusRecoveryEnabled ||
            !hasWindowFocus() ||
            currentFocus != null ||
            playbackActive ||
            isInPip() ||
            isFinishing ||
            isDestroyed
        ) return
        val flutterView = findViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID) ?: return
        // A detached or hidden view is left unfocused.
        if (!flutterView.isAttachedToWindow || !flutterView.isShown) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID)
                ?.setDefaultFocusHighlightEnabled(false)
        }

        if (flutterView.requestFocus()) {
            Log.i("ZunoStartup", "native.flutterViewFocused")
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Undoes configureFlutterEngine before super: the listener, both channel handlers and the
        // shared field-key flag are cleared, so no key or PiP call reaches a released engine.
        flutterEngine.renderer.removeIsDisplayingFlutterUiListener(displayListener)
        focusRecoveryEnabled = false
        FlutterRegistry.fieldKeysChannel?.setMethodCallHandler(null)
        FlutterRegistry.fieldKeysChannel = null
        FlutterRegistry.fieldKeysEnabled = false
        pipChannel?.setMethodCallHandler(null)
        pipChannel = null
        // Dart must send setPlaybackActive again after a new engine is attached.
        playbackActive = false
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /**
     * While field keys are enabled, carousel keys are sent to Flutter as "move"
     * on key-down and consumed; all other keys pass through.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (FlutterRegistry.fieldKeysEnabled) {
            val carouselDirection = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_PAGE_UP,
                KeyEvent.KEYCODE_CHANNEL_UP -> "up"
                // Both Enter keys move the carousel down, the same as DPAD_DOWN.
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_PAGE_DOWN,
                KeyEvent.KEYCODE_CHANNEL_DOWN,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_ENTER -> "down"
                else -> null
            }
            if (carouselDirection != null) {
                // Key-up events are consumed without a move. Auto-repeated key-downs each send one
                // move.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    FlutterRegistry.fieldKeysChannel?.invokeMethod("move", carouselDirection)
                }
                return true
            }
        }
        // Non-carousel keys, and every key while field keys are off, go through normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<FlutterView>(FlutterFragment.FLUTTER_VIEW_ID)
                ?.setDefaultFocusHighlightEnabled(false)
        }
        resumed = true
        // AppForeground.onResume is called here only while in PiP; onResume calls it in every
        // case.
        if (isInPip()) AppForeground.onResume()
        notifyPipState()
    }

    override fun onResume() {
        // AppForeground is told before super.onResume runs.
        AppForeground.onResume()
        resumed = true
        super.onResume()
        notifyPipState()
    }

    override fun onPause() {
        // A pause that happens while in PiP is not reported to AppForeground.
        if (!isInPip()) AppForeground.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Cleared before notifying, so Dart receives visible as false.
        resumed = false
        AppForeground.onStop()
        notifyPipState()
        super.onStop()
    }

    override fun onUserLeaveHint() {
        // AppForeground.onUserLeaveHint runs only when PiP could not be entered.
        if (!enterPip()) AppForeground.onUserLeaveHint()
        super.onUserLeaveHint()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Pushes the new PiP state to Dart after the framework has handled the change.
        notifyPipState()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        AppForeground.onWindowFocus(hasFocus)
        // Gaining focus triggers a focus-recovery attempt; losing it only updates AppForeground.
        if (hasFocus) requestFlutterFocus()
    }

    companion object {
        /**
         * Must match the channel name used on the Dart side.
         */
        private const val PIP_CHANNEL = "com.sevenmotion.zuno/pip"
    }
}
