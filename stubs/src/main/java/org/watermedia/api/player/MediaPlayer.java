// Stand-in for WaterMedia's org.watermedia.api.player.MediaPlayer: plays source sourceIndex of an MRL.
// start() opens the chosen quality's link with FFmpeg on a player thread (learning the duration, or
// failing for real with ERROR), then a play clock (pause, seek, speed) drives time() and the video
// frames handed to the GFXEngine, up to ENDED at the duration. The audio stream is decoded to the
// format applied to the SFXEngine (S16, one or two channels, the stream's rate) and pushed to it in
// media-time order while playing; a debug line (logger "WaterMedia") shows about once a second the
// media time pushed, the frames pushed and written to the line in that second, and the engine's
// pendingMs (the media time written and not yet played).
package org.watermedia.api.player;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.codecs.FFmpegInput;
import org.watermedia.api.util.MediaQuality;
import org.watermedia.api.util.MediaType;
import org.watermedia.api.util.SampleType;

public class MediaPlayer {
    private static final Logger LOGGER = LoggerFactory.getLogger("WaterMedia");
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final long RESOLVE_WAIT_MS = 60_000L;

    public enum Status { WAITING, LOADING, BUFFERING, PLAYING, PAUSED, STOPPED, ENDED, ERROR }

    /** Called on the thread that caused the change: the caller's for start/pause/resume/stop/release,
     *  the player thread for BUFFERING, PLAYING (when ready), ENDED and ERROR. */
    @FunctionalInterface
    public interface StatusListener {
        void onStatus(MediaPlayer player, Status oldStatus, Status newStatus);
    }

    private final MRL mrl;
    private final int sourceIndex;
    private final GFXEngine gfx;
    private final SFXEngine sfx;
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int width, height;

    // Guarded by this.
    private Status status = Status.WAITING;
    private Session session;
    private boolean released, opened, known, hasVideo, repeat, muted, pauseWhenReady;
    private long clockBase, clockNanos, duration;
    private boolean clockRunning;
    private float rate = 1.0f;
    private int volume = 100, maxWidth, maxHeight;
    private MediaQuality quality = MediaQuality.HIGHEST;

    MediaPlayer(MRL mrl, int sourceIndex, GFXEngine gfx, SFXEngine sfx) {
        this.mrl = mrl;
        this.sourceIndex = sourceIndex;
        this.gfx = gfx;
        this.sfx = sfx;
    }

    // ---- lifecycle ----

    /** Starts from the beginning when not running (also after STOPPED, ENDED or ERROR); resumes when paused. */
    public boolean start() { return begin(false); }

    /** Like start(), but ends up PAUSED on the first frame. */
    public boolean startPaused() { return begin(true); }

    private boolean begin(boolean paused) {
        final Session started;
        final Status previous;
        synchronized (this) {
            if (released) return false;
            if (session == null) {
                started = new Session();
                session = started;
                opened = false;
                pauseWhenReady = paused;
                clockBase = 0;
                clockRunning = false;
                previous = status;
                status = Status.LOADING;
            } else {
                started = null;
                previous = null;
            }
        }
        if (started == null) {
            if (paused) pause(); else resume();
            return true;
        }
        fire(previous, Status.LOADING);
        started.thread.start();
        return true;
    }

    public void pause() {
        Status previous = null;
        synchronized (this) {
            if (released || session == null) return;
            if (status == Status.PLAYING) {
                runClock(false);
                previous = status;
                status = Status.PAUSED;
            } else if (status == Status.LOADING || status == Status.BUFFERING) {
                pauseWhenReady = true;
            }
        }
        if (previous != null) fire(previous, Status.PAUSED);
    }

    public void resume() {
        Status previous = null;
        synchronized (this) {
            if (released || session == null) return;
            if (status == Status.PAUSED) {
                runClock(true);
                previous = status;
                status = Status.PLAYING;
                notifyAll();
            } else if (status == Status.LOADING || status == Status.BUFFERING) {
                pauseWhenReady = false;
            }
        }
        if (previous != null) fire(previous, Status.PLAYING);
    }

    /** Stops and rewinds; start() plays again from the beginning. */
    public void stop() {
        final Session stopped;
        final Status previous;
        synchronized (this) {
            if (released) return;
            stopped = session;
            session = null;
            opened = false;
            clockBase = 0;
            clockRunning = false;
            previous = status;
            status = Status.STOPPED;
        }
        if (stopped != null) stopped.cancel();
        if (previous != Status.STOPPED) fire(previous, Status.STOPPED);
    }

    /** Stops, waits (at most 3 s) for the player thread to close the media, then frees the engines. */
    public void release() {
        final Session running;
        final Status previous;
        synchronized (this) {
            if (released) return;
            released = true;
            running = session;
            session = null;
            opened = false;
            clockRunning = false;
            previous = status;
            if (running != null) status = Status.STOPPED;
        }
        if (running != null) {
            running.cancel();
            if (Thread.currentThread() != running.thread) {
                try {
                    running.thread.join(3_000L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            fire(previous, Status.STOPPED);
        }
        if (gfx != null) gfx.release();
        if (sfx != null) sfx.release();
    }

    // ---- clock and options ----

    /** Accepted once the media is open and has a known duration; time() moves there at once. */
    public boolean seek(long time) {
        synchronized (this) {
            if (released || session == null || !opened || duration <= 0) return false;
            final long target = Math.max(0L, Math.min(time, duration));
            clockBase = target;
            clockNanos = System.nanoTime();
            session.seekTo = target;
            notifyAll();
            return true;
        }
    }

    /** Play time in ms. */
    public synchronized long time() {
        if (status == Status.ENDED && duration > 0) return duration;
        final long now = Math.max(0L, now());
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** Duration in ms; 0 until the media is open, and for live streams. */
    public synchronized long duration() { return duration; }

    /** True when the audio engine takes the speed (1.0 needs no engine support); the clock follows. */
    public boolean speed(float speed) {
        if (!Float.isFinite(speed) || speed <= 0f) return false;
        if (sfx != null && !sfx.released()) {
            final boolean taken = sfx.canSpeed() ? sfx.speed(speed) : speed == 1.0f;
            if (!taken) return false;
        }
        synchronized (this) {
            runClock(clockRunning);
            rate = speed;
            notifyAll();
        }
        return true;
    }

    /** 0..100, applied to the audio engine on every call. */
    public void volume(int volume) {
        final int clamped = Math.max(0, Math.min(100, volume));
        synchronized (this) { this.volume = clamped; }
        applyVolume();
    }

    public void mute(boolean mute) {
        synchronized (this) { this.muted = mute; }
        applyVolume();
    }

    public synchronized void repeat(boolean repeat) { this.repeat = repeat; }

    /** Plays the available quality nearest to this one (switching a running player over at its time). */
    public synchronized void quality(MediaQuality quality) {
        if (quality == null) return;
        this.quality = quality;
        notifyAll();
    }

    /** Video frames are scaled down to fit maxWidth x maxHeight (0 or less: no limit). */
    public synchronized void scale(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    // ---- queries ----

    public synchronized Status status() { return status; }

    public synchronized boolean live() { return known && duration <= 0; }

    public synchronized boolean canSeek() { return known && duration > 0; }

    /** The media is open and takes pause, resume and seeks. */
    public synchronized boolean canPlay() {
        return opened && session != null
                && (status == Status.BUFFERING || status == Status.PLAYING || status == Status.PAUSED);
    }

    /** Whether this player shows video: a video output and (once open) a video stream. */
    public synchronized boolean video() {
        if (gfx == null) return false;
        if (known) return hasVideo;
        final MRL.Source source = mrl.source(sourceIndex);
        return source != null && source.type() == MediaType.VIDEO;
    }

    public synchronized boolean playing() { return status == Status.PLAYING; }

    public synchronized boolean paused() { return status == Status.PAUSED; }

    /** Not running: stopped, or never started (WAITING). */
    public synchronized boolean stopped() { return status == Status.STOPPED || status == Status.WAITING; }

    public synchronized boolean ended() { return status == Status.ENDED; }

    public synchronized boolean error() { return status == Status.ERROR; }

    public synchronized boolean buffering() { return status == Status.BUFFERING; }

    public void onStatus(StatusListener listener) {
        if (listener != null) listeners.add(listener);
    }

    /** GL texture name (0 before the first uploaded frame, or without a GL output); see PlayerAPI.glEngine. */
    public int texture() { return gfx == null ? 0 : gfx.texture(); }

    /** Size of the last video frame handed to the output (0 before the first). */
    public int width() { return width; }

    public int height() { return height; }

    @Override
    public String toString() { return "MediaPlayer[" + mrl + " #" + sourceIndex + ", " + status() + "]"; }

    // ---- internals ----

    private long now() {
        if (!clockRunning) return clockBase;
        return clockBase + (long) ((System.nanoTime() - clockNanos) / 1_000_000.0 * rate);
    }

    private void runClock(boolean running) {
        clockBase = now();
        clockNanos = System.nanoTime();
        clockRunning = running;
    }

    private void applyVolume() {
        if (sfx == null || sfx.released()) return;
        final float level;
        synchronized (this) { level = muted ? 0f : volume / 100f; }
        sfx.volume(level);
    }

    private void fire(Status previous, Status next) {
        for (final StatusListener listener : listeners) {
            try {
                listener.onStatus(this, previous, next);
            } catch (RuntimeException error) {
                LOGGER.error("A media player status listener failed", error);
            }
        }
    }

    /** Moves session's player to next, unless that session was stopped meanwhile. */
    private boolean move(Session owner, Status next) {
        final Status previous;
        synchronized (this) {
            if (session != owner) return false;
            previous = status;
            status = next;
            if (next == Status.ENDED || next == Status.ERROR) {
                session = null;
                opened = false;
                if (next == Status.ENDED && duration > 0) clockBase = duration;
                else clockBase = now();
                clockRunning = false;
            }
        }
        if (previous != next) fire(previous, next);
        return true;
    }

    private synchronized URI wantedUri(MRL.Source source) {
        URI best = null;
        int distance = Integer.MAX_VALUE;
        for (final Map.Entry<MediaQuality, URI> entry : source.qualities().entrySet()) {
            final int gap = Math.abs(entry.getKey().height() - quality.height());
            if (gap < distance) { distance = gap; best = entry.getValue(); }
        }
        return best;
    }

    /** One run of the media, from start() to stop, end or error, on its own thread. */
    private final class Session implements Runnable {
        final Thread thread = new Thread(this, "WaterMedia player #" + THREADS.incrementAndGet());
        volatile boolean cancelled;
        volatile FFmpegInput input;
        long seekTo = -1; // guarded by the player
        private volatile URI link;
        private long shownAt;
        /** The format applied to the audio engine (0: none); the media time and frames pushed to it, and
         *  the frames pushed and written to its line at the last debug line. */
        private int channels, sampleRate;
        private long pushedMs, pushedFrames, loggedPushed, loggedWritten, loggedAt = System.nanoTime();

        Session() { thread.setDaemon(true); }

        void cancel() {
            cancelled = true;
            final FFmpegInput reading = input;
            if (reading != null) reading.interrupt();
            synchronized (MediaPlayer.this) { MediaPlayer.this.notifyAll(); }
        }

        @Override
        public void run() {
            Decoder decoder = null;
            try {
                final MRL.Source source = awaitSource();
                URI uri = wantedUri(source);
                if (uri == null) throw new IOException("The media source has no playable link");
                decoder = open(source, uri);
                if (decoder == null) return;
                final FFmpegInput first = input;
                synchronized (MediaPlayer.this) {
                    if (session != this) return;
                    duration = first.durationMs();
                    known = true;
                    hasVideo = decoder.video();
                    opened = true;
                }
                if (!move(this, Status.BUFFERING)) return;
                long due = decoder.next();
                show(decoder);
                final Status ready;
                synchronized (MediaPlayer.this) {
                    if (session != this) return;
                    ready = pauseWhenReady ? Status.PAUSED : Status.PLAYING;
                    runClock(ready == Status.PLAYING);
                }
                if (!move(this, ready)) return;

                while (!cancelled) {
                    final long seek, now, end;
                    final URI wanted;
                    final boolean loop, playing;
                    final float speed;
                    synchronized (MediaPlayer.this) {
                        if (session != this) return;
                        seek = seekTo;
                        seekTo = -1;
                        now = now();
                        end = duration;
                        loop = repeat;
                        speed = rate;
                        playing = status == Status.PLAYING;
                        wanted = wantedUri(source);
                    }
                    if (wanted != null && !wanted.equals(uri)) {
                        // Quality switch: the other link takes over at the current time.
                        decoder.close();
                        decoder = null;
                        closeInput();
                        decoder = open(source, wanted);
                        if (decoder == null) return;
                        uri = wanted;
                        if (end > 0) decoder.seek(now);
                        due = skipTo(decoder, now);
                        continue;
                    }
                    if (seek >= 0) {
                        decoder.seek(seek);
                        if (sfx != null) sfx.flush();
                        due = skipTo(decoder, seek);
                        continue;
                    }
                    if (end > 0 && now >= end) {
                        if (!loop) { move(this, Status.ENDED); return; }
                        synchronized (MediaPlayer.this) {
                            if (session != this) return;
                            clockBase = 0;
                            clockNanos = System.nanoTime();
                        }
                        decoder.seek(0);
                        due = skipTo(decoder, 0);
                        continue;
                    }
                    if (playing && channels > 0) push(decoder);
                    if (due == Decoder.END) {
                        // A stream without a duration (live) ends with its data; others at the duration.
                        if (end <= 0) { move(this, Status.ENDED); return; }
                        idle(20);
                        continue;
                    }
                    if (due <= now + decoder.lead()) {
                        // A due frame is shown unless it is already late (then the next is decoded at
                        // once), but at least a few times a second when decoding cannot keep up.
                        if (decoder.hasFrame() && (now - due <= 150 || System.nanoTime() - shownAt > 250_000_000L)) {
                            show(decoder);
                        }
                        due = decoder.next();
                        continue;
                    }
                    idle(Math.max(1L, Math.min(20L, (long) ((due - now - decoder.lead()) / speed))));
                }
            } catch (Throwable error) {
                if (!cancelled) {
                    LOGGER.warn("Playback of {} ({}) failed: {}", mrl, link, error.getMessage());
                    move(this, Status.ERROR);
                }
            } finally {
                if (cancelled && channels > 0) sfx.flush();
                if (decoder != null) decoder.close();
                closeInput();
            }
        }

        /** Shows the decoded frame and records its size. */
        private void show(Decoder decoder) {
            final int maxW, maxH;
            synchronized (MediaPlayer.this) {
                if (session != this) return;
                maxW = maxWidth;
                maxH = maxHeight;
            }
            shownAt = System.nanoTime();
            final long size = decoder.present(gfx, maxW, maxH);
            if (size != 0) {
                width = (int) (size >>> 32);
                height = (int) size;
            }
        }

        /** After a seek: decodes up to the frame at target and shows it (also while paused). */
        private long skipTo(Decoder decoder, long target) throws IOException {
            long due = decoder.next();
            while (due != Decoder.END && due < target - 45 && !cancelled) {
                due = decoder.next();
            }
            decoder.skipSound(target);
            show(decoder);
            return due;
        }

        /** Pushes decoded audio until the engine takes no more (the rest goes on a later turn). */
        private void push(Decoder decoder) {
            for (Decoder.Pcm pcm; (pcm = decoder.sound().peek()) != null && sfx.push(pcm.data()); decoder.sound().poll()) {
                pushedMs = pcm.ms();
                pushedFrames += pcm.data().capacity() / (2 * channels);
            }
            if (System.nanoTime() - loggedAt < 1_000_000_000L || !(sfx instanceof JSEngine engine)) return;
            loggedAt = System.nanoTime();
            final long written = engine.framesWritten();
            LOGGER.debug("Audio of {} pushed to {} ms: {} frames pushed, {} written to the line in the last second, {} ms pending",
                    mrl, pushedMs, pushedFrames - loggedPushed, written - loggedWritten, engine.pendingMs());
            loggedPushed = pushedFrames;
            loggedWritten = written;
        }

        private void idle(long millis) throws InterruptedException {
            synchronized (MediaPlayer.this) {
                if (session == this && !cancelled) MediaPlayer.this.wait(millis);
            }
        }

        /** Opens link with FFmpeg; null when stopped meanwhile. */
        private Decoder open(MRL.Source source, URI link) throws IOException {
            final FFmpegInput opening = new FFmpegInput();
            input = opening;
            this.link = link;
            if (cancelled) return null;
            opening.open(link, source.headers());
            if (cancelled) return null;
            if (sfx != null && sampleRate == 0 && opening.audioStream() >= 0) {
                final var parameters = opening.context().streams(opening.audioStream()).codecpar();
                final int count = Math.min(2, Math.max(1, parameters.ch_layout().nb_channels()));
                if (sfx.apply(SampleType.S16, count, parameters.sample_rate())) {
                    channels = count;
                    sampleRate = parameters.sample_rate();
                }
            }
            return new Decoder(opening, gfx != null, channels, sampleRate);
        }

        private void closeInput() {
            final FFmpegInput reading = input;
            input = null;
            if (reading != null) reading.close();
        }

        /** The player's source, waiting for the MRL to finish resolving if it still is. */
        private MRL.Source awaitSource() throws IOException, InterruptedException {
            if (mrl.status() == MRL.Status.FETCHING) {
                final CountDownLatch resolved = new CountDownLatch(1);
                mrl.subscribe(ignored -> resolved.countDown());
                final long deadline = System.currentTimeMillis() + RESOLVE_WAIT_MS;
                while (!resolved.await(100, TimeUnit.MILLISECONDS)) {
                    if (cancelled) throw new IOException("stopped");
                    if (System.currentTimeMillis() > deadline) throw new IOException("The media link did not resolve in time");
                }
            }
            final MRL.Source source = mrl.source(sourceIndex);
            if (source == null) {
                final Throwable why = mrl.exception();
                throw new IOException("The media has no source #" + sourceIndex
                        + (why != null && why.getMessage() != null ? ": " + why.getMessage() : " (" + mrl.status() + ")"), why);
            }
            return source;
        }
    }
}
