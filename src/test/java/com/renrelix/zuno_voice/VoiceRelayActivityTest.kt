/*
 * Checks that a search intent given to the voice relay activity reaches Flutter as onVoiceQuery on
 * the plugin channel, and that MainActivity is then started. A query arriving while no engine is
 * attached is kept and delivered when MainActivity attaches the plugin.
 */
package com.renrelix.zuno_voice

import android.app.SearchManager
import android.content.Intent
import com.example.tv_king.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceRelayActivityTest {
    /**
     * Search intent with query "journal", the text each test expects in Flutter.
     */
    private val search = Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "journal")

    private fun relay() = Robolectric.buildActivity(VoiceRelayActivity::class.java, search).create().get()

    private fun queries(main: MainActivity) =
        main.flutterEngine.dartExecutor.binaryMessenger.invoked(ZunoVoicePlugin.CHANNEL).map { it.toString() }

    @Test
    fun searchQueryReachesFlutterAndAppIsBroughtForward() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val relay = relay()
        assertEquals(listOf("onVoiceQuery journal"), queries(main.get()))
        // The relay brings MainActivity forward and finishes itself.
        assertEquals(MainActivity::class.java.name, shadowOf(relay).nextStartedActivity.component!!.className)
        assertTrue(relay.isFinishing)
        main.destroy()
    }

    @Test
    fun queryIsHeldUntilThePluginIsAttached() {
        ZunoVoicePlugin.channel = null // no engine attached
        relay()
        // The view intent's query "no" never shows up; only the held "journal" is delivered.
        ZunoVoicePlugin.deliverFromIntent(Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, "no"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("onVoiceQuery journal"), queries(main.get()))
        main.destroy()
    }
}
