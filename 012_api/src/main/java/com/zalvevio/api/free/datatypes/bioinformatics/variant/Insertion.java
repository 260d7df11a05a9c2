/*
 * Represents an insertion of a non-empty symbol pattern, possibly next to a stretch of reference
 * symbols that already repeat that pattern. The alternative sequence is the inserted symbols
 * followed by the reference symbols. Construction and isValid share one validation routine that
 * returns an error message or null. matches treats two insertions as the same event when their
 * spans touch or overlap and their patterns are equal up to a rotation set by the difference in
 * start positions. Persistence goes through writeReplace into InsertionValue, and restoreState
 * fills a blank instance that the resolvable supplies.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.InsertionValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class Insertion extends SequenceAlteration implements Replaceable {

  private byte[] insertedSymbols;
  private byte[] referenceSymbols;

  public Insertion(int position, byte[] insertedSymbols) {
    // With an empty reference the span has zero width: end equals position.
    this(position, insertedSymbols, new byte[0]);
  }

  public Insertion(int start, byte[] insertedSymbols, byte[] referenceSymbols) {
    super(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
    String validationMessage = validate(start, insertedSymbols, referenceSymbols);
    if (validationMessage != null) {
      throw new IllegalArgumentException(validationMessage);
    }
    this.insertedSymbols = insertedSymbols;
    // After validation a null reference is stored as an empty array, so the getters and the merge
    // in getAlternativeSymbols see an array.
    this.referenceSymbols = referenceSymbols != null ? referenceSymbols : new byte[0];
  }

  public static boolean isValid(int start, byte[] insertedSymbols, byte[] referenceSymbols) {
    return validate(start, insertedSymbols, referenceSymbols) == null;
  }

  /**
   * Checks in order: the span, then a non-empty inserted pattern, then the symbol checks on both
   * arrays, then the repeat rule. The first failure returns its message.
   */
  private static String validate(int start, byte[] insertedSymbols, byte[] referenceSymbols) {
    String sequenceAlterationValidation = SequenceAlteration.validate(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
    if (sequenceAlterationValidation != null) {
      return sequenceAlterationValidation;
    }
    if (insertedSymbols == null || insertedSymbols.length == 0) {
      return "Insertion can only be created with non-empty sequence of inserted symbols";
    }
    if (containsNonAlphabetSymbol(insertedSymbols)) {
      return "Negative values not allowed for inserted symbols.";
    }
    if (containsNonAlphabetSymbol(referenceSymbols)) {
      return "Negative values not allowed for reference symbols.";
    }
    // The reference must be the inserted pattern repeated and possibly cut short. Example:
    // inserted {1,2} allows reference {1,2,1}, but {2,1} fails at index 0.
    for (int i = 0; i < referenceSymbols.length; i++) {
      if (referenceSymbols[i] != insertedSymbols[i % insertedSymbols.length]) {
        return "Inserted symbols and reference symbols are not composed of a common repeated symbol pattern";
      }
    }
    return null;
  }

  @Override
  public SequenceAlterationType getType() {
    return SequenceAlterationType.INSERTION;
  }

  /**
   * @return the insertedSymbols. Never <code>null</code> or empty array.
   */
  public byte[] getInsertedSymbols() {
    return insertedSymbols;
  }

  @Override
  public byte[] getReferenceSymbols() {
    return referenceSymbols;
  }

  @Override
  public byte[] getAlternativeSymbols() {
    // the inserted symbols followed by the reference symbols
    byte[] mergedSymbols = Arrays.copyOf(insertedSymbols, insertedSymbols.length + referenceSymbols.length);
    // Example: inserted {1,2} and reference {1,2,1} give {1,2,1,2,1}.
    System.arraycopy(referenceSymbols, 0, mergedSymbols, insertedSymbols.length, referenceSymbols.length);
    return mergedSymbols;
  }

  @Override
  public String getAlterationString() {
    String referenceSymbolsString = AlphabetTools.convertToString(referenceSymbols, alphabet);
    // An empty reference is shown as "-" on the left-hand side.
    return (referenceSymbolsString.length() > 0 ? referenceSymbolsString : "-") + " > " + AlphabetTools.convertToString(getAlternativeSymbols(), alphabet);
  }

  @Override
  public boolean matches(SequenceAlteration alteration) {
    if (alteration == null || !(alteration instanceof Insertion)) {
      return false;
    }
    Insertion other = (Insertion) alteration;
    // Spans that merely touch still count, because both bounds are inclusive here. The inserted
    // patterns must also have the same length.
    if (other.end < this.start || other.start > this.end || other.insertedSymbols.length != this.insertedSymbols.length) {
      return false;
    }
    // Java's % keeps the sign of the left operand, so the offset can be negative, which is why the
    // index below adds the pattern length before taking the remainder. Example: this start 12 with
    // {1,2}, other start 11 with {2,1}: offset 1, so this[0]=1 is compared with other[1]=1 and
    // this[1]=2 with other[0]=2, which gives a match.
    int otherInsertionOffset = (this.start - other.start) % insertedSymbols.length;
    for (int i = 0; i < this.insertedSymbols.length; i++) {
      if (this.insertedSymbols[i] != other.insertedSymbols[(i + otherInsertionOffset + other.insertedSymbols.length) % other.insertedSymbols.length]) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected SequenceAlteration createObjectInner() {
    Insertion insertion = new Insertion();
    super.copyFields(insertion);
    // Both arrays are shared with the copy, not duplicated.
    insertion.insertedSymbols = insertedSymbols;
    insertion.referenceSymbols = referenceSymbols;
    return insertion;
  }

  private Insertion() {
  }

  /**
   * Supplies the value-object class and a blank Insertion, which restoreState then fills.
   */
  public static final Resolvable resolvable = new Resolvable() {
    @Override
    public Class<?> getValueObjectClass() {
      return InsertionValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
      return new Insertion();
    }
  };

  @Override
  public Object writeReplace() throws ObjectStreamException {
    InsertionValue value = new InsertionValue();
    super.writeReplaceSequenceAlteration(value);
    value.insertedSymbols = insertedSymbols;
    value.referenceSymbols = referenceSymbols;
    return value;
  }

  @Override
  public void restoreState(Object state) throws ObjectStreamException {
    // The cast fails with ClassCastException if the state is not an InsertionValue.
    InsertionValue value = (InsertionValue) state;
    insertedSymbols = value.insertedSymbols;
    referenceSymbols = value.referenceSymbols;
    super.restoreStateSequenceAlteration(value);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Combines the same two arrays that equals compares with the superclass hash, keeping equal
    // insertions at equal hash codes.
    int result = super.hashCode();
    result = prime * result + Arrays.hashCode(insertedSymbols);
    result = prime * result + Arrays.hashCode(referenceSymbols);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    Insertion other = (Insertion) obj;
    if (!Arrays.equals(insertedSymbols, other.insertedSymbols))
      return false;
    if (!Arrays.equals(referenceSymbols, other.referenceSymbols))
      return false;
    return true;
  }

  @Override
  public <R> R accept(SequenceAlterationVisitor<R> visitor) {
    return visitor.visit(this);
  }

}
