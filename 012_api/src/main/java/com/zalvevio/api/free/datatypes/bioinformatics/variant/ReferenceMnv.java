package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.ReferenceMnvValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * <p>
 *   A reference MNV (Multiple Nucleotide Variant) represents a reference sequence for an MNV in a track with
 *   annotations for variants.
 * </p>
 * <p>
 *   Symbols are all byte[]. They must all be valid for the alphabet of the enclosing object. In other words they
 *   must be greater than or equal to zero.
 * </p>
 * <p>
 *   Another note is that the length of the reference MNV is at least 2. For a reference SNV, a ReferenceSnv should be
 *   used instead.
 * </p>
 *
 */
public class ReferenceMnv extends SequenceAlteration implements ReferenceSequenceAlteration, Substitution, Replaceable {

  /**
   * Returned as both the reference and the alternative symbols, without copying.
   */
  private byte[] referenceSymbols;

  /**
   * Make a new reference MNV instance with its corresponding values.
   *
   * @param start             Start position of reference MNV. This argument should not be negative.
   * @param referenceSymbols   Reference symbols for the reference MNV. Should have length at least 2.
   */
  public ReferenceMnv(int start, byte[] referenceSymbols) {
    // Null counts as length 0 so the end can be computed before validation reports the problem;
    // start 5 with two symbols gives end 7.
    super(start, start + (referenceSymbols == null ? 0 : referenceSymbols.length));
    String validationMessage = validate(start, referenceSymbols);
    if (validationMessage != null) {
      throw new IllegalArgumentException(validationMessage);
    }
    this.referenceSymbols = referenceSymbols;
  }

  /**
   * Validates the arguments before using them in the constructor.
   *
   * @return <code>true</code> if all arguments are valid.
   */
  public static boolean isValid(int start, byte[] referenceSymbols) {
    return validate(start, referenceSymbols) == null;
  }

  /**
   * Validates the arguments before using them in the constructor.
   *
   * @return A description of why the arguments are invalid, or <code>null</code> if all arguments are valid.
   */
  private static String validate(int start, byte[] referenceSymbols) {
    String sequenceAlterationValidation = SequenceAlteration.validate(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
    // Length is checked before the base range result, so a null or single-symbol array reports the
    // length message even if the range is also invalid.
    if (referenceSymbols == null || referenceSymbols.length <= 1) {
      return "Reference MNV can only be created with length of reference symbols greater than 1.";
    } else if (sequenceAlterationValidation != null) {
      return sequenceAlterationValidation;
    } else if (containsNonAlphabetSymbol(referenceSymbols)) {
      return "Negative values not allowed for reference symbols.";
    } else {
      return null;
    }
  }

  @Override
  public SequenceAlterationType getType() {
    return SequenceAlterationType.REFERENCE_MNV;
  }

  /**
   * Get the actual Reference symbols of this MNV.
   */
  @Override
  public byte[] getReferenceSymbols() {
    return referenceSymbols;
  }

  @Override
  public byte[] getAlternativeSymbols() {
    // The reference sequence alteration can be thought of as an alternative sequence alteration with the same symbols
    // as the reference:
    return referenceSymbols;
  }

  /**
   * Get a string representing the transformation from the Reference symbols to the Alternative symbols: the reference
   * symbols, followed by " &gt; ", followed by the alternative symbols. In the case of reference sequence alteration,
   * the reference and alternative symbols are the same.
   */
  @Override
  public String getAlterationString() {
    return AlphabetTools.convertToString(referenceSymbols, alphabet) + " > " + AlphabetTools.convertToString(referenceSymbols, alphabet);
  }

  @Override
  public boolean matches(SequenceAlteration o) {
    // Compares start, end and symbols only, without the base-class comparison that equals
    // performs.
    if (o == null || !(o instanceof ReferenceMnv)) {
      return false;
    }
    ReferenceMnv other = (ReferenceMnv) o;
    return other.start == start && other.end == end && Arrays.equals(other.referenceSymbols, referenceSymbols);
  }

  @Override
  protected SequenceAlteration createObjectInner() {
    ReferenceMnv copy = new ReferenceMnv();
    super.copyFields(copy);
    // The symbol array is shared with the copy, not cloned.
    copy.referenceSymbols = referenceSymbols;
    return copy;
  }

  //----------------------- inner class used for creation of Resolvable ------------------

  private ReferenceMnv() {
  }

  public static final Resolvable resolvable = new Resolvable() {
    @Override
    public Class<?> getValueObjectClass() {
      return ReferenceMnvValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
      return new ReferenceMnv();
    }
  };

  @Override
  public Object writeReplace() throws ObjectStreamException {
    ReferenceMnvValue value = new ReferenceMnvValue();
    super.writeReplaceSequenceAlteration(value);

    value.referenceSymbols = referenceSymbols;
    return value;
  }

  public void restoreState(Object o) throws ObjectStreamException {
    ReferenceMnvValue value = (ReferenceMnvValue) o;
    this.referenceSymbols = value.referenceSymbols;
    super.restoreStateSequenceAlteration(value);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + Arrays.hashCode(referenceSymbols);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    // Exact runtime classes must match, so a subclass instance never equals a ReferenceMnv.
    if (getClass() != obj.getClass()) {
      return false;
    }
    ReferenceMnv other = (ReferenceMnv) obj;
    if (!Arrays.equals(referenceSymbols, other.referenceSymbols)) {
      return false;
    }
    return true;
  }

  @Override
  public <R> R accept(SequenceAlterationVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
