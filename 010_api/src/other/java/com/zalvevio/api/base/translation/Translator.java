/*
 * Defines translation from one alphabet to another for bytes, for sequences (optionally in a given
 * reading frame) and for strings. It also exposes the symbol count and both alphabets, and extends
 * ProgressMeasurable.
 */
package com.zalvevio.api.base.translation;

import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public interface Translator extends ProgressMeasurable
{
    byte[] translate(final byte[] sequence);
    Sequence translate(Sequence seq, int readingFrame);
    Sequence translate(final Sequence sequence);
    char[] translate(final String aString);
    int numSymbols();
    Alphabet getAlphabetFrom();
    Alphabet getAlphabetTo();
}
