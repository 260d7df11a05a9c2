/*
 * Models a change of one symbol at one position, storing the reference and alternative as single
 * bytes. The constructor sets the end to position + 1 and rejects negative symbols or two equal
 * symbols. For callers working with arrays, the array getters wrap each byte in a new one-element
 * array. Serialization and copying follow the shared pattern: the private no-argument constructor
 * creates a blank instance, and it is filled from a copy or from an SnvValue.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.SnvValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * SNV stands for Single Nucleotide Variant.<br>
 * An example of an SNV is the following:<br>
 * A
 * B
 * A represents the reference Sequence.<br>
 * B represents the sequence containing the variant.<br>
 * The SNV is the single position change between them.
 */
public class Snv extends SequenceAlteration implements Replaceable, Substitution {
	/**
	 * Kept non-negative and different from referenceSymbol when created through the public
	 * constructor.
	 */
	private byte alternativeSymbol;
	private byte referenceSymbol;

	/**
	 * Create a new SNV
	 *
	 * @param position          The position of the SNV
	 * @param alternativeSymbol The alternative symbol of the SNV
	 * @param referenceSymbol   The reference symbol of the SNV
	 */
	public Snv(int position, byte alternativeSymbol, byte referenceSymbol) {
		// The end is one past the position. Position Integer.MAX_VALUE wraps to Integer.MIN_VALUE,
		// so the range check rejects it.
		super(position, position + 1);
		String validationMessage = validate(position, alternativeSymbol, referenceSymbol);
		if (validationMessage != null) {
			throw new IllegalArgumentException(validationMessage);
		}
		this.alternativeSymbol = alternativeSymbol;
		this.referenceSymbol = referenceSymbol;
	}

	public static boolean isValid(int position, byte alternativeSymbol, byte referenceSymbol) {
		return validate(position, alternativeSymbol, referenceSymbol) == null;
	}

	private static String validate(int position, byte alternativeSymbol, byte referenceSymbol) {
		String sequenceAlterationValidation = SequenceAlteration.validate(position, position + 1);
		if (sequenceAlterationValidation != null) {
			return sequenceAlterationValidation;
		}
		// A negative value marks an unknown symbol or a gap; neither is allowed on either side.
		if (alternativeSymbol < 0 || referenceSymbol < 0) {
			return "Alternative symbol (" + alternativeSymbol + ") and reference symbol (" + referenceSymbol + ") are not allowed to be unknown/gap (negative value)";
		}
		// For example, reference 2 with alternative 2 describes no change and is rejected.
		if (alternativeSymbol == referenceSymbol) {
			return "Alternative symbol (" + alternativeSymbol + ") and reference symbol (" + referenceSymbol + ") are not allowed to be the same";
		}
		return null;
	}


	@Override
	public SequenceAlterationType getType() {
		return SequenceAlterationType.SNV;
	}

	public byte getAlternativeSymbol() {
		return alternativeSymbol;
	}

	public byte getReferenceSymbol() {
		return referenceSymbol;
	}

	@Override
	public byte[] getReferenceSymbols() {
		// A fresh array is built on each call, so changing it never alters this Snv.
		return new byte[]{referenceSymbol};
	}

	@Override
	public byte[] getAlternativeSymbols() {
		return new byte[]{alternativeSymbol};
	}

	@Override
	public String getAlterationString() {
		// Looks up each byte in the shared DNA alphabet, reference first.
		return alphabet.getSymbol(referenceSymbol).getCharName() + " > " + alphabet.getSymbol(alternativeSymbol).getCharName();
	}

	@Override
	public boolean matches(SequenceAlteration o) {
		if (o == null || !(o instanceof Snv)) {
			return false;
		}
		Snv other = (Snv) o;
		// end is not compared because it always equals start + 1 here.
		if (other.start != start) {
			return false;
		}
		if (other.referenceSymbol != referenceSymbol) {
			return false;
		}
		if (other.alternativeSymbol != alternativeSymbol) {
			return false;
		}

		return true;
	}

	@Override
	protected SequenceAlteration createObjectInner() {
		// Skips validation; this is acceptable because the values come from an existing instance.
		Snv snv = new Snv();
		super.copyFields(snv);
		snv.alternativeSymbol = alternativeSymbol;
		snv.referenceSymbol = referenceSymbol;
		return snv;
	}

	private Snv() {
		super();
	}
	/**
	 * Supplies SnvValue as the stored form and a blank Snv for restoreState to fill.
	 */
	public static final Resolvable resolvable = new Resolvable(){
		public Class<?> getValueObjectClass() {
			return SnvValue.class;
		}

		public Replaceable getReplaceable() {
			return new Snv();
		}
	};
	@Override
	public Object writeReplace() throws ObjectStreamException {
		SnvValue value = new SnvValue();
		super.writeReplaceSequenceAlteration(value);
		value.alternativeSymbol = this.alternativeSymbol;
		value.referenceSymbol = this.referenceSymbol;
		return value;
	}

	public void restoreState(Object o) throws ObjectStreamException {
		// Any other type fails the cast; the restored symbols are not validated again.
		SnvValue value = (SnvValue) o;
		this.alternativeSymbol = value.alternativeSymbol;
		this.referenceSymbol = value.referenceSymbol;
		super.restoreStateSequenceAlteration(value);
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Each byte widens to int and is folded in with multiplier 31, after the start/end hash
		// from the superclass.
		result = prime * result + alternativeSymbol;
		result = prime * result + referenceSymbol;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals rejects null, a different class, and a different start or end before the
		// symbols are compared.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Snv other = (Snv) obj;
		if (alternativeSymbol != other.alternativeSymbol)
			return false;
		if (referenceSymbol != other.referenceSymbol)
			return false;
		return true;
	}
	@Override
	public <R> R accept(SequenceAlterationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
