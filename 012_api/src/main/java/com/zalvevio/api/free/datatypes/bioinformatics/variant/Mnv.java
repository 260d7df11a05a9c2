package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.MnvValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * <p>
 * An MNV (Multiple Nucleotide Variant) represents a sequence alteration, where both alternative symbols and the
 * corresponding reference symbols are known. The alternative symbols have the same length as the reference symbols.
 * The first and the last alternative symbols must differ from their reference counterparts, so there is no common
 * prefix or suffix.
 * </p>
 * <p>
 * Symbols are all byte[]. They must all be valid for the alphabet of the enclosing object. In other words they must
 * be greater than or equal to zero.
 * </p>
 * <p>
 * Another note is that the length of the MNV is the length of the reference symbols. The length of the alternative
 * symbols must be the same. Length one is not allowed; SNVs should be used in these cases.
 * </p>
 */
public class Mnv extends SequenceAlteration implements Replaceable, Substitution {

  /**
   * Both arrays are stored and returned without copying, so changing them alters this instance,
   * its copies and its hash code.
   */
  private byte[] alternativeSymbols;
  private byte[] referenceSymbols;

  /**
   * Make a new MNV instance with its corresponding values.
   *
   * @param start             Start position of MNV. This argument should not be negative.
   * @param alternativeSymbols Alternative symbols for MNV. Must have same length as reference symbols, and must differ
   *                          from them at the first and the last element.
   * @param referenceSymbols   Reference symbols for MNV. Must have same length as alternative symbols, and a length
   *                          greater than 1.
   */
  public Mnv(int start, byte[] alternativeSymbols, byte[] referenceSymbols) {
    // End is start plus the reference length; start 10 with three symbols gives 13. Null counts as
    // length 0, so the validation below reports it instead of a NullPointerException.
    super(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
    String validationMessage = validate(start, alternativeSymbols, referenceSymbols);
    if (validationMessage != null) {
      throw new IllegalArgumentException(validationMessage);
    }
    this.alternativeSymbols = alternativeSymbols;
    this.referenceSymbols = referenceSymbols;
  }

  /**
   * Validates the arguments before using them in the constructor.
   *
   * @return <code>true</code> if all arguments are valid.
   */
  public static boolean isValid(int start, byte[] alternativeSymbols, byte[] referenceSymbols) {
    return validate(start, alternativeSymbols, referenceSymbols) == null;
  }

  /**
   * Validates the arguments before using them in the constructor.
   *
   * @return A description of why the arguments are invalid, or <code>null</code> if all arguments are valid.
   */
  private static String validate(int start, byte[] alternativeSymbols, byte[] referenceSymbols) {
    // Checks run in order and the first failure is returned. The null and empty check comes before
    // the first and last elements are indexed.
    String sequenceAlterationValidation = SequenceAlteration.validate(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
    if (sequenceAlterationValidation != null) {
      return sequenceAlterationValidation;
    } else if (alternativeSymbols == null || alternativeSymbols.length == 0 || referenceSymbols == null || referenceSymbols.length == 0) {
      return "An MNV can only be created with non-zero lengths of alternative and reference symbols.";
    } else if ( containsNonAlphabetSymbol(alternativeSymbols) ) {
      return "Negative values not allowed for alternative symbols.";
    } else if ( containsNonAlphabetSymbol(referenceSymbols) ) {
      return "Negative values not allowed for reference symbols.";
    } else if (alternativeSymbols.length != referenceSymbols.length) {
      return "The alternative symbols of an MNV must have the same length as its reference symbols";
    } else if (referenceSymbols.length == 1) {
      return "An MNV must have length greater than 1. Create an SNV instead";
    } else if (alternativeSymbols[0] == referenceSymbols[0]) {
      return "An MNV is not allowed to contain common prefix symbols for the alternative symbols and reference symbols.";
    } else if (alternativeSymbols[alternativeSymbols.length - 1] == referenceSymbols[referenceSymbols.length - 1]) {
      return "An MNV is not allowed to contain common suffix symbols for the alternative symbols and reference symbols.";
    } else {
      return null;
    }
  }

  @Override
  public SequenceAlterationType getType() {
    return SequenceAlterationType.MNV;
  }

  /**
   * Get the actual Alternative symbols of this MNV.
   */
  @Override
  public byte[] getAlternativeSymbols() {
    return alternativeSymbols;
  }

  /**
   * Get the actual Reference symbols of this MNV.
   */
  @Override
  public byte[] getReferenceSymbols() {
    return referenceSymbols;
  }

  /**
   * Get a string representing the transformation from the Reference symbols to the Alternative symbols: the reference
   * symbols, followed by " &gt; ", followed by the alternative symbols.
   */
  @Override
  public String getAlterationString() {
    return AlphabetTools.convertToString(referenceSymbols, alphabet) + " > " + AlphabetTools.convertToString(alternativeSymbols, alphabet);
  }

  @Override
  public boolean matches(SequenceAlteration o) {
    // Compares start, end and alternative symbols only; unlike equals, neither reference symbols
    // nor base state are compared.
    if (o == null || !(o instanceof Mnv)) {
      return false;
    }
    Mnv other = (Mnv) o;
    return other.start == start && other.end == end && Arrays.equals(other.alternativeSymbols, alternativeSymbols);
  }

  @Override
  protected SequenceAlteration createObjectInner() {
    Mnv zero = new Mnv();
    super.copyFields(zero);
    // The arrays are shared with the copy, not cloned.
    zero.alternativeSymbols = alternativeSymbols;
    zero.referenceSymbols = referenceSymbols;
    return zero;
  }

  //----------------------- inner class used for creation of Resolvable ------------------

  private Mnv() {
  }

  public static final Resolvable resolvable = new Resolvable() {
    @Override
    public Class<?> getValueObjectClass() {
      return MnvValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
      return new Mnv();
    }
  };

  @Override
  public Object writeReplace() throws ObjectStreamException {
    MnvValue value = new MnvValue();
    super.writeReplaceSequenceAlteration(value);

    value.alternativeSymbols = alternativeSymbols;
    value.referenceSymbols = referenceSymbols;
    return value;
  }

  public void restoreState(Object o) throws ObjectStreamException {
    MnvValue value = (MnvValue) o;

    this.alternativeSymbols = value.alternativeSymbols;
    this.referenceSymbols = value.referenceSymbols;
    super.restoreStateSequenceAlteration(value);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Hashes the same arrays that equals compares, keeping the two consistent.
    result = prime * result + Arrays.hashCode(alternativeSymbols);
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
    // Exact runtime classes must match, so a subclass instance never equals an Mnv.
    if (getClass() != obj.getClass()) {
      return false;
    }
    Mnv other = (Mnv) obj;
    if (!Arrays.equals(alternativeSymbols, other.alternativeSymbols)) {
      return false;
    }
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
