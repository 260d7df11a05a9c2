package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.ReferenceInsertionValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * <p>
 *   A reference insertion is used to represent a degenerate reference sequence in a ReferenceVariantTrack. It can be
 *   used to allow a SequenceAlteration to be placed at a zero-length position.
 * </p>
 *
 */
public class ReferenceInsertion extends SequenceAlteration implements ReferenceSequenceAlteration, Replaceable {

  /**
   * Make a new reference insertion instance with its corresponding starting position. Since the area covered is zero
   * length, the end position will be the same as the start position.
   *
   * @param position Start position of the reference insertion. This position is also the end position, since the
   *                 insertion covers zero positions. This argument should not be negative.
   */
  public ReferenceInsertion(int position) {
    // Start and end are equal because the insertion covers no reference positions. Validation
    // checks the same pair after the base constructor has run.
    super(position, position);
    String validationMessage = validate(position, position);
    if (validationMessage != null) {
      throw new IllegalArgumentException(validationMessage);
    }
  }

  @Override
  public SequenceAlterationType getType() {
    return SequenceAlterationType.REFERENCE_INSERTION;
  }

  @Override
  public byte[] getReferenceSymbols() {
    // This is the reference counterpart of symbols "-":
    return new byte[0];
  }

  @Override
  public byte[] getAlternativeSymbols() {
    // The reference sequence alteration can be thought of as an alternative sequence alteration with the same symbols
    // as the reference:
    return new byte[0];
  }

  @Override
  public String getAlterationString() {
    // This is a reference sequence alteration, so the representation is the same with alternative symbols and
    // reference symbols.
    return "- > -";
  }

  /**
   * Determines whether this SequenceAlteration and the one supplied as an argument are both reference insertions with
   * the same start position.
   *
   * @param o the other SequenceAlteration
   * @return true if the arguments represent the same reference insertion.
   */
  @Override
  public boolean matches(SequenceAlteration o) {
    if (o == null || !(o instanceof ReferenceInsertion)) {
      return false;
    }
    // End is not compared, because the constructor always sets it equal to start.
    if (o.start != start) {
      return false;
    }
    return true;
  }

  @Override
  protected SequenceAlteration createObjectInner() {
    // There are no fields of its own, so copyFields makes the whole copy.
    ReferenceInsertion zero = new ReferenceInsertion();
    super.copyFields(zero);
    return zero;
  }

  //----------------------- inner class used for creation of Resolvable ------------------

  private ReferenceInsertion() {
  }

  public static final Resolvable resolvable = new Resolvable() {
    @Override
    public Class<?> getValueObjectClass() {
      return ReferenceInsertionValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
      return new ReferenceInsertion();
    }
  };

  @Override
  public Object writeReplace() throws ObjectStreamException {
    // Only base state is written, since there are no fields of its own to add.
    ReferenceInsertionValue value = new ReferenceInsertionValue();
    super.writeReplaceSequenceAlteration(value);
    return value;
  }

  public void restoreState(Object o) throws ObjectStreamException {
    ReferenceInsertionValue value = (ReferenceInsertionValue) o;
    super.restoreStateSequenceAlteration(value);
  }

  @Override
  public <R> R accept(SequenceAlterationVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
