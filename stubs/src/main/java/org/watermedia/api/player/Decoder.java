// Stand-in plumbing for WaterMedia's media player (no counterpart the mod calls): reads one opened
// FFmpeg input in media-time order. With video it decodes the video stream frame by frame and
// converts a frame for a GFXEngine (scaled down to a size limit); without, it only reads the packets
// of the audio stream so the input is really consumed.
package org.watermedia.api.player;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.watermedia.api.codecs.FFmpegInput;

final class Decoder implements AutoCloseable {
    static final long END = Long.MIN_VALUE;
    /** AVERROR(EAGAIN) on Linux. */
    private static final int AGAIN = -11;

    private final AVFormatContext format;
    private final int stream;
    private final boolean video;
    private final long startMs;
    private final AVRational timeBase;
    private final AVPacket packet = av_packet_alloc();
    private AVCodecContext codec;
    private AVFrame frame;
    private SwsContext scaler;
    private BytePointer pixels;
    private final PointerPointer<BytePointer> planes = new PointerPointer<>(4);
    private final IntPointer strides = new IntPointer(4);
    private boolean draining, hasFrame;
    private long lastMs;

    /** decodeVideo: decode the video stream (when there is one) for display. */
    Decoder(FFmpegInput input, boolean decodeVideo) throws IOException {
        this.format = input.context();
        this.video = decodeVideo && input.videoStream() >= 0;
        this.stream = video ? input.videoStream() : input.audioStream() >= 0 ? input.audioStream() : input.videoStream();
        this.startMs = input.startMs();
        this.timeBase = format.streams(stream).time_base();
        for (int i = 0; i < format.nb_streams(); i++) {
            if (i != stream) format.streams(i).discard(AVDISCARD_ALL);
        }
        if (video) {
            final int id = format.streams(stream).codecpar().codec_id();
            final AVCodec decoder = avcodec_find_decoder(id);
            if (decoder == null) {
                close();
                throw new IOException("No decoder for the video codec " + avcodec_get_name(id).getString());
            }
            codec = avcodec_alloc_context3(decoder);
            avcodec_parameters_to_context(codec, format.streams(stream).codecpar());
            codec.thread_count(2);
            final int opened = avcodec_open2(codec, decoder, (AVDictionary) null);
            if (opened < 0) {
                close();
                throw new IOException("Could not open the video decoder: " + FFmpegInput.describe(opened));
            }
            frame = av_frame_alloc();
        }
    }

    boolean video() { return video; }

    /** How far ahead of the play clock items are taken: frames when due, packets up to a second early. */
    long lead() { return video ? 0L : 1_000L; }

    /** Media time (ms) of the next frame (video) or packet, or END after the last one. */
    long next() throws IOException {
        hasFrame = false;
        while (true) {
            if (video) {
                final int received = avcodec_receive_frame(codec, frame);
                if (received >= 0) {
                    long stamp = frame.best_effort_timestamp();
                    if (stamp == AV_NOPTS_VALUE) stamp = frame.pts();
                    lastMs = stamp == AV_NOPTS_VALUE ? lastMs + 40 : toMs(stamp);
                    hasFrame = true;
                    return lastMs;
                }
                if (received == AVERROR_EOF) return END;
                if (received != AGAIN) throw new IOException("Could not decode the video: " + FFmpegInput.describe(received));
                if (draining) return END;
            } else if (draining) {
                return END;
            }
            final int read = av_read_frame(format, packet);
            if (read < 0) {
                if (read == AVERROR_EOF || (format.pb() != null && avio_feof(format.pb()) != 0)) {
                    draining = true;
                    if (video) avcodec_send_packet(codec, (AVPacket) null);
                    continue;
                }
                throw new IOException("Could not read the media: " + FFmpegInput.describe(read));
            }
            try {
                if (packet.stream_index() != stream) continue;
                if (video) {
                    avcodec_send_packet(codec, packet); // a damaged packet is skipped
                } else {
                    long stamp = packet.pts();
                    if (stamp == AV_NOPTS_VALUE) stamp = packet.dts();
                    if (stamp != AV_NOPTS_VALUE) lastMs = toMs(stamp);
                    return lastMs;
                }
            } finally {
                av_packet_unref(packet);
            }
        }
    }

    /** Moves the input to the key frame at or before ms; next() then continues from there. */
    void seek(long ms) throws IOException {
        final long target = (Math.max(0L, ms) + startMs) * 1000L;
        final int done = avformat_seek_file(format, -1, Long.MIN_VALUE, target, target, AVSEEK_FLAG_BACKWARD);
        if (done < 0 && av_seek_frame(format, -1, target, AVSEEK_FLAG_BACKWARD) < 0) {
            throw new IOException("Could not seek the media: " + FFmpegInput.describe(done));
        }
        if (video) avcodec_flush_buffers(codec);
        draining = false;
        hasFrame = false;
        lastMs = Math.max(0L, ms);
    }

    /** Whether the last next() left a decoded frame not presented yet. */
    boolean hasFrame() { return hasFrame; }

    /** Converts the current frame (fitted within maxWidth x maxHeight, never enlarged) and hands it to gfx. */
    long present(GFXEngine gfx, int maxWidth, int maxHeight) {
        if (!hasFrame || gfx == null) return 0L;
        final int sourceWidth = frame.width(), sourceHeight = frame.height();
        if (sourceWidth <= 0 || sourceHeight <= 0) return 0L;
        double scale = 1.0;
        if (maxWidth > 0) scale = Math.min(scale, (double) maxWidth / sourceWidth);
        if (maxHeight > 0) scale = Math.min(scale, (double) maxHeight / sourceHeight);
        final int width = Math.max(1, (int) Math.round(sourceWidth * scale));
        final int height = Math.max(1, (int) Math.round(sourceHeight * scale));
        scaler = sws_getCachedContext(scaler, sourceWidth, sourceHeight, frame.format(), width, height,
                gfx.pixelFormat(), SWS_BILINEAR, null, null, (DoublePointer) null);
        if (scaler == null) return 0L;
        final long size = (long) width * height * 4;
        if (pixels == null || pixels.capacity() < size) {
            if (pixels != null) pixels.close();
            pixels = new BytePointer(size);
        }
        planes.put(0, pixels);
        strides.put(0, width * 4);
        sws_scale(scaler, frame.data(), frame.linesize(), 0, sourceHeight, planes, strides);
        final ByteBuffer buffer = pixels.position(0).limit(size).asByteBuffer();
        gfx.frame(buffer, width, height);
        hasFrame = false;
        return ((long) width << 32) | height;
    }

    private long toMs(long stamp) {
        return stamp * 1000L * timeBase.num() / timeBase.den() - startMs;
    }

    /** Frees the decoder side; the input itself is closed by its owner. */
    @Override
    public void close() {
        av_packet_free(packet);
        if (frame != null) av_frame_free(frame);
        if (codec != null) avcodec_free_context(codec);
        if (scaler != null) sws_freeContext(scaler);
        if (pixels != null) pixels.close();
        planes.close();
        strides.close();
        frame = null;
        codec = null;
        scaler = null;
        pixels = null;
    }
}
