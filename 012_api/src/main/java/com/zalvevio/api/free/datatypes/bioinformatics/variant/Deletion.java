/*
 * Represents a deletion within a stretch of reference symbols starting at a given position. The
 * stretch must repeat with a period equal to the deletion length, so removing that many symbols
 * yields its leading part. Construction and isValid share one validation routine that returns an
 * error message or null. matches treats two deletions as the same event when their lengths are
 * equal and their spans allow the removed part to line up. Persistence goes through writeReplace
 * into DeletionValue, and restoreState fills a blank instance that the resolvable supplies.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.DeletionValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class Deletion extends SequenceAlteration implements Replaceable {

  /**
   * Number of symbols removed. Validation keeps it between 1 and the length of referenceSymbols.
   */
  private int deletionLength;
  private byte[] referenceSymbols;

  public Deletion(int start, int deletionLength, byte[] referenceSymbols) {
    // The span covers the whole reference stretch, so end minus start equals
    // referenceSymbols.length.
    super(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
    String validationMessage = validate(start, deletionLength, referenceSymbols);
    if (validationMessage != null) {
      throw new IllegalArgumentException(validationMessage);
    }
    if (deletionLength <= 0) {
      throw new IllegalArgumentException("Deletion length must be positive.");
    }
    this.deletionLength = deletionLength;
    this.referenceSymbols = referenceSymbols;
  }

  public static boolean isValid(int start, int deletionLength, byte[] referenceSymbols) {
    return validate(start, deletionLength, referenceSymbols) == null;
  }

  /**
   * Checks in order: the span, then a non-empty reference with a length from 1 to its size, then
   * the symbol check, then the repeat rule. Each failure returns its message and stops further
   * checks.
   */
  private static String validate(int start, int deletionLength, byte[] referenceSymbols) {
    String sequenceAlterationValidation = SequenceAlteration.validate(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
    if (sequenceAlterationValidation != null) {
      return sequenceAlterationValidation;
    }
    if (referenceSymbols == null || referenceSymbols.length == 0 || deletionLength < 1 || deletionLength > referenceSymbols.length) {
      return "Deletion can only be created with a non-empty sequence of reference symbols and a positive length of deleted symbols that is less than or equal to the length of the reference symbols.";
    }
    if (containsNonAlphabetSymbol(referenceSymbols)) {
      return "Negative values not allowed for reference symbols.";
    }
    // Each symbol must equal the one deletionLength places later. Example: reference {1,2,1,2}
    // with length 2 passes (1=1, 2=2), while {1,2,3,2} fails at index 0 because 1 differs from 3.
    for (int i = 0; i < referenceSymbols.length - deletionLength; i++) {
      if (referenceSymbols[i] != referenceSymbols[i + deletionLength]) {
        return "Deletion length must equal a multiple of a repeated symbol pattern in the reference symbols.";
      }
    }
    return null;
  }

  @Override
  public SequenceAlterationType getType() {
    return SequenceAlterationType.DELETION;
  }

  public int getDeletionLength() {
    return deletionLength;
  }

  @Override
  public byte[] getReferenceSymbols() {
    return referenceSymbols;
  }

  @Override
  public byte[] getAlternativeSymbols() {
    // Returns a new array holding the reference minus its last deletionLength symbols: {1,2,1,2}
    // with length 2 gives {1,2}.
    return Arrays.copyOfRange(referenceSymbols, 0, referenceSymbols.length - deletionLength);
  }

  @Override
  public String getAlterationString() {
    String resultingSymbolsString = AlphabetTools.convertToString(getAlternativeSymbols(), alphabet);
    // An empty result, when the whole reference is deleted, is shown as "-".
    return AlphabetTools.convertToString(referenceSymbols, alphabet) + " > " + (resultingSymbolsString.length() > 0 ? resultingSymbolsString : "-");
  }

  @Override
  public boolean matches(SequenceAlteration alteration) {
    if (alteration == null || !(alteration instanceof Deletion)) {
      return false;
    }
    Deletion other = (Deletion) alteration;
    // The other span must reach at least start + deletionLength, and must begin no later than end
    // - deletionLength. Example: start 10, reference length 4 and length 2 give end 14, so the
    // other deletion needs end >= 12 and start <= 12.
    if (other.end < this.start + this.deletionLength || other.start > this.end - this.deletionLength) {
      return false;
    }
    return other.deletionLength == this.deletionLength;
  }

  @Override
  protected SequenceAlteration createObjectInner() {
    // The copy shares the same referenceSymbols array as this instance.
    Deletion deletion = new Deletion();
    super.copyFields(deletion);
    deletion.deletionLength = deletionLength;
    deletion.referenceSymbols = referenceSymbols;
    return deletion;
  }

  private Deletion() {
  }

  /**
   * Supplies the value-object class and a blank Deletion, which restoreState then fills.
   */
  public static final Resolvable resolvable = new Resolvable() {
    @Override
    public Class<?> getValueObjectClass() {
      return DeletionValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
      return new Deletion();
    }
  };

  @Override
  public Object writeReplace() throws ObjectStreamException {
    DeletionValue value = new DeletionValue();
    super.writeReplaceSequenceAlteration(value);
    value.deletionLength = deletionLength;
    value.referenceSymbols = referenceSymbols;
    return value;
  }

  @Override
  public void restoreState(Object state) throws ObjectStreamException {
    // The cast fails with ClassCastException if the state is not a DeletionValue.
    DeletionValue value = (DeletionValue) state;
    deletionLength = value.deletionLength;
    referenceSymbols = value.referenceSymbols;
    super.restoreStateSequenceAlteration(value);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Uses the same fields as equals, on top of the superclass hash, so equal deletions hash
    // alike.
    int result = super.hashCode();
    result = prime * result + deletionLength;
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
    Deletion other = (Deletion) obj;
    if (deletionLength != other.deletionLength)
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
