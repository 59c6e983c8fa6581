/*
 * Bridges Flutter method calls to the Google Cast session manager. The constructor registers the
 * channel's handler at once. Each call looks up the current Cast session again and keeps it only
 * while it is connected, so a session that is still connecting or has dropped counts as none.
 * dispose clears the handler.
 */
package com.renrelix.tvking

import android.app.Activity
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * The Cast bridge on mobile, channel "com.renrelix.tvking/cast": "getSession" answers the connected
 * receiver's name (null without a session), "loadMedia" {url, contentType, live, positionMs} plays on
 * it and answers whether a session took it, "endSession" ends the session and stops the receiver.
 */
class GoogleCastApi(messenger: BinaryMessenger, activity: Activity) {
    private val channel = MethodChannel(messenger, CHANNEL)
    /**
     * Only the session manager is kept; the session itself is read afresh on every call.
     */
    private val sessionManager = CastContext.getSharedInstance(activity).sessionManager

    init {
        channel.setMethodCallHandler { call, result ->
            val session = sessionManager.currentCastSession?.takeIf { it.isConnected }
            when (call.method) {
                "getSession" -> result.success(session?.castDevice?.friendlyName)
                "loadMedia" -> {
                    val url = call.argument<String>("url")
                    val client = session?.remoteMediaClient
                    // A missing url or no connected session answers false, and nothing is loaded.
                    if (url == null || client == null) {
                        result.success(false)
                    } else {
                        val info = MediaInfo.Builder(url)
                            .setContentType(call.argument<String>("contentType") ?: "video/*")
                            .setStreamType(
                                if (call.argument<Any>("live") == true) MediaInfo.STREAM_TYPE_LIVE
                                else MediaInfo.STREAM_TYPE_BUFFERED,
                            )
                            .build()
                        // The start position is taken from any Number and falls back to 0 when
                        // absent; autoplay starts it on the receiver.
                        client.load(
                            MediaLoadRequestData.Builder()
                                .setMediaInfo(info)
                                .setAutoplay(true)
                                .setCurrentTime(call.argument<Number>("positionMs")?.toLong() ?: 0L)
                                .build(),
                        )
                        // Answers true once the request is sent; the result of load is not
                        // awaited, so a receiver that rejects the media still reads as true.
                        result.success(true)
                    }
                }
                "endSession" -> {
                    // The true argument also stops casting on the receiver, not only the local
                    // session.
                    sessionManager.endCurrentSession(true)
                    // Answers null whether or not a session existed.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Removes the channel's handler. */
    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    companion object {
        const val CHANNEL = "com.renrelix.tvking/cast"
    }
}
