/*
 * Implements many callback interfaces in one class, each instance carrying a target object and an
 * integer kind fixed at construction. Every method casts target to the type its branch expects and
 * mostly forwards to a static helper on another class, so a kind paired with a mismatched target
 * fails with ClassCastException at call time. Methods with several branches pick one by kind, and
 * any kind not named falls to the else branch. The longer bodies run event-store database
 * maintenance, upload a gzip-compressed JSON batch over HTTP, and hand content committed by an
 * input method to a view's content receiver.
 */
package androidx.media3.exoplayer.source.preload

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.lifecycle.x0_2
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingSeiMessageQueue
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.extractor.ts.SeiReader
import com.example.tv_king.MainActivity
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker
import com.google.firebase.encoders.EncodingException
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import e3.EventTransform
import f3.SendResponse
import f3.UploadBackend
import g3.LogBatchRequest
import g3.StoreHolder
import g3.UploadResponse
import h0.CompatPayloadBuilder
import h0.ContentPayloadBuilder
import h0.ContentReceiver
import h0.PlatformPayloadBuilder
import h3.EventContext
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.util.ViewUtils
import j0.ContentInfoImpl
import n.EditorView
import o0.TransportLog
import o3.EventDatabase
import p2.StoreRescheduler
import p3.GuardedSection
import app.playback.PlaybackPlugin
import r3.PriorityCodes
import x3.CueCollector
import y1.InputContentWrapper
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Shared callback object; [kind] selects which body each callback runs against [target].
 */
class a_2 
    (val target: Any?, val kind: Int)
    : ListenerSet.Event<Any?>, DefaultTrackSelector.TrackInfo.Factory, TrackSelectionUtil.AdaptiveTrackSelectionFactory, BinarySearchSeeker.SeekTimestampConverter,
    Consumer<Any?>, ReorderingSeiMessageQueue.SeiConsumer, MethodChannel.MethodCallHandler,
    Deferred.DeferredHandler<Any?>, Continuation<Any?, Any?>, EventTransform,
    OnCompleteListener<Any?>, GuardedSection, ViewUtils.ViewVisitor {

    // The third argument is accepted but not used.
    constructor(kind: Int, target: Any?, unused: Any?) : this(target, kind)

    // Runs one database job chosen by kind: 22 purges dropped-event records, and any other kind
    // collects the contexts with pending events and reschedules them. Both return null, so callers
    // get only the side effects.
    override fun execute2(): Any? {
        when (kind) {
            22 -> {
                // Clears the dropped-event records and stamps the metrics upload time.
                val store = (this.target as StoreHolder).store as EventDatabase
                val database = store.database()
                // Both statements share one transaction; if either throws,
                // setTransactionSuccessful is skipped and endTransaction rolls both back, so the
                // purge and the timestamp change happen together or not at all.
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The time comes from the store's clock and is concatenated into the SQL text
                    // as a plain number.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now()).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Reschedules every transport context that still has stored events.
                val rescheduler = this.target as StoreRescheduler
                val database = (rescheduler.store as EventDatabase).database()
                database.beginTransaction()
                val arrayList: ArrayList<Any?>
                try {
                    // Joining events to transport_contexts keeps only contexts that own at least
                    // one event, and distinct collapses a context with, say, five events into one
                    // row.
                    val query = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", arrayOf())
                    try {
                        arrayList = ArrayList<Any?>()
                        while (query.moveToNext()) {
                            val builder = EventContext.builder()
                            builder.A(query.getString(1))
                            builder.l = PriorityCodes.fromValue(query.getInt(2))
                            val string = query.getString(3)
                            // Extras are stored as Base64 text and decoded with default flags; a
                            // null column stays null rather than becoming an empty array.
                            builder.k_2 = if (string == null) null else Base64.decode(string, 0)
                            arrayList.add(builder.f())
                        }
                    } finally {
                        // The cursor closes in its own finally, before the transaction ends, even
                        // if building a context throws.
                        query.close()
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling starts only after endTransaction, so the scheduler calls run outside
                // the read transaction; if the query threw, this loop is not reached.
                for (next in arrayList) {
                    (rescheduler.scheduler as x0_2).z(next as EventContext, 1, false)
                }
                return null
            }
        }
    }

    override fun accept(obj: Any?) {
        when (kind) {
            // Kind 5 routes decoded cue batches back into the subtitle extractor's helper; every
            // other kind hands them to the collector's onCues.
            5 -> SubtitleExtractor.a(this.target as SubtitleExtractor, obj as CuesWithTiming)
            else -> (this.target as CueCollector).onCues(obj as CuesWithTiming)
        }
    }

    override fun apply(obj: Any?): Any? {
        // Forwards each session event to the logger's helper and returns its result unchanged.
        return    EventGDTLogger.a(this.target as EventGDTLogger, obj as SessionEvent)
    }

    // Posts one encoded log batch and maps the outcome to a SendResponse of status code, optional
    // redirect URL and wait time in milliseconds; encode and connect failures become status codes,
    // while IOExceptions from reading the response propagate.
    @Throws(IOException::class)
    fun sendRequest(request: x0_2): SendResponse {
        val backend = this.target as UploadBackend
        val url = request.j as URL
        val requestTag = TransportLog.tag("CctTransportBackend")
        // The request URL is logged only when the tag is loggable at level 4, Log.INFO, so the
        // formatting is skipped otherwise.
        if (Log.isLoggable(requestTag, 4)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
        httpURLConnection.setConnectTimeout(30000)
        httpURLConnection.setReadTimeout(backend.readTimeout)
        httpURLConnection.setDoOutput(true)
        // Redirects are not followed here; a 301, 302 or 307 is returned below together with its
        // Location URL.
        httpURLConnection.setInstanceFollowRedirects(false)
        httpURLConnection.setRequestMethod("POST")
        httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.3.0"))
        // The headers declare a gzip request body, matching the GZIPOutputStream written below,
        // and ask for a gzip response.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.l as String?
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Closing the GZIPOutputStream through use finishes the compressed body before
            // getResponseCode is called.
            httpURLConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gZIPOutputStream ->
                    backend.encoder.encode(request.k_2 as LogBatchRequest, BufferedWriter(OutputStreamWriter(gZIPOutputStream)))
                }
            }
        } catch (e: EncodingException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return  SendResponse(400, null, 0L)
        } catch (e: ConnectException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return  SendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return  SendResponse(500, null, 0L)
        } catch (e: IOException) {
            // This catch comes last because ConnectException and UnknownHostException extend
            // IOException; placed first, it would report those as 400 as well.
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return  SendResponse(400, null, 0L)
        }
        val responseCode = httpURLConnection.getResponseCode()
        val statusTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", Integer.valueOf(responseCode)))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"))
        // Example: 307 skips this block and returns 307 with the Location URL; 404 returns 404
        // with no URL and zero wait; only 200 reads a body.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return  SendResponse(responseCode, null, 0L)
            }
            httpURLConnection.getInputStream().use { inputStream ->
                val responseStream: InputStream = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                responseStream.use { stream ->
                    val waitMillis = UploadResponse.parse(BufferedReader(InputStreamReader(stream))).waitMillis
                    return  SendResponse(responseCode, null, waitMillis)
                }
            }
        }
        // If the Location header is missing, the URL constructor throws MalformedURLException,
        // which reaches the caller as an IOException.
        return  SendResponse(responseCode, URL(httpURLConnection.getHeaderField("Location")), 0L)
    }

    // Turns content committed by an input method into a content payload for the editor view, and
    // returns true only when performReceiveContent returns null.
    fun commitContent(inputContent: InputContentWrapper, flags: Int, bundle: Bundle?): Boolean {
        val view = this.target as EditorView
        var bundle2 = bundle
        // Permission is requested only on API 25 and later, and only when the lowest bit of flags
        // is set; a failed request logs a warning and rejects the content with false.
        if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            try {
                (inputContent.impl as ContentInfoImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = (inputContent.impl as ContentInfoImpl).getInputContentInfo() as Parcelable
            if (bundle2 == null) {
                bundle2 = Bundle()
            } else {
                // A non-null caller bundle is copied rather than modified, so adding the
                // content-info entry leaves the caller's extras unchanged.
                bundle2 = Bundle(bundle2)
            }
            bundle2.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val contentInfo = inputContent.impl as ContentInfoImpl
        // The clip holds a single item, the content URI, under the content's description; the link
        // URI and extras travel on the payload instead.
        val clipData = ClipData(contentInfo.getDescription(), ClipData.Item(contentInfo.getContentUri()))
        // API 31 and later use the platform builder; older versions fill the compat builder's
        // fields directly, both with source value 2.
        val payloadBuilder: ContentPayloadBuilder = if (Build.VERSION.SDK_INT >= 31) {
            PlatformPayloadBuilder(clipData, 2)
        } else {
            val compatBuilder = CompatPayloadBuilder()
            compatBuilder.clip = clipData
            compatBuilder.source = 2
            compatBuilder
        }
        payloadBuilder.setLinkUri(contentInfo.getLinkUri())
        // When the permission branch did not run, bundle2 is still the caller's original bundle,
        // possibly null.
        payloadBuilder.setExtras(bundle2)
        return ContentReceiver.performReceiveContent(view, payloadBuilder.build()) == null
    }

    override fun consume(presentationTimeUs: Long, seiBuffer: ParsableByteArray) {
        // Hands each SEI payload and its presentation time in microseconds to the reader's helper.
        SeiReader.a(this.target as SeiReader, presentationTimeUs, seiBuffer)
    }

    override fun create(rendererIndex: Int, trackGroup: TrackGroup, formatSupport: IntArray?): MutableList<Any?> {
        // Builds the track info list for one renderer's group from the stored parameters;
        // formatSupport may be null and is passed through as is.
        return DefaultTrackSelector.a(this.target as DefaultTrackSelector.Parameters, rendererIndex, trackGroup, formatSupport)
    }

    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        // Delegates creation of the adaptive selection to the stored RandomTrackSelection
        // factory's helper.
        return RandomTrackSelection.Factory.a(this.target as RandomTrackSelection.Factory, definition)
    }

    override fun handle(provider: Provider<Any?>) {
        when (kind) {
            // Kind 10 feeds the provider to the native component proxy's helper; any other kind
            // passes it, with the remote-config listener, to the RemoteConfigDeferredProxy helper.
            10 -> CrashlyticsNativeComponentDeferredProxy.b(this.target as CrashlyticsNativeComponentDeferredProxy, provider)
            else -> RemoteConfigDeferredProxy.a(this.target as CrashlyticsRemoteConfigListener, provider)
        }
    }

    override fun invoke(obj: Any?) {
        when (kind) {
            // Here target is the event payload and obj is each listener being notified: kind 0
            // sends a media source, and any other kind sends a PreloadException.
            0 -> BasePreloadManager.a(target as MediaSource, obj as BasePreloadManager.Listener)
            else -> BasePreloadManager.e(target as PreloadException, obj as BasePreloadManager.Listener)
        }
    }

    override fun onComplete(task: Task<Any?>) {
        // Kind 18 expects a VoidResult target, 19 a Result target, and any other kind a
        // MethodChannel.Result, each completed from the finished task by the matching plugin
        // helper.
        when (kind) {
            18 -> FlutterFirebaseCorePlugin.h(this.target as GeneratedAndroidFirebaseCore.VoidResult, task)
            19 -> FlutterFirebaseCorePlugin.o(this.target as GeneratedAndroidFirebaseCore.Result, task)
            else -> FlutterFirebaseCrashlyticsPlugin.h(this.target as MethodChannel.Result, task)
        }
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        // Kind 9 routes calls to MainActivity.handlePipCall, 24 is answered inline, and any other
        // kind expects target to be a Context for the plugin's static handler.
        when (kind) {
            9 -> MainActivity.handlePipCall(this.target as MainActivity, methodCall, result)
            24 -> {
                val playbackPlugin = this.target as PlaybackPlugin
                // Only isHandset is answered, with the plugin's stored flag; every other method
                // name gets notImplemented, so the Flutter caller still receives a reply.
                if (methodCall.method == "isHandset") {
                    result.success(playbackPlugin.isHandset)
                } else {
                    result.notImplemented()
                }
            }
            else -> PlaybackPlugin.handleMethodCall(this.target as Context, methodCall, result)
        }
    }

    override fun run(view: View): Boolean {
        // Target is an array of classes, and the helper decides from it whether the visit returns
        // true for this view.
        return ViewUtils.a(target as Array<Class<*>>, view)
    }

    override fun then(task: Task<Any?>): Any? {
        // Kinds 12 to 14 and the default each expect a different target, namely a coordinator,
        // latch, runnable or success continuation, and return whatever the matching helper returns
        // for the finished task.
        return when (kind) {
            12 -> SessionReportingCoordinator.b(this.target as SessionReportingCoordinator, task)
            13 -> Utils.a(this.target as CountDownLatch, task)
            14 -> CrashlyticsWorker.d(this.target as Runnable, task)
            else -> CrashlyticsWorker.e(this.target as SuccessContinuation<Any?, Any?>, task)
        }
    }

    override fun timeUsToTargetTime(timeUs: Long): Long {
        // Converts a seek time in microseconds to a FLAC sample number, so the binary search
        // compares stream positions in samples.
        return (this.target as FlacStreamMetadata).getSampleNumber(timeUs)
    }

}
