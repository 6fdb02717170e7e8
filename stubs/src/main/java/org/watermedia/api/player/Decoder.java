// Stand-in plumbing for WaterMedia's media player (no counterpart the mod calls): reads one opened
// FFmpeg input in media-time order. With video it decodes the video stream frame by frame and
// converts a frame for a GFXEngine (scaled down to a size limit); without, it reads the packets of the
// audio stream. The audio stream, when asked for, is decoded and converted with swresample to the
// sound engine's format (S16, interleaved), queued in media-time order for the player to push.
package org.watermedia.api.player;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.swresample.SwrContext;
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
    /** The decoded audio stream (-1: none), its output channels and rate, and its PCM not pushed yet. */
    private final int audio, channels, sampleRate;
    private final ArrayDeque<Pcm> sound = new ArrayDeque<>();
    private AVCodecContext audioCodec;
    private AVFrame audioFrame;
    private SwrContext resampler;
    private BytePointer pcm;
    private final AVPacket packet = av_packet_alloc();
    private AVCodecContext codec;
    private AVFrame frame;
    private SwsContext scaler;
    private BytePointer pixels;
    private final PointerPointer<BytePointer> planes = new PointerPointer<>(4);
    private final IntPointer strides = new IntPointer(4);
    private boolean draining, hasFrame;
    private long lastMs;

    /** PCM starting at media time ms. */
    record Pcm(long ms, ByteBuffer data) {}

    /** decodeVideo: decode the video stream (when there is one) for display; channels > 0: decode the
     *  audio stream (when there is one) to S16 of that many channels at sampleRate. */
    Decoder(FFmpegInput input, boolean decodeVideo, int channels, int sampleRate) throws IOException {
        this.format = input.context();
        this.video = decodeVideo && input.videoStream() >= 0;
        this.stream = video ? input.videoStream() : input.audioStream() >= 0 ? input.audioStream() : input.videoStream();
        this.startMs = input.startMs();
        this.timeBase = format.streams(stream).time_base();
        this.audio = channels > 0 ? input.audioStream() : -1;
        this.channels = channels;
        this.sampleRate = sampleRate;
        for (int i = 0; i < format.nb_streams(); i++) {
            if (i != stream && i != audio) format.streams(i).discard(AVDISCARD_ALL);
        }
        if (video) {
            codec = openCodec(stream, "video");
            frame = av_frame_alloc();
        }
        if (audio >= 0) {
            audioCodec = openCodec(audio, "audio");
            audioFrame = av_frame_alloc();
        }
    }

    private AVCodecContext openCodec(int index, String kind) throws IOException {
        final int id = format.streams(index).codecpar().codec_id();
        final AVCodec decoder = avcodec_find_decoder(id);
        if (decoder == null) {
            close();
            throw new IOException("No decoder for the " + kind + " codec " + avcodec_get_name(id).getString());
        }
        final AVCodecContext context = avcodec_alloc_context3(decoder);
        avcodec_parameters_to_context(context, format.streams(index).codecpar());
        context.pkt_timebase(format.streams(index).time_base());
        context.thread_count(2);
        final int opened = avcodec_open2(context, decoder, (AVDictionary) null);
        if (opened < 0) {
            avcodec_free_context(context);
            close();
            throw new IOException("Could not open the " + kind + " decoder: " + FFmpegInput.describe(opened));
        }
        return context;
    }

    boolean video() { return video; }

    /** Decoded audio not pushed yet, oldest first. */
    ArrayDeque<Pcm> sound() { return sound; }

    /** Drops decoded audio that starts before ms (what a seek passed over). */
    void skipSound(long ms) {
        while (!sound.isEmpty() && sound.peek().ms() < ms) sound.poll();
    }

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
                    lastMs = stamp == AV_NOPTS_VALUE ? lastMs + 40 : toMs(stamp, timeBase);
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
                if (packet.stream_index() == audio) decodeSound();
                if (packet.stream_index() != stream) continue;
                if (video) {
                    avcodec_send_packet(codec, packet); // a damaged packet is skipped
                } else {
                    long stamp = packet.pts();
                    if (stamp == AV_NOPTS_VALUE) stamp = packet.dts();
                    if (stamp != AV_NOPTS_VALUE) lastMs = toMs(stamp, timeBase);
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
        if (audioCodec != null) avcodec_flush_buffers(audioCodec);
        sound.clear();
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

    /** Decodes the audio packet read and queues it converted; a damaged packet is skipped. */
    private void decodeSound() throws IOException {
        if (avcodec_send_packet(audioCodec, packet) < 0) return;
        while (avcodec_receive_frame(audioCodec, audioFrame) >= 0) {
            if (resampler == null) {
                final AVChannelLayout layout = new AVChannelLayout();
                av_channel_layout_default(layout, channels);
                final PointerPointer<SwrContext> made = new PointerPointer<SwrContext>(1).zero();
                final int set = swr_alloc_set_opts2(made, layout, AV_SAMPLE_FMT_S16, sampleRate, audioFrame.ch_layout(),
                        audioFrame.format(), audioFrame.sample_rate(), 0, null);
                resampler = made.get(SwrContext.class, 0);
                made.close();
                layout.close();
                final int ready = set < 0 ? set : swr_init(resampler);
                if (ready < 0) throw new IOException("Could not convert the audio: " + FFmpegInput.describe(ready));
            }
            final int most = swr_get_out_samples(resampler, audioFrame.nb_samples());
            if (pcm == null || pcm.capacity() < (long) most * channels * 2) {
                if (pcm != null) pcm.close();
                pcm = new BytePointer((long) most * channels * 2);
            }
            planes.put(0, pcm);
            final int samples = swr_convert(resampler, planes, most, audioFrame.extended_data(), audioFrame.nb_samples());
            if (samples <= 0) continue;
            final byte[] bytes = new byte[samples * channels * 2];
            pcm.position(0).get(bytes);
            final long stamp = audioFrame.best_effort_timestamp();
            sound.add(new Pcm(stamp == AV_NOPTS_VALUE ? lastMs : toMs(stamp, format.streams(audio).time_base()), ByteBuffer.wrap(bytes)));
        }
    }

    private long toMs(long stamp, AVRational base) {
        return stamp * 1000L * base.num() / base.den() - startMs;
    }

    /** Frees the decoder side; the input itself is closed by its owner. */
    @Override
    public void close() {
        av_packet_free(packet);
        if (frame != null) av_frame_free(frame);
        if (codec != null) avcodec_free_context(codec);
        if (audioFrame != null) av_frame_free(audioFrame);
        if (audioCodec != null) avcodec_free_context(audioCodec);
        if (resampler != null) swr_free(resampler);
        if (scaler != null) sws_freeContext(scaler);
        if (pixels != null) pixels.close();
        if (pcm != null) pcm.close();
        planes.close();
        strides.close();
        frame = null;
        codec = null;
        audioFrame = null;
        audioCodec = null;
        resampler = null;
        scaler = null;
        pixels = null;
    }
}
