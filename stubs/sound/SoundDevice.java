/*
 * getMixerInfo offers its one mixer only when no other MixerProvider found by ServiceLoader has a
 * mixer with a source line; that mixer hands out a new SoundLine on each getLine, and write sleeps
 * so data leaves at the format's byte rate.
 */
import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's sound device, for machines without one: a Java Sound mixer whose
 * source lines take what the synthesizer writes and discard it at the pace of the line's format,
 * as a speaker plays it, so MicroEmulator's MIDI players open, play, loop and end. Offered only
 * when no other installed mixer gives a source line, so a real sound device comes first.
 */
public final class SoundDevice extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Sound device stand-in", "stubs/sound",
            "Discards audio at the pace of its format", "1.0") {
    };
    private static final Line.Info SOURCE = new Line.Info(SourceDataLine.class);
    private static final Mixer MIXER = new SoundMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        for (MixerProvider other : ServiceLoader.load(MixerProvider.class)) {
            if (!(other instanceof SoundDevice)) {
                for (Mixer.Info info : other.getMixerInfo()) {
                    if (other.getMixer(info).isLineSupported(SOURCE)) {
                        return new Mixer.Info[0];
                    }
                }
            }
        }
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(INFO)) {
            throw new IllegalArgumentException(info.toString());
        }
        return MIXER;
    }

    /**
     * What the mixer and its lines share: no controls, and no listeners, as nothing here sends
     * line events.
     */
    private abstract static class PlainLine implements Line {
        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(control.toString());
        }

        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /**
     * Gives a new line for each request, in any PCM format.
     */
    private static final class SoundMixer extends PlainLine implements Mixer {
        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[]{SOURCE};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return SOURCE.matches(info);
        }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(info.toString());
            }
            return new SoundLine();
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        @Override
        public void unsynchronize(Line[] lines) {
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        /**
         * Always open, with open and close doing nothing, while a Java Sound mixer reports closed
         * until it is opened.
         */
        @Override
        public boolean isOpen() {
            return true;
        }
    }

    /**
     * A line with a buffer that the speaker empties at the format's byte rate: write returns once
     * what is written beyond one buffer has been played, and the played position never runs ahead
     * of what was written.
     */
    private static final class SoundLine extends PlainLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private long written;
        /** When the first byte written would have been played, in System.nanoTime. */
        private long startNanos;

        private static long bytesPerSecond(AudioFormat format) {
            return (long) (format.getFrameSize() * format.getFrameRate());
        }

        private long played(long now) {
            return Math.min(written, (long) ((now - startNanos) / 1e9 * bytesPerSecond(format)));
        }

        private long nanos(long bytes) {
            return (long) (bytes * 1e9 / bytesPerSecond(format));
        }

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = Math.max(bufferSize, format.getFrameSize());
            written = 0;
            open = true;
        }

        @Override
        public void open(AudioFormat format) {
            open(format, (int) bytesPerSecond(format) / 2);
        }

        @Override
        public void open() {
            open(new AudioFormat(44100, 16, 2, true, false));
        }

        @Override
        public int write(byte[] b, int off, int len) {
            long due;
            synchronized (this) {
                if (!open) {
                    return 0;
                }
                long now = System.nanoTime();
                if (played(now) >= written) {
                    // Nothing left to play: the speaker starts again on this write.
                    startNanos = now - nanos(written);
                }
                written += len;
                due = startNanos + nanos(written - bufferSize);
            }
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return len;
        }

        @Override
        public synchronized void start() {
            running = true;
        }

        /**
         * Only clears the flag: write still takes data and the played position keeps moving with
         * the clock, while a stopped Java Sound line ceases I/O.
         */
        @Override
        public synchronized void stop() {
            running = false;
        }

        @Override
        public synchronized void close() {
            open = false;
            running = false;
        }

        @Override
        public synchronized boolean isOpen() {
            return open;
        }

        @Override
        public synchronized boolean isRunning() {
            return running;
        }

        @Override
        public synchronized boolean isActive() {
            return running;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public synchronized int available() {
            return (int) (bufferSize - (written - played(System.nanoTime())));
        }

        /**
         * Returns at once, unlike DataLine.drain in Java Sound, which blocks until the queued data
         * has played.
         */
        @Override
        public void drain() {
        }

        /**
         * Discards nothing, so the written count and played position stay, unlike Java Sound's
         * flush, which throws queued data away.
         */
        @Override
        public void flush() {
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public synchronized long getLongFramePosition() {
            return open ? played(System.nanoTime()) / format.getFrameSize() : 0;
        }

        @Override
        public long getMicrosecondPosition() {
            return open ? (long) (getLongFramePosition() * 1000000L / format.getFrameRate()) : 0;
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }
    }
}
