/*
 * Rewrites one Annex B HEVC access unit held between a ByteBuffer's position and limit. process()
 * indexes NAL units by start code into reusable parallel arrays and classifies each unit by type,
 * using readSei for SEI units. It records which HDR formats appeared and derives what to remove
 * from mode, path and those sightings. It then masks payload type bytes or compacts the buffer in
 * place. The sightings and counters persist across calls, and probesLeft limits unconditional
 * scanning to the first PROBE_UNITS calls. The index arrays and SEI cursor fields are overwritten
 * on every call, so calls on one instance must not overlap.
 */
package com.renrelix.native_video_player.logic

import java.nio.ByteBuffer

/**
 * Rewrites one HEVC access unit in place. Depending on mode and path it drops Dolby Vision
 * NAL units, drops SEI NAL units that carry only HDR10+ T.35 payloads, and retypes HDR10+
 * payloads inside mixed SEI NAL units to an ignored SEI type.
 */
internal class HybridHdrFilter(
    val mode: HybridHdrMode,
    val path: HybridHdrPath,
) {
    /**
     * Sticky: once set by any access unit, it stays true for the life of the filter.
     */
    var sawDolbyVision = false
        private set
    var sawHdr10Plus = false
        private set
    /**
     * Running totals across all calls. HDR10+ counts one per dropped SEI unit plus one per masked
     * payload.
     */
    var removedDolbyVision = 0L
        private set
    var removedHdr10Plus = 0L
        private set

    /**
     * The two formats may be seen in different access units.
     */
    val hybrid: Boolean get() = sawDolbyVision && sawHdr10Plus

    // The first [PROBE_UNITS] units are always scanned in full.
    private var probesLeft = PROBE_UNITS

    /** True once all probe units have been scanned. */
    val settled: Boolean get() = probesLeft <= 0

    /** Returns whether [buffer] changed. Never changes buffer.position. */
    fun process(buffer: ByteBuffer, force: Boolean): Boolean {
        // After probing, a unit is scanned only when forced or when must says removal is still
        // possible. Probes are used up even by units that later fail indexing.
        if (!force && probesLeft <= 0 && !must) return false
        if (probesLeft > 0) probesLeft--

        val start = buffer.position()
        val end = buffer.limit()
        // Five bytes is a 3-byte start code plus the 2-byte NAL header. index also rejects units
        // whose bytes before the first start code are not all zero.
        if (end - start < MIN_UNIT_BYTES || !index(buffer, start, end)) return false
        // readSei appends offsets, so the list restarts for each access unit.
        maskCount = 0
        var dolby = false
        var plus = false
        for (unit in 0 until count) {
            drop[unit] = false
            when (nalType(buffer, unit)) {
                NAL_PREFIX_SEI, NAL_SUFFIX_SEI -> {
                    when (
                        readSei(
                            buffer = buffer,
                            start = payloadStart[unit] + NAL_HEADER_BYTES,
                            end = payloadEnd[unit],
                        )
                    ) {
                        SEI_ONLY_HDR10_PLUS -> {
                            // This is only a tentative drop. The second pass keeps the unit when
                            // HDR10+ is not being removed.
                            drop[unit] = true
                            plus = true
                        }

                        SEI_MIXED -> plus = true
                    }
                }

                NAL_DOLBY_RPU, NAL_DOLBY_LAYER -> dolby = true
            }
        }
        if (dolby) sawDolbyVision = true
        if (plus) sawHdr10Plus = true

        val removeDolby: Boolean
        val removePlus: Boolean
        // WATCH removes nothing. STRICT always removes HDR10+, and removes Dolby Vision only on
        // the HEVC path. AUTO removes HDR10+ on the Dolby path or once both formats are seen, and
        // removes Dolby Vision only on the HEVC path when both are seen. For example, AUTO on
        // HEVC_DECODER with only HDR10+ seen changes nothing.
        when (mode) {
            HybridHdrMode.WATCH -> {
                removeDolby = false
                removePlus = false
            }

            HybridHdrMode.STRICT -> {
                removeDolby = path == HybridHdrPath.HEVC_DECODER
                removePlus = true
            }

            HybridHdrMode.AUTO -> {
                removePlus = path == HybridHdrPath.DOLBY_DECODER || hybrid
                removeDolby = path == HybridHdrPath.HEVC_DECODER && hybrid
            }
        }

        var changed = false
        // The second pass turns the decisions into final drop flags and counts each removed unit.
        for (unit in 0 until count) {
            when (nalType(buffer, unit)) {
                NAL_DOLBY_RPU, NAL_DOLBY_LAYER ->
                    if (removeDolby) {
                        drop[unit] = true
                        removedDolbyVision++
                        changed = true
                    }

                else ->
                    if (drop[unit]) {
                        if (removePlus) {
                            removedHdr10Plus++
                            changed = true
                        } else {
                            drop[unit] = false
                        }
                    }
            }
        }
        // In SEI units that mix HDR10+ with other payloads, the unit is kept and each HDR10+
        // payload type byte is overwritten with an ignored SEI type.
        val maskHdr10Plus = removePlus && maskCount > 0
        if (maskHdr10Plus) {
            // Absolute puts leave the position untouched. At most MAX_MASKS offsets are kept, so
            // payloads beyond that are not masked.
            for (i in 0 until maskCount) buffer.put(maskAt[i], SEI_TYPE_IGNORED.toByte())
            removedHdr10Plus += maskCount
        }
        // Masking alone does not change the length, so no compaction is needed.
        if (!changed) return maskHdr10Plus

        // Kept ranges slide toward start. A range runs from the end of the previous unit's trimmed
        // payload to the next range, so it carries its own start code and any zeros before it.
        // Example: ranges of 10, 20 and 15 bytes from 0 with the middle one dropped: the third
        // moves from 30 to 10 and the limit becomes 25.
        var destination = start
        try {
            for (unit in 0 until count) {
                if (drop[unit]) continue
                val unitStart = rangeBegin[unit]
                val movedBytes = rangeEndOf(unit, end) - unitStart
                if (unitStart != destination) move(buffer, unitStart, destination, movedBytes)
                destination += movedBytes
            }
        } catch (exception: RuntimeException) {
            // move shifts the position, so it is restored before the exception propagates.
            buffer.position(start)
            throw exception
        }
        // Shrinks the visible unit to the compacted length, starting again at start.
        buffer.limit(destination)
        buffer.position(start)
        return true
    }

    // Per-unit offsets in reusable parallel arrays.
    private var rangeBegin = IntArray(64)
    private var payloadStart = IntArray(64)
    private var payloadEnd = IntArray(64)
    private var drop = BooleanArray(64)
    private val maskAt = IntArray(MAX_MASKS)
    private var maskCount = 0
    private val scratch = ByteArray(SCRATCH_BYTES)
    private var count = 0
    private var seiPos = 0
    private var seiEnd = 0
    private var seiZeros = 0
    private var seiLast = -1

    /**
     * Fills the parallel arrays with one entry per start code. The first range begins at start, so
     * it includes any leading zero bytes.
     */
    private fun index(buffer: ByteBuffer, start: Int, end: Int): Boolean {
        count = 0
        val first = findStartCode(buffer, start, end)
        if (first < 0) return false
        for (index in start until first) if (buffer[index] != ZERO) return false
        var current = first
        var unitBegin = start
        while (current >= 0) {
            val payload = current + START_CODE_BYTES
            val nextStart = findStartCode(buffer, payload, end)
            var unitEnd = if (nextStart >= 0) nextStart else end
            // Trailing zeros belong to the next range. This lets a 4-byte 00 00 00 01 start code
            // be handled, since the 3-byte search finds it one byte later.
            while (unitEnd > payload && buffer[unitEnd - 1] == ZERO) unitEnd--
            if (count == rangeBegin.size) grow()
            rangeBegin[count] = unitBegin
            payloadStart[count] = payload
            payloadEnd[count] = unitEnd
            count++
            unitBegin = unitEnd
            current = nextStart
        }
        return count > 0
    }

    /**
     * rangeBegin is resized first, and the other arrays take its new size, so all four stay the
     * same length.
     */
    private fun grow() {
        rangeBegin = rangeBegin.copyOf(rangeBegin.size * 2)
        payloadStart = payloadStart.copyOf(rangeBegin.size)
        payloadEnd = payloadEnd.copyOf(rangeBegin.size)
        drop = drop.copyOf(rangeBegin.size)
    }

    /**
     * Copies through scratch in chunks of up to 64 KiB. to is never after from, so each chunk is
     * read before any write can reach it. The relative get and put move the position, and process
     * restores it.
     */
    private fun move(buffer: ByteBuffer, from: Int, to: Int, totalBytes: Int) {
        var copied = 0
        while (copied < totalBytes) {
            val chunk = minOf(scratch.size, totalBytes - copied)
            buffer.position(from + copied)
            buffer.get(scratch, 0, chunk)
            buffer.position(to + copied)
            buffer.put(scratch, 0, chunk)
            copied += chunk
        }
    }

    /**
     * Whether scanning must continue after probing. It mirrors the removal table in process, so
     * skipped units are ones where nothing would be removed given what has been seen.
     */
    private val must: Boolean
        get() =
            when (mode) {
                HybridHdrMode.STRICT -> if (path == HybridHdrPath.DOLBY_DECODER) sawHdr10Plus else sawHdr10Plus || sawDolbyVision
                HybridHdrMode.AUTO -> if (path == HybridHdrPath.DOLBY_DECODER) sawHdr10Plus else hybrid
                HybridHdrMode.WATCH -> false
            }

    private fun nalType(buffer: ByteBuffer, unit: Int): Int {
        val begin = payloadStart[unit]
        if (payloadEnd[unit] - begin < NAL_HEADER_BYTES) return -1
        val first = buffer[begin].toInt() and 0xFF
        // A set forbidden bit gives -1. The type is bits 1 to 6, so 0x4E gives 39 (prefix SEI) and
        // 0x7C gives 62.
        return if (first and 0x80 != 0) -1 else (first shr 1) and 0x3F
    }

    /** One byte with emulation prevention removed; [seiLast] keeps its offset for in-place masking. */
    private fun nextSeiByte(buffer: ByteBuffer): Int {
        while (seiPos < seiEnd) {
            val byte = buffer[seiPos].toInt() and 0xFF
            // A 0x03 after two zeros is an emulation prevention byte and is skipped, so 00 00 03
            // 01 reads as 00 00 01.
            if (seiZeros >= 2 && byte == 0x03) {
                seiZeros = 0
                seiPos++
                continue
            }
            seiZeros = if (byte == 0) seiZeros + 1 else 0
            seiLast = seiPos++
            return byte
        }
        return -1
    }

    /**
     * The last unit runs to end, trailing zeros included.
     */
    private fun rangeEndOf(unit: Int, end: Int): Int =
        if (unit + 1 < count) rangeBegin[unit + 1] else end

    /**
     * Walks one sei_rbsp. Only payloads with the exact T.35 signature count as HDR10+;
     * malformed syntax reports SEI_OTHER so the access unit stays untouched. On a
     * SEI_MIXED verdict, [maskAt] holds the offset of every HDR10+ payload type byte.
     */
    private fun readSei(
        buffer: ByteBuffer,
        start: Int,
        end: Int,
    ): Int {
        seiPos = start
        seiEnd = end
        seiZeros = 0
        seiLast = -1
        // Saved so that any offsets appended here can be dropped unless the verdict is SEI_MIXED.
        val masks = maskCount
        var selected = 0
        var other = 0
        while (true) {
            var value = nextSeiByte(buffer)
            if (value < 0) break
            // A final 0x80 is the rbsp trailing bits and ends the walk.
            if (value == 0x80 && seiPos >= seiEnd) break
            var payloadType = 0
            // Each 0xFF adds 255 before the final byte, so FF 05 gives type 260.
            while (value == 0xFF) {
                payloadType += 0xFF
                value = nextSeiByte(buffer)
            }
            if (value < 0) return unreadable(masks)
            payloadType += value
            // value now holds the offset of the final payload type byte, which is the byte masking
            // overwrites.
            value = seiLast
            var sizeByte = nextSeiByte(buffer)
            var payloadSize = 0
            while (sizeByte == 0xFF) {
                payloadSize += 0xFF
                sizeByte = nextSeiByte(buffer)
            }
            if (sizeByte < 0) return unreadable(masks)
            payloadSize += sizeByte

            // Only type 4 payloads of at least six bytes are compared. consumed counts the bytes
            // read up to the first mismatch, so the skip loop reads exactly payloadSize bytes in
            // total.
            var selectedPayload = payloadType == SEI_TYPE_T35 && payloadSize >= HDR10_PLUS_SIGNATURE.size
            var consumed = 0
            for (signature in HDR10_PLUS_SIGNATURE) {
                if (!selectedPayload) break
                val octet = nextSeiByte(buffer)
                if (octet < 0) return unreadable(masks)
                consumed++
                if (octet != signature) {
                    selectedPayload = false
                }
            }
            for (rawRead in consumed until payloadSize) {
                if (nextSeiByte(buffer) < 0) return unreadable(masks)
            }
            if (selectedPayload) {
                selected++
                if (maskCount < maskAt.size) maskAt[maskCount++] = value
            } else {
                other++
            }
        }
        // An SEI with no payloads counts as SEI_OTHER.
        if (selected == 0) {
            maskCount = masks
            return SEI_OTHER
        }
        if (other == 0) {
            maskCount = masks
            return SEI_ONLY_HDR10_PLUS
        }
        return SEI_MIXED
    }

    private fun unreadable(savedMaskCount: Int): Int {
        maskCount = savedMaskCount
        return SEI_OTHER
    }

    companion object {
        const val PROBE_UNITS = 12
        private const val MAX_MASKS = 16
        private const val SCRATCH_BYTES = 64 * 1024
        private const val MIN_UNIT_BYTES = 5
        private const val START_CODE_BYTES = 3
        private const val NAL_HEADER_BYTES = 2
        const val NAL_PREFIX_SEI = 39
        const val NAL_SUFFIX_SEI = 40
        const val NAL_DOLBY_RPU = 62
        const val NAL_DOLBY_LAYER = 63
        private const val SEI_OTHER = 0
        private const val SEI_ONLY_HDR10_PLUS = 1
        private const val SEI_MIXED = 2
        const val SEI_TYPE_T35 = 4
        const val SEI_TYPE_IGNORED = 254

        // Leading bytes of an HDR10+ T.35 payload.
        val HDR10_PLUS_SIGNATURE = intArrayOf(0xB5, 0x00, 0x3C, 0x00, 0x01, 0x04)

        private const val ZERO = 0.toByte()

        /**
         * Returns the offset of the first 00 of a 00 00 01 sequence that ends before end. If the
         * third byte is zero, a start code may begin one byte later. Otherwise, no start code can
         * begin at index, index+1 or index+2, so the search jumps by 3.
         */
        fun findStartCode(
            buffer: ByteBuffer,
            start: Int,
            end: Int,
        ): Int {
            var index = start
            val lastThree = end - 3
            while (index <= lastThree) {
                val third = buffer[index + 2]
                if (third == ZERO) {
                    index++
                    continue
                }
                if (third == 1.toByte() && buffer[index] == ZERO && buffer[index + 1] == ZERO) return index
                index += 3
            }
            return -1
        }

        /** Type of the first NAL unit with a type up to [MAX_PICTURE_TYPE], or -1 when none is found or a header is malformed. */
        fun firstPictureType(buffer: ByteBuffer): Int {
            val end = buffer.limit()
            var cursor = findStartCode(buffer, buffer.position(), end)
            while (cursor >= 0) {
                val header = cursor + START_CODE_BYTES
                if (header >= end) return -1
                val first = buffer[header].toInt() and 0xFF
                if (first and 0x80 != 0) return -1
                val type = (first shr 1) and 0x3F
                if (type <= MAX_PICTURE_TYPE) return type
                cursor = findStartCode(buffer, header, end)
            }
            return -1
        }

        const val MAX_PICTURE_TYPE = 31
    }
}
