/*
 * Plays sine-wave tones through the first source line of the first audio mixer. It plays either
 * one tone of a given pitch and length, or one tone for each symbol of a sequence. Each public
 * method creates, opens and starts a fresh line, writes samples into it, and then drains and
 * closes it.
 */
package com.zalvevio.api.clc.util.sound;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class Sound {
    private static final float SAMPLE_RATE = 8000.0f;

    public static void play(Sequence sequence, int msecsPerSymbol) throws LineUnavailableException {
        SourceDataLine sdl = createSourceDataLine();
        openLine(sdl);
        ByteIterator it = sequence.getSymbolIterator();
        while (it.hasNext()) {
            // Pitch is 440 Hz plus 20 Hz per synonym step, so a synonym of 3 plays 500 Hz.
            play(sdl, 440 + (sequence.getAlphabet().getSynonym(it.next()) * 20), msecsPerSymbol);
        }
        closeLine(sdl);
    }

    public static void play(int hz, int msecs) throws LineUnavailableException {
        SourceDataLine sdl = createSourceDataLine();
        openLine(sdl);
        play(sdl, hz, msecs);
        closeLine(sdl);
    }

    private static SourceDataLine createSourceDataLine() throws LineUnavailableException {
        Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
        Mixer mixer = AudioSystem.getMixer(mixerInfos[0]);
        return (SourceDataLine) AudioSystem.getLine(mixer.getSourceLineInfo()[0]);
    }

    private static void openLine(SourceDataLine sdl) throws LineUnavailableException {
        // The format is 8000 samples per second, 8-bit signed mono, and the sample count and angle
        // step in the private play rely on that rate.
        AudioFormat af = new AudioFormat(8000.0f, 8, 1, true, false);
        sdl.open(af);
        sdl.start();
    }

    private static void closeLine(SourceDataLine sdl) {
        // Drain blocks until the queued samples have played, so closing first would lose the tail
        // of the tone.
        sdl.drain();
        sdl.stop();
        sdl.close();
    }

    private static void play(SourceDataLine sdl, int hz, int msecs) {
        byte[] buf = new byte[1];
        // At 8000 samples per second this writes 8 samples per millisecond, so 250 ms gives 2000
        // samples; an amplitude of 110 keeps each sample inside a signed byte.
        for (int i = 0; i < msecs * 8; i++) {
            double angle = (i / (8000.0f / hz)) * 2.0d * 3.141592653589793d;
            buf[0] = (byte) (Math.sin(angle) * 110.0d);
            sdl.write(buf, 0, 1);
        }
    }
}
