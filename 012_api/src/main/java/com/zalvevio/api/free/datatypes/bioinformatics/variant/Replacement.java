/*
 * Models a variant whose reference and alternative symbol runs differ in length, and rejects at
 * construction any input that is empty, holds negative symbols, has equal lengths, or shares a
 * first or last symbol. Validation runs in a fixed order: first the range check, then the symbol
 * checks, so the first rule broken decides the message. The private no-argument constructor skips
 * all checks. createObjectInner and the resolvable factory use it, and their fields are filled
 * afterwards by direct copy or by restoreState. For serialization, writeReplace turns the object
 * into a ReplacementValue, and restoreState reads one back.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.ReplacementValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * <p>
 * Represent a subset of a sequence, which has four characteristics.
 * </p>
 *
 * <ol>
 * <li>It changes the length of the sequence</li>
 * <li>Its set of alternative symbols and reference symbols does not contain any common prefix symbol</li>
 * <li>Its set of alternative symbols and reference symbols does not contain any common suffix symbol</li>
 * <li>It is not an Insertion or Deletion</li>
 * </ol>
 */
public class Replacement extends SequenceAlteration implements Replaceable {
	/**
	 * Stored as passed in, not copied, so the caller and this object share the same array.
	 */
	private byte[] alternativeSymbols;
	private byte[] referenceSymbols;

	/**
	 * Create a new replacement
	 *
	 * @param start              The start of the replacement.
	 * @param alternativeSymbols The alternative symbols of the replacement.
	 * @param referenceSymbols   The reference symbols of the replacement.
	 */
	public Replacement(int start, byte[] alternativeSymbols, byte[] referenceSymbols) {
		// The end comes from the reference length: start 5 with three reference symbols gives end
		// 8. A null reference gives end equal to start, and validate below then rejects it.
		super(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
		// The super constructor has already checked the range. validate repeats that check and
		// adds the symbol rules, throwing before any field is set.
		String validationMessage = validate(start, alternativeSymbols, referenceSymbols);
		if (validationMessage != null) {
			throw new IllegalArgumentException(validationMessage);
		}
		this.alternativeSymbols = alternativeSymbols;
		this.referenceSymbols = referenceSymbols;
	}

	/**
	 * Applies the same rules as the constructor, but returns false instead of throwing.
	 */
	public static boolean isValid(int start, byte[] alternativeSymbols, byte[] referenceSymbols) {
		return validate(start, alternativeSymbols, referenceSymbols) == null;
	}

	private static String validate(int start, byte[] alternativeSymbols, byte[] referenceSymbols) {
		// The start plus the reference length can overflow: start Integer.MAX_VALUE with two
		// symbols wraps to a negative end, which fails the end-before-start check.
		String sequenceAlterationValidation = SequenceAlteration.validate(start, start + (referenceSymbols != null ? referenceSymbols.length : 0));
		if (sequenceAlterationValidation != null) {
			return sequenceAlterationValidation;
		}
		// Check if we are allowed to create a Replacement
		if (alternativeSymbols == null || alternativeSymbols.length == 0 || referenceSymbols == null || referenceSymbols.length == 0) {
			return "Replacement can only be created with non-zero lengths of alternative and reference symbols.";
		}
		// Check illegal symbols
		if (containsNonAlphabetSymbol(alternativeSymbols)) {
			return "Negative values not allowed for alternative symbols.";
		}
		if (containsNonAlphabetSymbol(referenceSymbols)) {
			return "Negative values not allowed for reference symbols.";
		}

		// Check 1
		if (alternativeSymbols.length == referenceSymbols.length) {
			// For example, reference {0,1} with alternative {2,3} stops here.
			return "Replacement can only be created with unequal lengths of alternative and reference symbols. Equal length alternative symbols and reference symbols should be created as an MNV.";
		}

		// Check 4 - Letting check 4 represent deletions
		if (alternativeSymbols.length < referenceSymbols.length && Arrays.equals(alternativeSymbols, Arrays.copyOfRange(referenceSymbols, 0, alternativeSymbols.length))) {
			// Reached when the alternative is a leading run of the reference, e.g. alternative {0}
			// with reference {0,1,2} asks Deletion.isValid with length 2. Such input also fails
			// check 2, because the first symbols agree, so this branch only picks the more
			// specific message.
			if (Deletion.isValid(start, referenceSymbols.length - alternativeSymbols.length, referenceSymbols)) {
				return "The alternative symbols represent a deletion. A Replacement cannot represent an deletion. Create a Deletion instead.";
			}
		}
		// Check 4 - Letting check 4 represent insertions
		if (alternativeSymbols.length > referenceSymbols.length && Arrays.equals(referenceSymbols, Arrays.copyOfRange(alternativeSymbols, 0, referenceSymbols.length))) {
			// Passes the tail of the alternative beyond the reference length as the inserted
			// symbols. For example, reference {0} with alternative {0,3,1} offers {3,1}.
			if (Insertion.isValid(start, Arrays.copyOfRange(alternativeSymbols, referenceSymbols.length, alternativeSymbols.length), referenceSymbols)) {
				return "The alternative symbols represent an insertion. A Replacement cannot represent an insertion. Create an Insertion instead.";
			}
		}
		// Check 2
		if (alternativeSymbols[0] == referenceSymbols[0]) {
			return "A replacement is not allowed to contain common prefix symbols for the alternative symbols and reference symbols.";
		}
		// Check 3
		if (alternativeSymbols[alternativeSymbols.length - 1] == referenceSymbols[referenceSymbols.length - 1]) {
			return "A replacement is not allowed to contain common suffix symbols for the alternative symbols and reference symbols.";
		}
		// For example, start 5, reference {0,1,2} and alternative {3} pass every check and give
		// end 8.
		return null;
	}

	@Override
	public SequenceAlterationType getType() {
		return SequenceAlterationType.REPLACEMENT;
	}

	@Override
	public byte[] getAlternativeSymbols() {
		return alternativeSymbols;
	}

	@Override
	public byte[] getReferenceSymbols() {
		return referenceSymbols;
	}

	@Override
	public String getAlterationString() {
		// Renders the reference first, then the alternative, both through the shared DNA alphabet.
		return AlphabetTools.convertToString(referenceSymbols, alphabet) + " > " + AlphabetTools.convertToString(alternativeSymbols, alphabet);
	}

	@Override
	public boolean matches(SequenceAlteration o) {
		// instanceof is already false for null, so only a Replacement gets past this check.
		if (o == null || !(o instanceof Replacement)) {
			return false;
		}
		Replacement other = (Replacement) o;
		if (other.start != start) {
			return false;
		}
		// Comparing end also compares the reference length, since end = start + reference length.
		// The reference contents themselves are not compared.
		if (other.end != end) {
			return false;
		}
		if (!Arrays.equals(other.alternativeSymbols, alternativeSymbols)) {
			return false;
		}
		return true;
	}

	@Override
	protected SequenceAlteration createObjectInner() {
		// Built without validation; this is acceptable because the fields come from an instance
		// that already passed. Both arrays are shared, not copied.
		Replacement replacement = new Replacement();
		super.copyFields(replacement);
		replacement.alternativeSymbols = alternativeSymbols;
		replacement.referenceSymbols = referenceSymbols;
		return replacement;
	}

	private Replacement() {
		super();
	}
	/**
	 * Gives the persistence layer the value class and a blank instance, which restoreState then
	 * fills.
	 */
	public static final Resolvable resolvable = new Resolvable(){
		public Class<?> getValueObjectClass() {
			return ReplacementValue.class;
		}

		public Replaceable getReplaceable() {
			return new Replacement();
		}
	};
	@Override
	public Object writeReplace() throws ObjectStreamException {
		ReplacementValue value = new ReplacementValue();
		super.writeReplaceSequenceAlteration(value);
		value.alternativeSymbols = this.alternativeSymbols;
		value.referenceSymbols = this.referenceSymbols;
		return value;
	}

	/**
	 * A value of any other type fails the cast with ClassCastException. The restored symbols are
	 * not checked again.
	 */
	public void restoreState(Object o) throws ObjectStreamException {
		ReplacementValue value = (ReplacementValue) o;
		this.alternativeSymbols = value.alternativeSymbols;
		this.referenceSymbols = value.referenceSymbols;
		super.restoreStateSequenceAlteration(value);
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the array contents, not their identity, to match the content comparison in
		// equals.
		result = prime * result + Arrays.hashCode(alternativeSymbols);
		result = prime * result + Arrays.hashCode(referenceSymbols);
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals handles null, class and start/end, so obj is known to be a Replacement by
		// the time of the cast.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Replacement other = (Replacement) obj;
		if (!Arrays.equals(alternativeSymbols, other.alternativeSymbols))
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
