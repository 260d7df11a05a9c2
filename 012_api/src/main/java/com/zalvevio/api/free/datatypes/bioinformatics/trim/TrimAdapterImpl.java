/*
 * Holds one trimming adapter: its name, its bases encoded as bytes through the DNA alphabet, which
 * reads of a pair to trim, a strand, an action and a set of alignment scores. Every string-based
 * constructor chains down to the six-argument one, which encodes the symbols and defaults a null
 * reads choice to ALL, while the two copy constructors take their fields from another adapter.
 * toString and the score strings build display text, passing minus-strand sequences through
 * AlphabetTools.getReverseComplement and printing Integer.MAX_VALUE cutoffs as NOT_SET.
 * writeReplace and restoreState convert to and from a TrimAdapterValue that stores the three enums
 * by ordinal, so the order of those enum constants must stay stable for saved data to load back
 * correctly.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.trim;

import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimAction.DISCARD_WHEN_FOUND;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimAction.DISCARD_WHEN_NOT_FOUND;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimAction.TRIM;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter.TrimStrand.MINUS_STRAND;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.ADAPTER_MATCH_HEADER;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.ADAPTER_NONMATCH_HEADER;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.DISCARD_READ;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.DISCARD_READ_3_END;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.DISCARD_READ_5_END;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.KEEP_READ;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.READS_HEADER;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.TRIM_3_END_ACTION;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTableModel.TRIM_5_END_ACTION;
import static com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTools.NOT_SET;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.bioinformatics.trim.TrimAdapterValue;

import java.util.Arrays;

/** TrimAdapterImpl is an implementation of the {@link TrimAdapter} interface.
 */
public class TrimAdapterImpl implements TrimAdapter {
  
  private static final long serialVersionUID = -8446772448917077732L;
  private String name;
  /**
   * Bases as bytes in the DNA alphabet encoding; getSymbols hands out a clone, but the constructor
   * taking a byte array and writeReplace use the array as it is.
   */
  private byte[] symbols;
  /**
   * Never null after construction, because setReadsToTrim replaces null with ALL and restoreState
   * reads it from the enum values array.
   */
  private ReadsOfPair readsToTrim;
  private TrimAction trimAction;
  private TrimStrand trimStrand;
  private TrimAlignScores scores;
  
  
  /**
   * Copies through the TrimAdapter getters, so it works for any implementation; symbols come from
   * getSymbols, which on this class is a clone, and the scores object from getScore is kept as the
   * same reference.
   */
  public TrimAdapterImpl(TrimAdapter linker) {
    name = linker.getName();
    symbols = linker.getSymbols();
    setReadsToTrim(linker.getReadsToTrim());
    trimAction = linker.getTrimAction();
    scores = linker.getScore();
    trimStrand = linker.getTrimStrand();
  }
  
  /**
   * Defaults: name "Name", bases "TTT", minus strand, TRIM, default TrimAlignScores and reads ALL
   * through the chained constructors.
   */
  public TrimAdapterImpl() {
    this("Name", "TTT", MINUS_STRAND, TRIM);
  }

  public TrimAdapterImpl(String name, String symbols, TrimStrand trimStrand, TrimAction trimAction) {
    this(name, symbols, trimStrand, trimAction, new TrimAlignScores());
  }

  /**
   * The constructors that take no ReadsOfPair fill in ReadsOfPair.ALL here and in the next two
   * overloads.
   */
  public TrimAdapterImpl(String name, String symbols, TrimStrand trimStrand, TrimAction trimAction, TrimAlignScores scores) {
    this(name, symbols, ReadsOfPair.ALL, trimStrand, trimAction, scores);
  }

  public TrimAdapterImpl(String name, String symbols, TrimStrand trimStrand, TrimAction trimAction, int mismatchScore, int gapcost, int cutoff, int cutoffEnd) {
    this(name, symbols, ReadsOfPair.ALL, trimStrand, trimAction, new TrimAlignScores(mismatchScore, gapcost, cutoff, cutoffEnd));
  }
  
  public TrimAdapterImpl(String name, String symbols, ReadsOfPair readsToTrim, TrimStrand strand, TrimAction action, int mismatchCost, int gapCost, int cutoff, int cutoffEnd) {
    this(name, symbols, readsToTrim, strand, action, new TrimAlignScores(mismatchCost, gapCost, cutoff, cutoffEnd));
  }
  
  /**
   * Target of the chained constructors; the symbol string is encoded through the DNA alphabet
   * before it is stored, and a null readsToTrim becomes ALL.
   */
  public TrimAdapterImpl(String name, String symbols, ReadsOfPair readsToTrim, TrimStrand strand, TrimAction action, TrimAlignScores scores) {
    this.name = name;
    this.symbols = stringAsBytes(symbols);
    setReadsToTrim(readsToTrim);
    trimStrand = strand;
    trimAction = action;
    this.scores = scores;
  }
  
  /**
   * Accepts only a TrimAdapterImpl and throws IllegalArgumentException for any other adapter; it
   * copies name, reads, strand and action, builds a new TrimAlignScores from the four score
   * values, and stores the given symbols array directly.
   */
  public TrimAdapterImpl(TrimAdapter linker, byte[] symbols) {
    if (!(linker instanceof TrimAdapterImpl)) {
      throw new IllegalArgumentException("linker is not instanceof TrimLinkerImpl");
    }
    TrimAdapterImpl l = (TrimAdapterImpl)linker;
    name = l.name;
    this.symbols = symbols;
    setReadsToTrim(l.readsToTrim);
    trimStrand = l.trimStrand;
    trimAction = l.trimAction;
    TrimAlignScores score = l.getScore();
    this.scores = new TrimAlignScores(score.getMismatchCost(), score.getGapCost(), score.getCutoff(), score.getCutoffEnd());
  }
  
  @Override
  public String getName() {
    return name;
  }

  @Override
  public byte[] getSymbols() {
    return symbols.clone();
  }
  
  @Override
  public ReadsOfPair getReadsToTrim() {
    return readsToTrim;
  }

  /**
   * Null maps to ALL, which keeps the non-null rule that toString and writeReplace depend on when
   * they call readsToTrim.ordinal() or print it.
   */
  private void setReadsToTrim(ReadsOfPair newReadsToTrim) {
    if (newReadsToTrim == null) {
      readsToTrim = ReadsOfPair.ALL;
    } else {
      readsToTrim = newReadsToTrim;
    }
  }

  @Override
  public TrimAction getTrimAction() {
    return trimAction;
  }
  
  @Override
  public TrimStrand getTrimStrand() {
    return trimStrand;
  }

  /**
   * Builds the same wording as TrimAdapterTableModel columns 3 and 4: for example, minus strand
   * with DISCARD_WHEN_FOUND gives "Discard the read (end matches at 3')" and "Keep the read",
   * while plus strand with DISCARD_WHEN_NOT_FOUND gives "Trim 5' end" and "Discard the read".
   */
  @Override
  public String toString() {
    String sequence = getString();
    // Minus-strand adapters are shown reverse-complemented, matching the Sequence column of the
    // table model.
    if (trimStrand == MINUS_STRAND) {
      sequence = reverseComplement(sequence);
    }
    
    String matchAction;
    String nonmatchAction;
    if (trimAction == DISCARD_WHEN_FOUND) {
      matchAction = (trimStrand == MINUS_STRAND) ? DISCARD_READ_3_END : DISCARD_READ_5_END; 
      nonmatchAction = KEEP_READ;
    } else {
      matchAction = (trimStrand == MINUS_STRAND) ? TRIM_3_END_ACTION : TRIM_5_END_ACTION;
      nonmatchAction = trimAction == DISCARD_WHEN_NOT_FOUND ? DISCARD_READ : KEEP_READ;
    }
    
    return name + " (" + sequence + "), " +
        READS_HEADER + ": " + readsToTrim + ", " +
        ADAPTER_MATCH_HEADER + ": " + matchAction + ", " +
        ADAPTER_NONMATCH_HEADER + ": " + nonmatchAction + ", " +
        "Score: [" + getScoreAsString() + "]";
  }

  private String reverseComplement(String sequence) {
    return AlphabetTools.getReverseComplement(sequence, AlphabetTools.getDnaAlphabet());
  }
  
  /**
   * Integer.MAX_VALUE marks a cutoff that has not been set, and it prints as NOT_SET instead of
   * the number.
   */
  private static String getString(int value) {
    return value == Integer.MAX_VALUE ? NOT_SET : Integer.toString(value);
  }
  
  @Override
  public TrimAlignScores getScore() {
    return scores;
  }
  
  @Override
  public String getString() {
    return AlphabetTools.convertToString(symbols, AlphabetTools.getDnaAlphabet());
  }

  /**
   * Four values joined by " : ", with the cutoffs passed through getString(int): mismatch 2, gap
   * 3, cutoff 18 and cutoffEnd Integer.MAX_VALUE give "2 : 3 : 18 : ns".
   */
  @Override
  public String getScoreAsString() {
    return scores.getMismatchCost() + " : " +
        scores.getGapCost() + " : " +
        getString(scores.getCutoff()) + " : " +
        getString(scores.getCutoffEnd());
  }

  @Override
  public String getScoreAsLongString() {
    return scores.getScoreAsLongString();
  }
  
  
  /**
   * Returns an independent adapter built by the copy constructor; TrimAdapterList.createClone
   * relies on this for its per-element copies.
   */
  @Override
  public TrimAdapter createObject() {
    return new TrimAdapterImpl(this);
  }

  private static byte[] stringAsBytes(String bases) {
    return AlphabetTools.convertToBytes(bases, AlphabetTools.getDnaAlphabet());
  }
  
  /**
   * Enums are written as ordinals and the symbols array is put in the value without copying;
   * restoreState reverses this mapping field by field.
   */
  @Override
  public Object writeReplace() {
    TrimAdapterValue value = new TrimAdapterValue();
    value.name = name;
    value.symbols = symbols;
    value.readsToTrim = readsToTrim.ordinal();
    value.trimAction = trimAction.ordinal();
    value.trimStrand = trimStrand.ordinal();
    value.cutoff = scores.getCutoff();
    value.cutoff_end = scores.getCutoffEnd();
    value.gap_cost = scores.getGapCost();
    value.mismatch_cost = scores.getMismatchCost();
    return value;
  }
  
  /**
   * Casts to TrimAdapterValue, so another type throws ClassCastException; an ordinal outside an
   * enum's range throws ArrayIndexOutOfBoundsException, and the scores are rebuilt as a new
   * TrimAlignScores.
   */
  public void restoreState(Object value) {
    TrimAdapterValue tlv = (TrimAdapterValue)value;
    name = tlv.name;
    scores = new TrimAlignScores(tlv.mismatch_cost, tlv.gap_cost, tlv.cutoff, tlv.cutoff_end);
    readsToTrim = ReadsOfPair.values()[tlv.readsToTrim];
    trimAction = TrimAction.values()[tlv.trimAction];
    trimStrand = TrimStrand.values()[tlv.trimStrand];
    symbols = tlv.symbols;
  }

  /**
   * Uses the same six fields as equals, with symbols hashed by content through Arrays.hashCode, so
   * equal adapters get equal hashes.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((readsToTrim == null) ? 0 : readsToTrim.hashCode());
    result = prime * result + ((scores == null) ? 0 : scores.hashCode());
    result = prime * result + Arrays.hashCode(symbols);
    result = prime * result + ((trimAction == null) ? 0 : trimAction.hashCode());
    result = prime * result + ((trimStrand == null) ? 0 : trimStrand.hashCode());
    return result;
  }

  /**
   * Requires the exact same class, so a subclass instance never equals a TrimAdapterImpl; symbols
   * are compared by content, and scores through TrimAlignScores.equals.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TrimAdapterImpl other = (TrimAdapterImpl)obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (readsToTrim != other.readsToTrim)
      return false;
    if (scores == null) {
      if (other.scores != null)
        return false;
    } else if (!scores.equals(other.scores))
      return false;
    if (!Arrays.equals(symbols, other.symbols))
      return false;
    if (trimAction != other.trimAction)
      return false;
    if (trimStrand != other.trimStrand)
      return false;
    return true;
  }

}
