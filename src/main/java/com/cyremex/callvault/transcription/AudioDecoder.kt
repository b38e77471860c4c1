package com.cyremex.callvault.transcription

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import io.github.jaredmdobson.concentus.OpusDecoder
import org.jcodec.codecs.aac.AACDecoder
import org.jcodec.common.SeekableDemuxerTrack
import org.jcodec.common.io.FileChannelWrapper
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import java.io.Closeable
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Turns a recording into the audio whisper reads: 16 kHz mono floats in -1..1.
 *
 * The platform's MediaExtractor and MediaCodec decode whatever they can. Where they cannot (a
 * device without the codec, or Robolectric, where both are shells), the formats the app writes
 * itself are read by plain Java decoders: 16-bit PCM WAV, Opus in Ogg (Concentus) and AAC in
 * MP4/M4A (jcodec).
 * Decoded PCM is gathered in a [PcmShortSink] and handed, interleaved and at its own rate, to the
 * caller's `onSamples` (with its count of interleaved samples) before it is mixed down and resampled.
 */
object AudioDecoder {

    /** The rate whisper reads. */
    const val TARGET_RATE = 16_000

    /**
     * [audio] is 16 kHz mono in -1..1. [startMs] is where it really starts on the recording's
     * clock, which after a seek may lie before the asked start.
     */
    class DecodedRange(val audio: FloatArray, val startMs: Long)

    /** The recording's length, or 0 when it cannot be told. */
    fun durationMs(context: Context, uri: Uri): Long =
        open(context, uri).use { (it.durationUs / 1000L).coerceAtLeast(0L) }

    /**
     * Decodes [uri] from [startMs] to [endMs] (`Long.MAX_VALUE` = to the end). [onSamples] gets the
     * decoded PCM once, as (interleaved pcm, interleaved samples, sample rate, channels, start ms). Decoding
     * ends early, with what was decoded so far, once [shouldStop] says so.
     */
    fun decodeRange(
        context: Context,
        uri: Uri,
        startMs: Long,
        endMs: Long,
        onSamples: ((pcm: ShortArray, samples: Int, Int, Int, decodeStartMs: Long) -> Unit)?,
        shouldStop: () -> Boolean,
    ): DecodedRange = open(context, uri).use { source ->
        val fromUs = startMs.coerceAtLeast(0L) * 1000L
        val toUs = if (endMs == Long.MAX_VALUE) Long.MAX_VALUE else endMs * 1000L
        // The declared length bounds a decode to the end, so codec padding after it is dropped.
        val untilUs = if (toUs == Long.MAX_VALUE && source.durationUs > 0) source.durationUs else toUs
        val actualStartUs = source.seekTo(fromUs)
        val sink = PcmShortSink(
            PcmShortSink.capacityFor(
                PcmShortSink.spanUs(source.durationUs, fromUs, toUs), source.sampleRate, source.channels,
            ),
        )
        val wantedFrames = if (untilUs == Long.MAX_VALUE) Long.MAX_VALUE
            else (untilUs - actualStartUs).coerceAtLeast(0L) * source.sampleRate / 1_000_000L
        while (!shouldStop() && sink.size / source.channels < wantedFrames && source.next(sink)) Unit
        val frames = minOf(sink.size / source.channels.toLong(), wantedFrames).toInt()
        val startOut = actualStartUs / 1000L
        onSamples?.invoke(sink.array, frames * source.channels, source.sampleRate, source.channels, startOut)
        DecodedRange(toMono16k(sink.array, frames, source.channels, source.sampleRate), startOut)
    }

    /** Mixes interleaved PCM down to mono and resamples it to [TARGET_RATE], averaging over each output step. */
    internal fun toMono16k(pcm: ShortArray, frames: Int, channels: Int, rate: Int): FloatArray {
        if (frames <= 0) return FloatArray(0)
        val mono = FloatArray(frames) { f ->
            var sum = 0
            for (c in 0 until channels) sum += pcm[f * channels + c]
            sum / (channels * 32768f)
        }
        if (rate == TARGET_RATE) return mono
        val step = rate.toDouble() / TARGET_RATE
        val out = FloatArray((frames / step).toInt())
        for (i in out.indices) {
            val from = (i * step).toInt()
            val to = ((i + 1) * step).toInt().coerceIn(from + 1, frames)
            var sum = 0f
            for (j in from until to) sum += mono[j]
            out[i] = sum / (to - from)
        }
        return out
    }

    /** One decodable recording: its format, and its PCM block by block. */
    private interface Source : Closeable {
        val sampleRate: Int
        val channels: Int

        /** Zero or less when unknown. */
        val durationUs: Long

        /** Gets ready to decode from [us]; returns where the decoded PCM will start. */
        fun seekTo(us: Long): Long

        /** Appends the next block to [sink]; false at the end of the audio. */
        fun next(sink: PcmShortSink): Boolean
    }

    /**
     * The platform's decoders first; where they cannot read the file (no extractor or codec for
     * it, as under Robolectric), the Java decoders of the app's own formats.
     */
    private fun open(context: Context, uri: Uri): Source =
        runCatching { PlatformSource(context, uri) }.getOrNull()
            ?: openJava(context, uri)
            ?: throw IOException("no decoder for $uri")

    private fun openJava(context: Context, uri: Uri): Source? {
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IOException("no file for $uri")
        val input = FileInputStream(fd.fileDescriptor)
        val channel = input.channel
        val head = ByteBuffer.allocate(12)
        val magic = if (channel.read(head, 0L) == 12) String(head.array(), Charsets.ISO_8859_1) else ""
        val source = runCatching {
            when {
                magic.startsWith("RIFF") && magic.endsWith("WAVE") -> WavSource.open(channel)
                magic.startsWith("OggS") -> OggOpusSource(channel)
                magic.length == 12 && magic.substring(4, 8) == "ftyp" -> Mp4AacSource(channel)
                else -> null
            }
        }.getOrNull()
        val owners = listOf(input, fd)
        if (source == null) owners.forEach { runCatching { it.close() } }
        return source?.also { it.owners = owners }
    }

    /** A source read by a Java decoder from a [FileChannel]; closing it closes the file. */
    private abstract class JavaSource : Source {
        var owners: List<Closeable> = emptyList()
        override fun close() = owners.forEach { runCatching { it.close() } }
    }

    /** 16-bit PCM WAV. Other WAV encodings are left to the platform. */
    private class WavSource(
        private val channel: FileChannel,
        override val sampleRate: Int,
        override val channels: Int,
        private val dataStart: Long,
        private val dataBytes: Long,
    ) : JavaSource() {
        private var position = dataStart
        private val frameBytes = channels * 2
        override val durationUs: Long get() = dataBytes / frameBytes * 1_000_000L / sampleRate

        override fun seekTo(us: Long): Long {
            val frame = (us * sampleRate / 1_000_000L).coerceIn(0L, dataBytes / frameBytes)
            position = dataStart + frame * frameBytes
            return frame * 1_000_000L / sampleRate
        }

        override fun next(sink: PcmShortSink): Boolean {
            val left = dataStart + dataBytes - position
            if (left < frameBytes) return false
            val buf = ByteBuffer.allocate(minOf(left, BLOCK_BYTES.toLong()).toInt() / frameBytes * frameBytes)
                .order(ByteOrder.LITTLE_ENDIAN)
            val n = channel.read(buf, position)
            if (n <= 0) return false
            position += n
            buf.flip()
            sink.append(buf, n / 2 * 2)
            return true
        }

        companion object {
            fun open(channel: FileChannel): WavSource? {
                var at = 12L
                var rate = 0
                var channels = 0
                var bits = 0
                var format = 0
                val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                while (at + 8 <= channel.size()) {
                    header.clear()
                    channel.read(header, at)
                    val id = String(header.array(), 0, 4, Charsets.ISO_8859_1)
                    val size = header.getInt(4).toLong() and 0xFFFFFFFFL
                    if (id == "fmt ") {
                        val fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        channel.read(fmt, at + 8)
                        format = fmt.getShort(0).toInt()
                        channels = fmt.getShort(2).toInt()
                        rate = fmt.getInt(4)
                        bits = fmt.getShort(14).toInt()
                    } else if (id == "data") {
                        if (format != 1 || bits != 16 || channels < 1 || rate <= 0) return null
                        val bytes = minOf(size, channel.size() - at - 8)
                        return WavSource(channel, rate, channels, at + 8, bytes)
                    }
                    at += 8 + size + (size and 1)
                }
                return null
            }
        }
    }

    /** Opus in an Ogg stream (mono or stereo, mapping family 0), decoded at its 48 kHz by Concentus. */
    private class OggOpusSource(private val channel: FileChannel) : JavaSource() {
        private var pageAt = 0L
        private val pending = ArrayDeque<ByteArray>()
        private var partial = java.io.ByteArrayOutputStream()
        private var lastGranule = 0L
        override val channels: Int
        private val preSkip: Int
        override val sampleRate = 48_000
        private val decoder: OpusDecoder

        /** Where the next packet starts, in 48 kHz samples from the start of the stream. */
        private var packetAt = 0L

        /** 48 kHz samples to drop from the front of the next decoded packets. */
        private var dropSamples48 = 0L
        private val out: ShortArray

        init {
            val head = nextPacket() ?: throw IOException("no OpusHead")
            val text = String(head, 0, 8, Charsets.ISO_8859_1)
            if (text != "OpusHead" || head[18].toInt() != 0) throw IOException("not mapping-0 Opus")
            channels = head[9].toInt()
            preSkip = (head[10].toInt() and 0xFF) or ((head[11].toInt() and 0xFF) shl 8)
            nextPacket() // OpusTags
            decoder = OpusDecoder(sampleRate, channels)
            out = ShortArray(MAX_FRAME_48 * channels)
            dropSamples48 = preSkip.toLong()
        }

        override val durationUs: Long by lazy {
            // The last page's granule position counts every sample, pre-skip included.
            var at = 0L
            var granule = 0L
            val header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN)
            while (at + 27 <= channel.size()) {
                header.clear()
                channel.read(header, at)
                if (header.getInt(0) != OGG_MAGIC) break
                header.getLong(6).takeIf { it > 0 }?.let { granule = it }
                at += 27 + header.get(26).toUByte().toInt() + lacingTotal(at + 27, header.get(26).toUByte().toInt())
            }
            (granule - preSkip).coerceAtLeast(0L) * 1_000_000L / 48_000L
        }

        override fun seekTo(us: Long): Long {
            val target48 = us * 48L / 1000L + preSkip
            // Packets that end before the pre-roll are skipped without decoding; the decoder
            // converges over the pre-roll, whose output is dropped with the rest before the target.
            while (true) {
                val packet = peekPacket() ?: break
                val end = packetAt + samples48(packet)
                if (end > target48 - PRE_ROLL_48) break
                pending.removeFirst()
                packetAt = end
            }
            dropSamples48 = target48 - packetAt
            decoder.resetState()
            return us
        }

        override fun next(sink: PcmShortSink): Boolean {
            val packet = peekPacket() ?: return false
            pending.removeFirst()
            packetAt += samples48(packet)
            val frames = decoder.decode(packet, 0, packet.size, out, 0, out.size / channels, false)
            val drop = dropSamples48.toInt().coerceIn(0, frames)
            dropSamples48 = (dropSamples48 - frames).coerceAtLeast(0L)
            val keep = frames - drop
            if (keep > 0) {
                val buf = ByteBuffer.allocate(keep * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
                buf.asShortBuffer().put(out, drop * channels, keep * channels)
                sink.append(buf, keep * channels * 2)
            }
            return true
        }

        private fun peekPacket(): ByteArray? {
            if (pending.isEmpty()) nextPacket()?.let { pending.addFirst(it) }
            return pending.firstOrNull()
        }

        /** Reads pages until one more packet is complete. */
        private fun nextPacket(): ByteArray? {
            while (true) {
                if (pending.isNotEmpty()) return pending.removeFirst()
                if (!readPage()) return null
            }
        }

        private fun readPage(): Boolean {
            val header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN)
            if (channel.read(header, pageAt) < 27 || header.getInt(0) != OGG_MAGIC) return false
            lastGranule = header.getLong(6)
            val segments = header.get(26).toUByte().toInt()
            val lacing = ByteBuffer.allocate(segments)
            channel.read(lacing, pageAt + 27)
            val body = ByteBuffer.allocate(lacing.array().sumOf { it.toUByte().toInt() })
            channel.read(body, pageAt + 27 + segments)
            pageAt += 27 + segments + body.capacity()
            var offset = 0
            for (l in lacing.array()) {
                val len = l.toUByte().toInt()
                partial.write(body.array(), offset, len)
                offset += len
                if (len < 255) {
                    pending.addLast(partial.toByteArray())
                    partial = java.io.ByteArrayOutputStream()
                }
            }
            return true
        }

        private fun lacingTotal(at: Long, segments: Int): Int {
            val lacing = ByteBuffer.allocate(segments)
            channel.read(lacing, at)
            return lacing.array().sumOf { it.toUByte().toInt() }
        }

        companion object {
            private const val OGG_MAGIC = 0x5367674F // "OggS", little-endian
            private const val MAX_FRAME_48 = 5760 // 120 ms
            private const val PRE_ROLL_48 = 3840L // 80 ms

            /** A packet's length in 48 kHz samples, read from its TOC byte (RFC 6716, 3.1). */
            fun samples48(packet: ByteArray): Int {
                if (packet.isEmpty()) return 0
                val toc = packet[0].toInt() and 0xFF
                val config = toc shr 3
                val frame = when {
                    config < 12 -> intArrayOf(480, 960, 1920, 2880)[config and 3]
                    config < 16 -> intArrayOf(480, 960)[config and 1]
                    else -> intArrayOf(120, 240, 480, 960)[config and 3]
                }
                val count = when (toc and 3) {
                    0 -> 1
                    1, 2 -> 2
                    else -> if (packet.size > 1) packet[1].toInt() and 0x3F else 0
                }
                return frame * count
            }
        }
    }

    /** AAC in an MP4/M4A file, demuxed and decoded by jcodec (its AAC decoder is JAAD's). */
    private class Mp4AacSource(channel: FileChannel) : JavaSource() {
        private val demuxer = MP4Demuxer.createMP4Demuxer(FileChannelWrapper(channel))
        private val track = demuxer.audioTracks.first() as SeekableDemuxerTrack
        private val config = track.meta.codecPrivate
        private var decoder = AACDecoder(config.duplicate())
        override val sampleRate: Int
        override val channels: Int
        override val durationUs = (track.meta.totalDuration * 1_000_000).toLong()
        private var skipFrames = 0L

        init {
            // The first frame tells the output format (HE-AAC doubles the rate the config names).
            val first = track.nextFrame() ?: throw IOException("no AAC frames")
            val format = AACDecoder(config.duplicate()).decodeFrame(first.data, ByteBuffer.allocate(PCM_BYTES)).format
            if (format.sampleSizeInBits != 16) throw IOException("not 16-bit AAC")
            sampleRate = format.sampleRate
            channels = format.channels
            track.gotoFrame(0)
        }

        override fun seekTo(us: Long): Long {
            if (us <= 0L) return 0L
            track.seek(us / 1_000_000.0)
            val startUs = track.nextFrame()?.let { (it.ptsD * 1_000_000).toLong() } ?: return us
            track.gotoFrame(track.curFrame - 1)
            decoder = AACDecoder(config.duplicate())
            skipFrames = (us - startUs).coerceAtLeast(0L) * sampleRate / 1_000_000L
            return startUs + skipFrames * 1_000_000L / sampleRate
        }

        override fun next(sink: PcmShortSink): Boolean {
            val packet = track.nextFrame() ?: return false
            val pcm = decoder.decodeFrame(packet.data, ByteBuffer.allocate(PCM_BYTES))
            val data = pcm.data.order(if (pcm.format.isBigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
            val drop = (skipFrames * channels * 2).coerceAtMost(data.remaining().toLong()).toInt()
            skipFrames -= drop / (channels * 2)
            data.position(data.position() + drop)
            if (pcm.format.isBigEndian) {
                // The sink reads little-endian shorts.
                val swapped = ByteBuffer.allocate(data.remaining()).order(ByteOrder.LITTLE_ENDIAN)
                swapped.asShortBuffer().put(data.asShortBuffer())
                sink.append(swapped, swapped.capacity())
            } else if (data.hasRemaining()) {
                sink.append(data.slice().order(ByteOrder.LITTLE_ENDIAN), data.remaining())
            }
            return true
        }

        override fun close() {
            runCatching { demuxer.close() }
            super.close()
        }

        companion object {
            private const val PCM_BYTES = 2048 * 8 * 2
        }
    }

    /** The platform's extractor and decoder. */
    private class PlatformSource(context: Context, uri: Uri) : Source {
        private val extractor = MediaExtractor()
        private val codec: MediaCodec
        override var sampleRate = 0
        override var channels = 0
        override val durationUs: Long
        private val info = MediaCodec.BufferInfo()
        private var inputDone = false
        private var outputDone = false

        init {
            try {
                extractor.setDataSource(context, uri, null)
                val track = (0 until extractor.trackCount).first {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                }
                val format = extractor.getTrackFormat(track)
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
                extractor.selectTrack(track)
                val created = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                try {
                    created.configure(format, null, null, 0)
                    created.start()
                } catch (failure: Exception) {
                    created.release()
                    throw failure
                }
                codec = created
            } catch (failure: Exception) {
                extractor.release()
                throw failure
            }
        }

        override fun seekTo(us: Long): Long {
            extractor.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            return extractor.sampleTime.coerceAtLeast(0L)
        }

        override fun next(sink: PcmShortSink): Boolean {
            while (!outputDone) {
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val out = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (out >= 0) {
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    val buffer = codec.getOutputBuffer(out)!!.order(ByteOrder.LITTLE_ENDIAN)
                    buffer.position(info.offset)
                    sink.append(buffer, info.size)
                    codec.releaseOutputBuffer(out, false)
                    return true
                }
            }
            return false
        }

        override fun close() {
            runCatching { codec.stop() }
            codec.release()
            extractor.release()
        }

        companion object {
            private const val TIMEOUT_US = 10_000L
        }
    }

    /** Bytes read from a WAV per block: about a second of 48 kHz stereo. */
    private const val BLOCK_BYTES = 192_000
}
