package com.renrelix.tvking_device

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Channel "tvking_device": "getHardwareInfo" answers [DeviceHardwareInfo.read], "pickM3u" starts
 * [M3uDocumentPick.start], whose answer comes through this plug-in's activity-result listener.
 */
class TvkingDevicePlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {
    var channel: MethodChannel? = null
    var appContext: Context? = null
    var activity: Activity? = null
    var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "getHardwareInfo" -> result.success(DeviceHardwareInfo.INSTANCE.read(appContext))
                    "pickM3u" -> M3uDocumentPick.INSTANCE.start(activity, result)
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        M3uDocumentPick.INSTANCE.onActivityResult(activity, requestCode, resultCode, data)

    companion object {
        const val CHANNEL = "tvking_device"
    }
}
