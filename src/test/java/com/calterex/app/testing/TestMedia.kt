/*
 * Builds the byte streams the source tests serve: flv for the RTMP TCP server and ts for the SRT
 * UDP sender, both from the same 16 zero bytes per AAC frame, placed FRAME_MS apart. flv writes
 * the file header, a script tag carrying the duration, one audio tag of decoder config and one tag
 * per frame, each tag followed by its size. ts wraps each frame in ADTS and a PES packet, one
 * 188-byte TS packet each, and repeats the PAT and PMT every 40 frames.
 */
package com.calterex.app.testing

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Small media files made for the tests: AAC-LC audio (44.1 kHz stereo, silent frames) in an FLV or
 * an MPEG-TS container, [frames] frames of 1024 samples (about 23 ms each).
 */
object TestMedia {
    /**
     * About 23.22 ms: 1024 samples at 44,100 Hz, so 130 frames last about 3.02 s.
     */
    private const val FRAME_MS = 1024 * 1000.0 / 44100
    private val AAC_FRAME = ByteArray(16)

    fun flv(frames: Int = 130): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf('F'.code.toByte(), 'L'.code.toByte(), 'V'.code.toByte(), 1, 0x04, 0, 0, 0, 9, 0, 0, 0, 0))
        // An 11-byte header with data size and timestamp as 24-bit big-endian values plus the
        // timestamp's top byte, then the data, then 4 bytes giving 11 + data size.
        fun tag(type: Int, timeMs: Int, data: ByteArray) {
            val header = ByteBuffer.allocate(11)
                .put(type.toByte()).put(int24(data.size)).put(int24(timeMs)).put((timeMs ushr 24).toByte()).put(int24(0))
            out.write(header.array())
            out.write(data)
            out.write(ByteBuffer.allocate(4).putInt(11 + data.size).array())
        }
        val name = "onMetaData".toByteArray()
        val key = "duration".toByteArray()
        // 3 + 10 + 5 + 2 + 8 + 9 + 3 = 40 bytes, exactly what the puts fill, so array() holds no
        // spare bytes.
        val meta = ByteBuffer.allocate(3 + name.size + 5 + 2 + key.size + 9 + 3)
            .put(2).putShort(name.size.toShort()).put(name)
            .put(8).putInt(1).putShort(key.size.toShort()).put(key).put(0).putDouble(frames * FRAME_MS / 1000)
            .put(byteArrayOf(0, 0, 9))
        tag(18, 0, meta.array())
        tag(8, 0, byteArrayOf(0xAF.toByte(), 0, 0x12, 0x10))
        // Timestamps are cut to whole ms: frame 1 at 23, frame 2 at 46.
        repeat(frames) { tag(8, (it * FRAME_MS).toInt(), byteArrayOf(0xAF.toByte(), 1) + AAC_FRAME) }
        return out.toByteArray()
    }

    /** MPEG-TS: a PAT, a PMT and one PES packet a frame, each in one 188-byte TS packet. */
    fun ts(frames: Int = 130): ByteArray {
        val out = ByteArrayOutputStream()
        // One continuity counter per PID; 0x2000 entries cover every 13-bit PID.
        var counter = IntArray(0x2000)
        fun packet(pid: Int, start: Boolean, payload: ByteArray) {
            val p = ByteArray(188) { 0xFF.toByte() }
            p[0] = 0x47
            p[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
            p[2] = pid.toByte()
            // Bytes of the 184 not used by the payload go into an adaptation field: for a 37-byte
            // PES, stuffing is 147, p[4] gets 146, and the payload starts at 151 and ends at 188.
            val stuffing = 184 - payload.size
            // counter[pid]++ and 0x0F cycles 0 to 15 separately for each PID.
            p[3] = ((if (stuffing > 0) 0x30 else 0x10) or (counter[pid]++ and 0x0F)).toByte()
            var at = 4
            if (stuffing > 0) {
                p[4] = (stuffing - 1).toByte()
                // With a single stuffing byte the field is only its length byte (0), with no flags
                // byte.
                if (stuffing > 1) p[5] = 0
                at += stuffing
            }
            payload.copyInto(p, at)
            out.write(p)
        }
        fun section(tableId: Int, body: ByteArray): ByteArray {
            // The length counts the 5 bytes after the length field, the body and the 4-byte CRC: a
            // 4-byte PAT body gives 13, a 9-byte PMT body 18.
            val length = 5 + body.size + 4
            val s = ByteBuffer.allocate(3 + length)
                .put(tableId.toByte()).putShort((0xB000 or length).toShort()).putShort(1).put(0xC1.toByte()).put(0).put(0)
                .put(body)
            // The CRC covers everything except its own 4 trailing bytes.
            val crc = crc32(s.array().copyOf(3 + length - 4))
            s.putInt(crc)
            // A zero byte goes in front, making the PAT 17 bytes and the PMT 22.
            return byteArrayOf(0) + s.array()
        }
        val pat = section(0x00, byteArrayOf(0, 1, 0xF0.toByte(), 0x00))
        val pmt = section(0x02, byteArrayOf(0xE1.toByte(), 0x00, 0xF0.toByte(), 0, 0x0F, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0))
        repeat(frames) { i ->
            if (i % 40 == 0) {
                packet(0, true, pat)
                packet(0x1000, true, pmt)
            }
            val adts = adts(AAC_FRAME)
            // In 90 kHz ticks: frame 1 is at 2089 (23.22 × 90, truncated).
            val pts = (i * FRAME_MS * 90).toLong()
            // 14 header bytes plus the 23-byte ADTS frame make 37; the length field (31) counts
            // everything after itself.
            val pes = ByteBuffer.allocate(14 + adts.size)
                .put(byteArrayOf(0, 0, 1, 0xC0.toByte())).putShort((8 + adts.size).toShort())
                .put(0x80.toByte()).put(0x80.toByte()).put(5)
                .put((0x21 or ((pts shr 29).toInt() and 0x0E)).toByte())
                .putShort((((pts shr 14).toInt() and 0xFFFE) or 1).toShort())
                .putShort((((pts shl 1).toInt() and 0xFFFE) or 1).toShort())
                .put(adts)
            packet(0x100, true, pes.array())
        }
        return out.toByteArray()
    }

    private fun adts(frame: ByteArray): ByteArray {
        // 7 header bytes plus the 16-byte frame give 23, spread over the length bits of the next
        // three bytes.
        val length = 7 + frame.size
        return byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(), 0x50, (0x80 or (length shr 11)).toByte(),
            (length shr 3).toByte(), (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()
        ) + frame
    }

    private fun int24(value: Int) = byteArrayOf((value shr 16).toByte(), (value shr 8).toByte(), value.toByte())

    /** CRC-32/MPEG-2, as PSI sections carry it. */
    private fun crc32(data: ByteArray): Int {
        // Bitwise, most significant bit first, starting from all ones with no final inversion; crc
        // < 0 means the top bit is set, so shifting it out folds the polynomial in.
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
}
