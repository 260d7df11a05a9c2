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
 * Parent class for reading different kinds of spike-in input files.
 */
abstract class SpikeInFileReader {

  /**
   * These are shared by all reader subclasses and set once when the class loads.
   */
  static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
  static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();

  /**
   * Return a list of the parsed spike-ins
   */
  public abstract List<SpikeInControlPlasmid> getSpikeInPlasmids();

  /**
   * Verify that a given string is composed of valid sequence symbols
   */
  boolean isValidSequence(String seq) {
    // A null result from verifyToAlphabet means every symbol fits the DNA alphabet.
    return AlphabetTools.verifyToAlphabet(seq, dnaAlphabet, false) == null;
  }

  /**
   * Parse a string to a number
   */
  protected final Double parseNumber(String field) throws ParseException {
    // The whole field must be parsed as a number; a partially
    // interpreted string is rejected
    ParsePosition position = new ParsePosition(0);
    Number parsedNumber = getNumberFormat().parse(field, position);
    // For example, "12abc" parses to 12 but stops at index 2 of 5, so it is rejected. An empty
    // field yields null and is rejected too.
    if (parsedNumber == null || position.getIndex() != field.length()) {
      throw new ParseException("Could not recognize " + field + " as a number.", position.getIndex());
    }
    return parsedNumber.doubleValue();
  }

  /**
   * Get a NumberFormat for this reader to use
   */
  public abstract NumberFormat getNumberFormat();

}
