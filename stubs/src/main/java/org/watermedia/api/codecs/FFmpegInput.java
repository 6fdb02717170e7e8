// Stand-in plumbing for WaterMedia's FFmpeg side (no counterpart the mod calls): one opened media
// input (org.bytedeco FFmpeg), shared by the built-in http platform's probe and the media player.
package org.watermedia.api.codecs;

import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

public final class FFmpegInput implements AutoCloseable {
    /** Network reads give up after this long without data. */
    private static final long READ_TIMEOUT_US = 15_000_000L;

    private final BytePointer abort = new BytePointer(1);
    private AVFormatContext context;
    private int video = -1, audio = -1;
    private boolean closed;

    /** An input not opened yet; interrupt() already works, so a pending open() can be cancelled. */
    public FFmpegInput() {
        abort.put(0, (byte) 0);
    }

    /**
     * Opens and probes uri (once); fails with FFmpeg's own reason, e.g. "Server returned 404 Not Found".
     * headers go with http requests.
     */
    public void open(URI uri, Map<String, String> headers) throws IOException {
        final Throwable unavailable = CodecsAPI.load();
        if (unavailable != null) throw new IOException("FFmpeg is not available: " + unavailable, unavailable);
        final AVFormatContext opening;
        synchronized (abort) {
            if (closed || context != null) throw new IOException("This input is closed or already open");
            opening = avformat_alloc_context();
        }
        if (Interrupt.CALLBACK != null) opening.interrupt_callback().callback(Interrupt.CALLBACK).opaque(abort);
        final AVDictionary options = new AVDictionary(null);
        av_dict_set(options, "rw_timeout", Long.toString(READ_TIMEOUT_US), 0);
        final StringBuilder extra = new StringBuilder();
        if (headers != null) {
            for (final var header : headers.entrySet()) {
                if (header.getKey() == null || header.getValue() == null) continue;
                if (header.getKey().equalsIgnoreCase("User-Agent")) {
                    av_dict_set(options, "user_agent", header.getValue(), 0);
                } else {
                    extra.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
        }
        if (!extra.isEmpty()) av_dict_set(options, "headers", extra.toString(), 0);
        final int opened = avformat_open_input(opening, uri.toString(), null, options);
        av_dict_free(options);
        if (opened < 0) throw new IOException("Could not open the media: " + describe(opened));
        context = opening;
        final int probed = avformat_find_stream_info(context, (PointerPointer<?>) null);
        if (probed < 0) throw new IOException("Could not read the media: " + describe(probed));
        long bestArea = -1;
        for (int i = 0; i < context.nb_streams(); i++) {
            final AVStream stream = context.streams(i);
            final int type = stream.codecpar().codec_type();
            if (type == AVMEDIA_TYPE_VIDEO && (stream.disposition() & AV_DISPOSITION_ATTACHED_PIC) == 0) {
                final long area = (long) stream.codecpar().width() * stream.codecpar().height();
                if (area > bestArea) { bestArea = area; video = i; }
            } else if (type == AVMEDIA_TYPE_AUDIO && audio < 0) {
                audio = i;
            }
        }
        if (video < 0 && audio < 0) throw new IOException("The media has no audio or video stream");
    }

    public AVFormatContext context() { return context; }

    /** Index of the main video stream (cover pictures excluded), or -1. */
    public int videoStream() { return video; }

    /** Index of the first audio stream, or -1. */
    public int audioStream() { return audio; }

    public int width() { return video < 0 ? 0 : context.streams(video).codecpar().width(); }

    public int height() { return video < 0 ? 0 : context.streams(video).codecpar().height(); }

    /** 0 when the media does not tell (live streams). */
    public long durationMs() {
        final long duration = context.duration();
        return duration == AV_NOPTS_VALUE || duration <= 0 ? 0L : duration / 1000L;
    }

    /** Media time of the first packet, in ms; timestamps are taken relative to it. */
    public long startMs() {
        final long start = context.start_time();
        return start == AV_NOPTS_VALUE ? 0L : start / 1000L;
    }

    /** The container's title tag, or null. */
    public String title() {
        final AVDictionaryEntry entry = av_dict_get(context.metadata(), "title", null, 0);
        if (entry == null || entry.isNull() || entry.value() == null) return null;
        final String title = entry.value().getString(StandardCharsets.UTF_8).strip();
        return title.isEmpty() ? null : title;
    }

    /** Makes blocking FFmpeg I/O on this input return at once (any thread). */
    public void interrupt() {
        synchronized (abort) {
            if (!closed) abort.put(0, (byte) 1);
        }
    }

    /** FFmpeg's text for an error code. */
    public static String describe(int error) {
        final byte[] buffer = new byte[256];
        if (av_strerror(error, buffer, buffer.length) < 0) return "FFmpeg error " + error;
        int length = 0;
        while (length < buffer.length && buffer[length] != 0) length++;
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    /** Must be called on the thread that reads the input (any thread once no read is running). */
    @Override
    public void close() {
        synchronized (abort) {
            if (closed) return;
            closed = true;
        }
        if (context != null) avformat_close_input(context);
        abort.close();
    }

    /**
     * One callback for all inputs, as JavaCPP keeps only a few callback instances alive; opaque is the
     * input's abort flag. Null when none could be made: reads then end only by their timeout.
     */
    private static final class Interrupt {
        static final AVIOInterruptCB.Callback_Pointer CALLBACK = create();

        private static AVIOInterruptCB.Callback_Pointer create() {
            try {
                return new AVIOInterruptCB.Callback_Pointer() {
                    @Override
                    public int call(Pointer opaque) {
                        return opaque != null && !opaque.isNull() && new BytePointer(opaque).get(0) != 0 ? 1 : 0;
                    }
                }.retainReference();
            } catch (RuntimeException | LinkageError unavailable) {
                return null;
            }
        }
    }
}
