package com.renrelix.zuno_voice

import android.app.SearchManager
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Channel "zuno_voice": hands the spoken query of a voice search to Flutter as "onVoiceQuery".
 * A query that arrives while no plug-in is attached is held and sent on the next attach.
 */
class ZunoVoicePlugin : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val ch = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel = ch
        pendingQuery?.let {
            pendingQuery = null
            ch.invokeMethod("onVoiceQuery", it)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = null
    }

    companion object {
        const val CHANNEL = "zuno_voice"

        var channel: MethodChannel? = null
        var pendingQuery: String? = null

        /** Called by VoiceRelayActivity with the intent it received; only a SEARCH with a query counts. */
        fun deliverFromIntent(intent: Intent?) {
            if (intent?.action != Intent.ACTION_SEARCH) return
            val query = intent.getStringExtra(SearchManager.QUERY)?.trim()
            if (query.isNullOrEmpty()) return
            val ch = channel
            if (ch != null) ch.invokeMethod("onVoiceQuery", query) else pendingQuery = query
        }
    }
}
