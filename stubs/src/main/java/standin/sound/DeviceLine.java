// Stand-in for a sound device's output line (a javax.sound.sampled.SourceDataLine), as there is no
// sound device here: it plays nothing, but takes frames as a device would. Its buffer (half a second
// unless given) is emptied at the format's frame rate in real time while the line runs, so available()
// is the room left, write blocks while the buffer is full (until written, stopped, flushed or closed)
// and the position counts the frames played; a flush drops the rest of the buffer. It has no controls
// and sends no line events.
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public final class DeviceLine implements SourceDataLine {
    private AudioFormat format = new AudioFormat(44_100f, 16, 2, true, false);
    private int bufferSize;
    private boolean open, running;
    /** Frames written and played; mark is the System.nanoTime() up to which played is counted. */
    private long written, played, mark, flushes;

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) {
        if (open) throw new IllegalStateException("The line is already open");
        this.format = format;
        this.bufferSize = Math.max(1, bufferSize / format.getFrameSize()) * format.getFrameSize();
        written = played = 0;
        open = true;
    }

    @Override
    public void open(AudioFormat format) {
        open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
    }

    @Override
    public void open() {
        open(format);
    }

    @Override
    public synchronized int write(byte[] bytes, int offset, int length) {
        final int frameSize = format.getFrameSize();
        if (length % frameSize != 0) throw new IllegalArgumentException("Not a whole number of frames: " + length);
        final long flushed = flushes;
        int done = 0;
        while (open) {
            final int taken = Math.min(length - done, available());
            written += taken / frameSize;
            done += taken;
            if (done == length || !running || flushes != flushed) break;
            try {
                wait(Math.max(1L, (long) ((length - done) / frameSize * 1000L / format.getFrameRate())));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return done;
    }

    /** Counts the frames played since mark; nothing is played while stopped or with an empty buffer. */
    private void advance() {
        final long now = System.nanoTime();
        if (!running || played >= written) {
            mark = now;
            return;
        }
        final long frames = Math.min(written - played, (long) ((now - mark) * (double) format.getFrameRate() / 1e9));
        played += frames;
        mark += (long) (frames * 1e9 / format.getFrameRate());
    }

    @Override
    public synchronized int available() {
        if (!open) return 0;
        advance();
        return bufferSize - (int) (written - played) * format.getFrameSize();
    }

    @Override
    public synchronized void drain() {
        while (open && running && available() < bufferSize) {
            try {
                wait(5L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public synchronized void flush() {
        advance();
        played = written;
        flushes++;
        notifyAll();
    }

    @Override
    public synchronized void start() {
        advance();
        running = open;
    }

    @Override
    public synchronized void stop() {
        advance();
        running = false;
        notifyAll();
    }

    @Override
    public synchronized void close() {
        advance();
        open = running = false;
        notifyAll();
    }

    @Override
    public synchronized boolean isRunning() { return running; }

    @Override
    public synchronized boolean isActive() { return open && available() < bufferSize && running; }

    @Override
    public synchronized boolean isOpen() { return open; }

    @Override
    public synchronized AudioFormat getFormat() { return format; }

    @Override
    public synchronized int getBufferSize() { return bufferSize; }

    @Override
    public int getFramePosition() { return (int) getLongFramePosition(); }

    @Override
    public synchronized long getLongFramePosition() {
        advance();
        return played;
    }

    @Override
    public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }

    @Override
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    @Override
    public synchronized Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }

    @Override
    public Control[] getControls() { return new Control[0]; }

    @Override
    public boolean isControlSupported(Control.Type control) { return false; }

    @Override
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("Unsupported control: " + control); }

    @Override
    public void addLineListener(LineListener listener) {}

    @Override
    public void removeLineListener(LineListener listener) {}
}
