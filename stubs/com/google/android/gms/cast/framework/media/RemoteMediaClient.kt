// Stand-in for Google's Cast framework (com.google.android.gms:play-services-cast-framework is served
// only by Google's own repository, not reachable here): only the members the project calls.
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData

/** Plays media on the session's receiver; here it keeps what the receiver was asked to play. */
class RemoteMediaClient {
    var mediaInfo: MediaInfo? = null
        private set
    var approximateStreamPosition = 0L
        private set

    fun load(request: MediaLoadRequestData) {
        mediaInfo = request.mediaInfo
        approximateStreamPosition = request.currentTime
    }

    fun stop() {
        mediaInfo = null
        approximateStreamPosition = 0L
    }
}
