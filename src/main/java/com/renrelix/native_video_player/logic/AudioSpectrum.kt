package com.renrelix.native_video_player.logic

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

/** A rough judgement of a block of 16-bit PCM: its level, its clipping and its brightness. */
object AudioSpectrum {

    enum class Verdict(val label: String) {
        SILENT("silence"),
        CLIPPED("satur\u00e9"),
        // Next to nothing above the lowest frequencies: a stuck or DC-only output.
        DULL("sourd"),
        SOUND("son normal"),
    }

    /**
     * [rmsDb] and [peakDb] are dB below full scale. [brightness] is the energy of the
     * sample-to-sample changes over four times the energy (0 for a constant signal, 1 for a tone
     * at the top of the band).
     */
    data class Judgement(
        val verdict: Verdict,
        val frames: Int,
        val rmsDb: Float,
        val peakDb: Float,
        val brightness: Float,
    )

    const val SILENT_PEAK_DB = -60f
    const val DULL_BRIGHTNESS = 1e-5f

    private fun db(level: Double): Float =
        if (level <= 0.0) -120f else (20.0 * log10(level)).toFloat().coerceAtLeast(-120f)

    /** Judges the interleaved 16-bit samples between [pcm]'s position and limit, without consuming them. */
    fun judge(pcm: ByteBuffer, channels: Int): Judgement {
        val data = pcm.duplicate().order(pcm.order())
        val count = data.remaining() / 2
        val stride = channels.coerceAtLeast(1)
        // The previous sample of each channel, for the sample-to-sample change.
        val previous = IntArray(stride)
        var energy = 0.0
        var changes = 0.0
        var peak = 0
        var clipped = 0
        for (i in 0 until count) {
            val s = data.getShort().toInt()
            val a = abs(s)
            if (a > peak) peak = a
            if (a >= 32767) clipped++
            energy += s.toDouble() * s
            if (i >= stride) {
                val d = (s - previous[i % stride]).toDouble()
                changes += d * d
            }
            previous[i % stride] = s
        }
        val rms = if (count > 0) sqrt(energy / count) / 32768.0 else 0.0
        val peakDb = db(peak / 32768.0)
        val brightness = if (energy > 0.0) (changes / (4.0 * energy)).toFloat() else 0f
        val verdict = when {
            count == 0 || peakDb < SILENT_PEAK_DB -> Verdict.SILENT
            // At least one sample in a thousand at full scale.
            clipped * 1000 >= count -> Verdict.CLIPPED
            brightness < DULL_BRIGHTNESS -> Verdict.DULL
            else -> Verdict.SOUND
        }
        return Judgement(verdict, count / stride, db(rms), peakDb, brightness)
    }
}
