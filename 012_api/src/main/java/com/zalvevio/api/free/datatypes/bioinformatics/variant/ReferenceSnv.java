package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.ReferenceSnvValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * <p>
 * A reference SNV (Single Nucleotide Variant) represents a reference sequence for an SNV in a track with annotations
 * for variants.
 * </p>
 * <p>
 * Symbols are all bytes. They must all be valid for the alphabet of the enclosing object. In other words they
 * must be greater than or equal to zero.
 * </p>
 */
public class ReferenceSnv extends SequenceAlteration implements ReferenceSequenceAlteration, Substitution, Replaceable {

  private byte referenceSymbol;

  /**
   * Make a new reference SNV instance with its corresponding values.
   *
   * @param position                 Start position of reference SNV. The SNV covers this single position. This
   *                                 argument should not be negative.
   * @param referenceSymbol           Reference symbol for the SNV. Must not be negative.
   */
  public ReferenceSnv(int position, byte referenceSymbol) {
    // Covers exactly one position, so end is position + 1; position 7 gives end 8.
    super(position, position+1);
    String validationMessage = validate(position, referenceSymbol);
    if (validationMessage != null) {
      throw new IllegalArgumentException(validationMessage);
    }
    this.referenceSymbol = referenceSymbol;
  }

  /**
   * Validates the arguments before using them in the constructor.
   *
   * @return <code>true</code> if all arguments are valid.
   */
  public static boolean isValid(int position, byte referenceSymbol) {
    return validate(position, referenceSymbol) == null;
  }

  /**
   * Validates the arguments before using them in the constructor.
   *
   * @return A description of why the arguments are invalid, or <code>null</code> if all arguments are valid.
   */
  private static String validate(int position, byte referenceSymbol) {
    String sequenceAlterationValidation = SequenceAlteration.validate(position, position+1);
    if (sequenceAlterationValidation != null) {
      return sequenceAlterationValidation;
    } else if (referenceSymbol < 0) {
      return "Reference symbol (" + referenceSymbol + ") is not allowed to be unknown/gap (negative value)";
    } else {
      return null;
    }
  }

  @Override
  public SequenceAlterationType getType() {
    return SequenceAlterationType.REFERENCE_SNV;
  }

  /**
   * Get the actual Reference symbol of this SNV.
   */
  public byte getReferenceSymbol() {
    return referenceSymbol;
  }

  @Override
  public byte[] getReferenceSymbols() {
    // A new one-element array is built on each call, so callers may modify it without changing
    // this instance.
    return new byte[] { referenceSymbol };
  }

  @Override
  public byte[] getAlternativeSymbols() {
    // The reference sequence alteration can be thought of as an alternative sequence alteration with the same symbols
    // as the reference:
    return new byte[] { referenceSymbol };
  }

  /**
   * Get a string representing the transformation from the Reference symbol to the Alternative symbol: the reference
   * symbol, followed by " &gt; ", followed by the alternative symbol. In the case of reference sequence alteration,
   * the reference and alternative symbols are the same.
   */
  @Override
  public String getAlterationString() {
    // Reference and alternative are the same, so the same character is printed on both sides of "
    // > ".
    return alphabet.getSymbol(referenceSymbol).getCharName() + " > " + alphabet.getSymbol(referenceSymbol).getCharName();
  }

  @Override
  public boolean matches(SequenceAlteration o) {
    if (o == null || !(o instanceof ReferenceSnv)) {
      return false;
    }
    ReferenceSnv other = (ReferenceSnv) o;
    // End is not compared; for constructed instances it is always start + 1.
    if (other.start != start || other.referenceSymbol != referenceSymbol) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected SequenceAlteration createObjectInner() {
    ReferenceSnv zero = new ReferenceSnv();
    super.copyFields(zero);
    zero.referenceSymbol = referenceSymbol;
    return zero;
  }

  //----------------------- inner class used for creation of Resolvable ------------------

  private ReferenceSnv() {
  }

  public static final Resolvable resolvable = new Resolvable() {
    @Override
    public Class<?> getValueObjectClass() {
      return ReferenceSnvValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
      return new ReferenceSnv();
    }
  };

  @Override
  public Object writeReplace() throws ObjectStreamException {
    ReferenceSnvValue value = new ReferenceSnvValue();
    super.writeReplaceSequenceAlteration(value);

    value.referenceSymbol = referenceSymbol;
    return value;
  }

  public void restoreState(Object o) throws ObjectStreamException {
    ReferenceSnvValue value = (ReferenceSnvValue) o;
    this.referenceSymbol = value.referenceSymbol;
    super.restoreStateSequenceAlteration(value);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // The symbol byte is added as its int value.
    result = prime * result + referenceSymbol;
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
    // Exact runtime classes must match, so a subclass instance never equals a ReferenceSnv.
    if (getClass() != obj.getClass()) {
      return false;
    }
    ReferenceSnv other = (ReferenceSnv) obj;
    if (referenceSymbol != other.referenceSymbol) {
      return false;
    }
    return true;
  }

  @Override
  public <R> R accept(SequenceAlterationVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
