package com.renrelix.tvking

import android.content.Context
import android.net.wifi.WifiManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Channel "com.renrelix.tvking/multicast": "acquire" takes the Wi-Fi multicast lock that Cast
 * discovery needs and "release" lets it go; both answer whether the lock is held.
 */
class MulticastLockBridge(messenger: BinaryMessenger, appContext: Context) {
    private val channel = MethodChannel(messenger, CHANNEL)
    private val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private var lock: WifiManager.MulticastLock? = null

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "acquire" -> result.success(acquire())
                "release" -> {
                    release()
                    result.success(false)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun acquire(): Boolean {
        val l = lock ?: wifi?.createMulticastLock("zuno-cast")?.apply { setReferenceCounted(false) }
            ?: return false
        lock = l
        if (!l.isHeld) l.acquire()
        return l.isHeld
    }

    private fun release() {
        lock?.takeIf { it.isHeld }?.release()
        lock = null
    }

    /** Releases a lock still held and removes the channel's handler. */
    fun dispose() {
        release()
        channel.setMethodCallHandler(null)
    }

    companion object {
        const val CHANNEL = "com.renrelix.tvking/multicast"
    }
}
