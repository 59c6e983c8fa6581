// Stand-in for Google's Cast framework (com.google.android.gms:play-services-cast-framework is served
// only by Google's own repository, not reachable here): only the members the project calls.
package com.google.android.gms.cast

/** A Cast receiver on the network. */
class CastDevice(val deviceId: String, val friendlyName: String)

/** What a receiver is asked to play. */
class MediaInfo private constructor(val contentId: String, val contentType: String?, val streamType: Int) {
    class Builder(private val contentId: String) {
        private var contentType: String? = null
        private var streamType = STREAM_TYPE_BUFFERED
        fun setContentType(type: String?) = apply { contentType = type }
        fun setStreamType(type: Int) = apply { streamType = type }
        fun build() = MediaInfo(contentId, contentType, streamType)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
        const val STREAM_TYPE_LIVE = 2
    }
}

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val autoplay: Boolean, val currentTime: Long) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var autoplay = true
        private var currentTime = 0L
        fun setMediaInfo(info: MediaInfo?) = apply { mediaInfo = info }
        fun setAutoplay(play: Boolean) = apply { autoplay = play }
        fun setCurrentTime(ms: Long) = apply { currentTime = ms }
        fun build() = MediaLoadRequestData(mediaInfo, autoplay, currentTime)
    }
}
