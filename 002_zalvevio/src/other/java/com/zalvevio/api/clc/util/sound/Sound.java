package com.zalvevio.api.clc.util.sound;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Utility class performing helper functions for sound.
 * 
 */
public final class Sound {
    /**
     * Plays the given sequence with the given duration.
     * 
     * @param sequence
     *            The sequence to play.
     * @param duration
     *            The duration in milliseconds. How long each symbol is played.
     * @throws LineUnavailableException
     *             Thrown if the sound card is not available for some reason.
     */
    public static void play(Sequence sequence, int duration) throws LineUnavailableException {
        final SourceDataLine line = createSourceDataLine();
        openLine(line);
        final ByteIterator si = sequence.getSymbolIterator();
        while (si.hasNext()) {
            // Each symbol's synonym code shifts the tone in 20 Hz steps above 440 Hz, e.g. code 2
            // gives 480 Hz.
            play(line, 440 + sequence.getAlphabet().getSynonym(si.next()) * 20, duration);
        }
        closeLine(line);
    }

    /**
     * Plays a single tone with the given frequency for the given duration.
     * 
     * @param frequency
     *            The frequency for the tune.
     * @param duration
     *            The duration of the tune to play.
     * @throws LineUnavailableException
     *             Thrown if the sound card is not available for some reason.
     */
    public static void play(int frequency, int duration) throws LineUnavailableException {
        final SourceDataLine line = createSourceDataLine();
        openLine(line);
        play(line, frequency, duration);
        closeLine(line);
    }

    private static SourceDataLine createSourceDataLine() throws LineUnavailableException {
        // The first mixer and its first source line are used. If none exists, the array access
        // throws.
        final Mixer mixer = AudioSystem.getMixer(AudioSystem.getMixerInfo()[0]);
        final Line.Info linfo = mixer.getSourceLineInfo()[0];
        return (SourceDataLine) AudioSystem.getLine(linfo);
    }

    private static void openLine(SourceDataLine line) throws LineUnavailableException {
        // The format is 8000 Hz, 8 bits, mono, signed and little-endian, so each sample is exactly
        // one byte.
        final AudioFormat format = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
        line.open(format);
        line.start();
    }

    private static void closeLine(SourceDataLine line) {
        // drain lets the buffered samples finish playing before the line is stopped and closed.
        line.drain();
        line.stop();
        line.close();
    }

    private static void play(SourceDataLine line, int frequency, int duration) {
        final byte[] buf = new byte[1];
        // 8 samples per millisecond at the sample rate
        for (int t = 0; t < duration * 8; t++) {
            // The period in samples is a float, e.g. 8000 / 440 ≈ 18.18 for 440 Hz. This keeps
            // non-integer periods from being truncated.
            final double angle = t / (SAMPLE_RATE / frequency) * 2.0 * Math.PI;

            // An amplitude of 110 keeps every sample within the signed byte range of -128 to 127.
            buf[0] = (byte) (Math.sin(angle) * 110.0);

            line.write(buf, 0, 1);
        }
    }

    private static final float SAMPLE_RATE = 8000f;

}
