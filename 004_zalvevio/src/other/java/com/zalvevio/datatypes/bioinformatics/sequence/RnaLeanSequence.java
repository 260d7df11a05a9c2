/*
 * Represents an RNA sequence in the lean byte-array form, using a single shared RNA alphabet.
 * Copies, reverse complements and subsequences come from public factory methods, each of which
 * calls a private constructor that hands the work to AbstractLeanSequence. toDna converts the
 * sequence to a DnaLeanSequence. Serialization always writes the third value version, while
 * restoreState reads any of the three versions.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.Map;

final class RnaLeanSequence extends AbstractLeanSequence implements Replaceable {

  static private final long serialVersionUID = -3804638256252944484L;


  /**
   * One alphabet instance is fetched at class load and shared by all RNA lean sequences.
   */
  static private final Alphabet ALPHABET = AlphabetTools.getRnaAlphabet();

  public Alphabet getAlphabet() {
    return ALPHABET;
  }

  public RnaLeanSequence(String name, byte[] symbols) {
    super(name, symbols);
  }

  public RnaLeanSequence(String name, byte[] symbols, Map<Object, Object> annotations, List<Feature> features) {
    super(name, symbols, annotations, features);
  }

  private RnaLeanSequence(RnaLeanSequence copyFrom, boolean complement) {
    super(copyFrom, complement);
  }

  private RnaLeanSequence(RnaLeanSequence source, int from, int to) {
    super(source, from, to);

  }

  private RnaLeanSequence(RnaLeanSequence source, Region r) {
    super(source, r);
  }


  /**
   * Reuses the superclass copy constructor with the complement flag false, so the DNA sequence's
   * symbols and annotations carry over without being complemented.
   */
  RnaLeanSequence(DnaLeanSequence origin) {
    super(origin, false);
  }

  public LeanSequence createObject() {
    return new RnaLeanSequence(this, false);
  }

  public LeanSequence createReverseComplement() {
    return new RnaLeanSequence(this, true);
  }

  public LeanSequence createSubsequence(int from, int to) {
    return new RnaLeanSequence(this, from, to);
  }

  public LeanSequence createSubsequence(Region r) {
    return new RnaLeanSequence(this, r);
  }


  public DnaLeanSequence toDna() {
    return new DnaLeanSequence(this);
  }

  public RnaLeanSequence() {
  }

  /**
   * Version 3 and version 2 are matched explicitly. Anything else is cast to the first value type,
   * so an object of an unrelated type fails with ClassCastException rather than a custom error.
   */
  public void restoreState(Object o) throws ObjectStreamException {
    if (o instanceof RnaLeanSequenceValue3) {
      super.restoreStateAbstractLeanSequence((RnaLeanSequenceValue3) o);
    } else if (o instanceof RnaLeanSequenceValue2) {
      super.restoreStateAbstractLeanSequence((RnaLeanSequenceValue2) o);
    } else {
      super.restoreStateAbstractLeanSequence((RnaLeanSequenceValue) o);
    }
  }

  /**
   * Always writes the newest value version, whatever version the sequence was restored from.
   */
  public Object writeReplace() throws ObjectStreamException {
    RnaLeanSequenceValue3 rv = new RnaLeanSequenceValue3();
    super.writeReplaceAbstractLeanSequence(rv);
    return rv;
  }

}
