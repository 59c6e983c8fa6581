/*
 * Drives the device plugin through the Flutter engine of a real MainActivity under Robolectric.
 * Tests call the plugin channel as Dart would. For the M3U pick they answer the document picker
 * intent by hand, then run the main looper until the reply arrives. Hardware info, the copy of a
 * picked document into the cache, the pick's status answers, and the device-kind rules are
 * covered. Each test starts its own activity, and tearDown destroys it.
 */
package com.renrelix.tvking_device

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.example.tv_king.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class TvkingDevicePluginTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The Flutter engine's messenger, used to call the plugin as Dart would.
     */
    private val dart get() = activity.flutterEngine.dartExecutor.binaryMessenger

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Some tests never start an activity, and some destroy it themselves.
        if (::controller.isInitialized && !activity.isDestroyed) controller.destroy()
    }

    /** Starts a pick, answers the picker with [uri] (null: cancel) and waits for the copy's answer. */
    private fun pick(uri: Uri?): Map<*, *> {
        val reply = dart.call(CHANNEL, "pickM3u", null)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The plugin must open the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(
            request.intent,
            if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            uri?.let { Intent().setData(it) },
        )
        // Runs main-looper tasks every 10 ms for up to 500 rounds, about five seconds, until the
        // reply is filled in.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.kind != null) break
            Thread.sleep(10)
        }
        return reply.value as Map<*, *>
    }

    /**
     * Makes a temp file with the given text, padded with zero bytes or cut to exactly size bytes.
     */
    private fun document(size: Long, text: String = ""): Uri {
        val f = File.createTempFile("pick", ".m3u")
        f.deleteOnExit()
        RandomAccessFile(f, "rw").use { it.write(text.toByteArray()); it.setLength(size) }
        return Uri.fromFile(f)
    }

    @Test
    fun hardwareInfoAnswersMapWithDeviceKind() {
        // Touchscreen present with the default screen width gives android_phone.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        start()
        val info = dart.call(CHANNEL, "getHardwareInfo", null).value as Map<*, *>
        assertEquals(setOf("model", "manufacturer", "release", "sdk", "build", "deviceKind"), info.keys)
        // Robolectric's SDK level, reported as a string.
        assertEquals("35", info["sdk"])
        assertEquals("android_phone", info["deviceKind"])
    }

    /** A document provider as the picker hands it back: a content URI that opens [file]. */
    class DocumentProvider : ContentProvider() {
        /**
         * The content URI's path is the temp file's path, so the file is opened read-only as is.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String = "audio/x-mpegurl"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun m3uPickCopiesProviderDocumentToCache() {
        start()
        // Registers the provider under authority "docs", matching the URI built below.
        Robolectric.setupContentProvider(DocumentProvider::class.java, "docs")
        val out = pick(Uri.parse("content://docs" + document(8, "#EXTM3U\n").path))
        assertEquals("ok", out["status"])
        val copy = File(out["path"] as String)
        // The copy goes to an m3u folder in the cache directory.
        assertEquals(File(activity.cacheDir, "m3u"), copy.parentFile)
        assertEquals("#EXTM3U\n", copy.readText())
    }

    @Test
    fun m3uPickCancelEmptyLimitsAndSecondPick() {
        start()
        assertEquals("cancelled", pick(null)["status"])
        // A zero-byte document is rejected as empty.
        assertEquals("empty", pick(document(0))["status"])
        // Exactly 60 MiB is accepted, one byte more is too big.
        assertEquals("ok", pick(document(60L * 1024 * 1024))["status"])
        assertEquals("too_big", pick(document(60L * 1024 * 1024 + 1))["status"])
        val first = dart.call(CHANNEL, "pickM3u", null)
        // A second pick while the first waits answers unavailable at once.
        assertEquals(mapOf("status" to "unavailable"), dart.call(CHANNEL, "pickM3u", null).value)
        // Delivering the cancelled result directly completes the first pick.
        M3uDocumentPick.INSTANCE.onActivityResult(activity, M3uDocumentPick.REQUEST, Activity.RESULT_CANCELED, null)
        assertEquals(mapOf("status" to "cancelled"), first.value)
    }

    @Test
    fun deviceHardwareKindRules() {
        // The defaults describe a touch device 400 dp wide with no TV flags.
        fun kind(fire: Boolean = false, tv: Boolean = false, leanback: Boolean = false, touch: Boolean = true, sw: Int = 400, other: Boolean = false) =
            DeviceHardwareKind.classify(fire, tv, leanback, touch, sw, other)
        assertEquals("fire_tv", kind(fire = true, tv = true))
        assertEquals("android_tv", kind(tv = true, touch = false))
        assertEquals("android_tv", kind(leanback = true, other = true))
        // The sixth flag alone, without TV signs, gives unknown.
        assertEquals("unknown", kind(other = true))
        assertEquals("unknown", kind(touch = false))
        // A smallest width of 0 gives unknown; 600 is the first tablet width.
        assertEquals("unknown", kind(sw = 0))
        assertEquals("android_phone", kind(sw = 599))
        assertEquals("android_tablet", kind(sw = 600))
    }

    companion object {
        const val CHANNEL = TvkingDevicePlugin.CHANNEL
    }
}
