package com.zalvevio.genomics.base.io.rnaseq;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlPlasmid;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.List;

/**
 * Base class for parsing the input spike-in files. A file reader implementation must return a list of SpikeInPlasmids.
 * Helper methods are provided to validate the sequences and parse concentations from the underlying input file.
 *
 */
abstract class SpikeInControlFileReader {

    /**
     * Shared by all readers. validateSequence checks input against this alphabet.
     */
    static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
    static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();

    public abstract List<SpikeInControlPlasmid> getPlasmids();

    /**
     * True only when verifyToAlphabet reports no offending character, that is, returns null.
     */
    boolean validateSequence(String sequence) {
        return AlphabetTools.verifyToAlphabet(sequence, DNA_ALPHABET, false) == null;
    }

    /**
     * Returns the NumberFormat depending on the locale expected for the spike-in input files.
     *
     * @return a NumberFormat.
     */
    public abstract NumberFormat getNumberFormat();


    /**
     * Parses a string as a double. The format depends on the file type as implemented
     * by <code>getNumberFormat()</code>.
     *
     * @throws ParseException if the string could not be parsed as a number.
     *
     * @param number
     * @return a double value corresponding to the passed string.
     */
    protected final double parse(String number) throws ParseException {
        NumberFormat nf = getNumberFormat();
        // Parsing starts at index 0. Afterwards the position points just past the last character
        // consumed, and the check below compares it with the length. For example, "18abc" stops at
        // 2, not 5, and is rejected. An empty string yields a null result.
        ParsePosition parsePosition = new ParsePosition(0);
        Number result = nf.parse(number, parsePosition);
        // The NumberFormat also parses a leading number such as "18abc" to 18.
        // So we must check that the whole string was parsed
        if ((result == null) || (parsePosition.getIndex() != number.length())) {
            // The error offset is the index where parsing stopped.
            throw new ParseException("Could not recognize " + number + " as a number.", parsePosition.getIndex());
        }
        return result.doubleValue();
    }
}
