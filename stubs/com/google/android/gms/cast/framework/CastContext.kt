// Stand-in for Google's Cast framework (com.google.android.gms:play-services-cast-framework is served
// only by Google's own repository, not reachable here): only the members the project calls.
package com.google.android.gms.cast.framework

import android.content.Context
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastContext private constructor() {
    val sessionManager = SessionManager()

    companion object {
        private var shared: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext =
            shared ?: CastContext().also { shared = it }
    }
}

class SessionManager {
    var currentCastSession: CastSession? = null
        private set

    /**
     * Stand-in only: the real framework connects when the user picks a receiver in the Cast
     * dialog; here the host (or a test) connects to a receiver through this call.
     */
    fun connect(device: CastDevice): CastSession = CastSession(device).also { currentCastSession = it }

    fun endCurrentSession(stopCasting: Boolean) {
        currentCastSession?.let {
            if (stopCasting) it.remoteMediaClient?.stop()
            it.isConnected = false
        }
        currentCastSession = null
    }
}

class CastSession internal constructor(val castDevice: CastDevice) {
    var isConnected = true
        internal set
    val remoteMediaClient: RemoteMediaClient? = RemoteMediaClient()
}
