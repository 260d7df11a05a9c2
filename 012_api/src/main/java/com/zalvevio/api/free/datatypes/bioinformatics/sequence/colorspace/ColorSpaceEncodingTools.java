package com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.colorspace.ColorSpaceEncodingValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Tools for color-space encodings. A sequence is encoded by having the key "colorSpace" set to an
 * {@link AnnotationObject}, which contains the following:
 * <ol>
 * <li>The length of the sequence when the coloring was made</li>
 * <li>The reference symbol preceding the sequence start</li>
 * <li>Exceptions in the form of phase shifts in the color-space reads</li>
 * <li>Whether the sequence is currently reversed</li>
 * </ol>
 * <p>
 * The value {@link ColorSpaceEncodingTools#UNKNOWN} as reference symbol means that the reference
 * symbol is unknown, e.g. because the start of the sequence was trimmed away.
 * <p>
 * Removing residues at the start or end of the sequence updates the encoding; any other edit
 * invalidates the color-space encoding (setting {@link AnnotationObject#referenceSymbol} to
 * {@link AnnotationObject#INVALIDATED}).
 * <p>
 * <h3>What is color-space?</h3>
 * A sequence in color-space format is represented by the color changes between adjacent
 * nucleotides. For example, the sequence <code>TTGA</code> is represented by the color changes
 * <code>TT TG GA</code>. A color is the xor of the two-bit codes of the adjacent nucleotides:
 * <table>
 * <tr>
 * <th>Color change</th>
 * <td>AA CC GG TT</td>
 * </tr>
 * <tr>
 * <th>Color</th>
 * <td>{@link #BLUE}</td>
 * </tr>
 * <tr>
 * <th>Color change</th>
 * <td>AC CA GT TG</td>
 * </tr>
 * <tr>
 * <th>Color</th>
 * <td>{@link #GREEN}</td>
 * </tr>
 * <tr>
 * <th>Color change</th>
 * <td>AG GA CT TC</td>
 * </tr>
 * <tr>
 * <th>Color</th>
 * <td>{@link #YELLOW}</td>
 * </tr>
 * <tr>
 * <th>Color change</th>
 * <td>AT TA CG GC</td>
 * </tr>
 * <tr>
 * <th>Color</th>
 * <td>{@link #RED}</td>
 * </tr>
 * </table>
 * Invalid colors are represented by {@link #UNKNOWN}.
 * 
 * @see ColorSpaceEncoding
 */
public final class ColorSpaceEncodingTools {
	private static final int BASE_SIZE = 32;
	private static final int EXCEPTIONS_BASE_SIZE = 24;

	/** The default reference symbol. */
	public static final byte DEFAULT_REFERENCE = 3;
	public static final byte VETO = -3;
	/** Marker for no color or no reference symbol. */
	public static final byte NONE = -2;
	/** Indicating an unknown color or reference symbol. */
	public static final byte UNKNOWN = -1;
	/** The blue color (AA CC GG TT). */
	public static final byte BLUE = 0b00;
	/** The color changes with the blue color. */
	public static final byte AA = BLUE;
	public static final byte CC = BLUE;
	public static final byte GG = BLUE;
	public static final byte TT = BLUE;
	/** The green color (AC CA GT TG). */
	public static final byte GREEN = 0b01;
	/** The color changes with the green color. */
	public static final byte AC = GREEN;
	public static final byte CA = GREEN;
	public static final byte GT = GREEN;
	public static final byte TG = GREEN;
	/** The yellow color (AG GA CT TC). */
	public static final byte YELLOW = 0b10;
	/** The color changes with the yellow color. */
	public static final byte AG = YELLOW;
	public static final byte GA = YELLOW;
	public static final byte CT = YELLOW;
	public static final byte TC = YELLOW;
	/** The red color (AT TA CG GC). */
	public static final byte RED = 0b11;
	/** The color changes with the red color. */
	public static final byte AT = RED;
	public static final byte TA = RED;
	public static final byte CG = RED;
	public static final byte GC = RED;

	private static final String ANNOTATION_KEY = "colorSpace";
	private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

	/**
	 * Checks if a {@link BasicSequence} has a color-space encoding.
	 *
	 * @param bs
	 *            the {@link BasicSequence} to check
	 * @return true if and only if the sequence is encoded in color-space encoding
	 */
	public static boolean hasEncoding(final BasicSequence bs) {
		return getAnnotationObject(bs) != null;
	}

	/**
	 * Checks if a {@link ClcObject} is a color-space encoded sequence.
	 * 
	 * @param obj
	 *            the {@link ClcObject} to check (usually a {@link BasicSequence},
	 *            {@link SequenceList} or {@link SequenceCluster} e.g.)
	 * @return true if and only if the object represents a color-space encoded sequence
	 */
	public static boolean isColorSpace(final ClcObject obj) {
		// From statistics version 1 on, the answer comes from the recorded annotation keys without
		// opening a sequence. This checks only that the key is present, so an invalidated encoding
		// still counts.
		if (obj instanceof SequenceList && 1 <= ((SequenceList) obj).getStatistics().getVersion()) {
			return ((SequenceList) obj).getStatistics().getAnnotationKeys().contains(ANNOTATION_KEY);
		}
		if (obj instanceof SequenceCluster && 1 <= ((SequenceCluster) obj).getStatistics().getVersion()) {
			return ((SequenceCluster) obj).getStatistics().getAnnotationKeys().contains(ANNOTATION_KEY);
		}
		// Only the first regular sequence decides. An empty iterator falls through to the object's
		// own annotation.
		if (obj instanceof BasicSequenceAccessible) {
			final Iterator<BasicSequence> it = ((BasicSequenceAccessible) obj).getBasicSequenceAccessor()
					.getBasicSequenceIterator(SequenceType.REGULAR);
			if (it.hasNext()) {
				return hasEncoding(it.next());
			}
		}
		return getAnnotationObject(obj) != null;
	}

	/**
	 * Checks if any of the objects is color-space encoded (see {@link #isColorSpace(ClcObject)}).
	 */
	public static boolean isAnyColorSpace(final Collection<? extends ClcObject> objects) {
		for (final ClcObject obj : objects) {
			if (isColorSpace(obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a key/value pair represents a {@link BasicSequence} encoded in color-space
	 * encoding.
	 *
	 * @param key
	 *            the key of the entry to check
	 * @param value
	 *            the value of the entry to check
	 * @return true if and only if the key refers to the color-space encoding key, and the value is
	 *         an instance of {@link AnnotationObject}
	 */
	public static boolean isEncoding(final Object key, final Object value) {
		return ANNOTATION_KEY.equals(key) && value instanceof AnnotationObject;
	}

	/**
	 * Sets the annotation on a {@link BasicSequence} to have a color-space ColorSpaceEncoding. This
	 * object will be notified about residue replacements as well as about reversals.
	 *
	 * @param bs
	 *            the {@link BasicSequence} to set the annotation on
	 * @param referenceSymbol
	 *            the reference symbol for getColor
	 */
	public static void setEncoding(final BasicSequence bs, final byte referenceSymbol) {
		// Whether the sequence counts as currently reversed is taken from the presence of the
		// "assembly_reverse" annotation.
		bs.addAnnotation(ANNOTATION_KEY, new AnnotationObject(referenceSymbol, bs.getLength(),
				bs.hasAnnotation("assembly_reverse")));
	}

	/**
	 * Sets the annotation on a {@link BasicSequence} to have a color-space ColorSpaceEncoding. This
	 * object will be notified about residue replacements as well as about reversals.
	 *
	 * @param bs
	 *            the {@link BasicSequence} to set the annotation on
	 * @param referenceSymbol
	 *            the reference symbol of the color-space encoding
	 * @param exceptionalPositions
	 *            an array with all phase shift positions
	 * @param originalColors
	 *            an array with the original colors at the phase shift positions; must be same size
	 *            as {@code exceptionalPositions}
	 * @throws IllegalArgumentException
	 *             if the arrays differ in length, or a position is outside the sequence
	 */
	public static void setEncoding(final BasicSequence bs, final byte referenceSymbol, final int[] exceptionalPositions, final byte[] originalColors) {
		bs.addAnnotation(ANNOTATION_KEY, new AnnotationObject(referenceSymbol, bs.getLength(), exceptionalPositions, originalColors, bs.hasAnnotation("assembly_reverse")));
	}

	/**
	 * Gets the {@link ColorSpaceEncoding} instance of a color-space {@link BasicSequence}, if any.
	 *
	 * @param bs
	 *            the {@link BasicSequence} to get the {@link ColorSpaceEncoding} from
	 * @return the sequence {@link ColorSpaceEncoding}, or null if not color-space encoded
	 */
	public static ColorSpaceEncoding getEncoding(final BasicSequence bs) {
		final AnnotationObject o = getAnnotationObject(bs);
		if (o != null) {
			return new ColorSpaceEncodingImpl(bs, o);
		}
		return null;
	}

	/**
	 * Removes color-space encoding from a sequence.
	 * 
	 * @param bs
	 *            the {@link BasicSequence} to remove color encoding from
	 */
	public static void removeEncoding(final BasicSequence bs) {
		final Object o = bs.getAnnotation(ANNOTATION_KEY);
		// Only an AnnotationObject is removed. Any other value stored under the key is left in
		// place.
		if (o instanceof AnnotationObject) {
			bs.removeAnnotation(ANNOTATION_KEY);
		}
	}

	/**
	 * Returns a list of this class' {@link Resolvable}.
	 * 
	 * @return a list of this class' {@link Resolvable}s, used to restore the encoding annotation
	 *         from its serializable value
	 */
	public static List<Resolvable> getResolvables() {
		return CreateList.of(new Resolvable() {

			// This object starts empty and gets its fields from restoreState.
			public Replaceable getReplaceable() {
				return new AnnotationObject();
			}

			public Class<?> getValueObjectClass() {
				return ColorSpaceEncodingValue.class;
			}
		});
	}

	/**
	 *
	 * Gets the color-space encoding from two adjacent bases.
	 *
	 * @param prevSymbol
	 *            the prior symbol
	 * @param nextSymbol
	 *            the next symbol
	 * @return the color as a byte, 0b00 = blue, 0b11 = red, or {@link #UNKNOWN} depending
	 *         on the input nucleotides or gaps
	 */
	public static byte getColor(final byte prevSymbol, final byte nextSymbol) {
		if (0 <= prevSymbol && prevSymbol < 4 && 0 <= nextSymbol && nextSymbol < 4) {
			// The color is the xor of the two two-bit codes. For example, 1 and 3 give 2 (YELLOW).
			// Gaps and other symbols outside 0..3 give UNKNOWN.
			return (byte) (0b11 & (prevSymbol ^ nextSymbol));
		}
		return UNKNOWN;
	}

	private final static class ColorSpaceEncodingImpl implements ColorSpaceEncoding {
		private final BasicSequence bs;
		private final AnnotationObject o;

		ColorSpaceEncodingImpl(final BasicSequence bs, final AnnotationObject o) {
			// A view is only valid while the sequence length still matches the length recorded in
			// the annotation.
			if (bs.getLength() != o.length) {
				throw new IllegalArgumentException("Incompatible sequence lengths");
			}
			this.bs = bs;
			this.o = o;
		}

		@Override
		public boolean isReversed() {
			return o.reversed;
		}

		@Override
		public byte[] getCorrectedColors() {
			return o.getCorrectedColors(bs);
		}

		@Override
		public int[] getPhaseShiftPositions() {
			// This is an identity comparison with the shared empty array. Any other empty array
			// takes the loop and yields an empty result.
			if (o.exceptions == AnnotationObject.NO_EXCEPTIONS) {
				return AnnotationObject.NO_EXCEPTIONS;
			}
			// Exceptions are stored as (position, color) pairs, so there is one position per two
			// entries.
			final int[] result = new int[o.exceptions.length / 2];
			for (int j = 0, i = 0; i < o.exceptions.length; i += 2) {
				// Uses the same mapping as getOriginalColors: a stored position p is reported as
				// length - p while reversed.
				result[j++] = o.reversed ? bs.getLength() - o.exceptions[i] : o.exceptions[i];
			}
			return result;
		}

		@Override
		public byte[] getOriginalColors() {
			return o.getOriginalColors(bs);
		}

		@Override
		public byte getReferenceSymbol() {
			return o.referenceSymbol;
		}

		@Override
		public int getSequenceLength() {
			return o.length;
		}

		@Override
		public String getOriginalColorString() {
			return o.getOriginalColorString(bs);
		}

		@Override
		public String getPossibleColorString() {
			return o.getPossibleColorString(bs);
		}

		@Override
		public String toString() {
			return "ColorSpaceEncodingImpl [bs=" + bs + ", o=" + o + "]";
		}
	}

	/**
	 * Gets the {@link AnnotationObject} from a {@link BasicSequence} annotation, returning null if not
	 * present or invalidated.
	 *
	 * @param bs
	 *            the {@link BasicSequence} to get the {@link AnnotationObject} from
	 * @return the {@link AnnotationObject}, or null if not present or invalidated
	 */
	private static AnnotationObject getAnnotationObject(final BasicSequence bs) {
		final Object o = bs.getAnnotation(ANNOTATION_KEY);
		// An invalidated annotation is treated as if there were no encoding.
		if (o instanceof AnnotationObject && !((AnnotationObject) o).invalidated()) {
			return (AnnotationObject) o;
		}
		return null;
	}

	/**
	 * Gets the {@link AnnotationObject} from a {@link ClcObject} annotation, returning null if not
	 * present or invalidated.
	 *
	 * @param obj
	 *            the {@link ClcObject} to get the {@link AnnotationObject} from
	 * @return the {@link AnnotationObject}, or null if not present or invalidated
	 */
	private static AnnotationObject getAnnotationObject(final ClcObject obj) {
		final Object o = obj.getAnnotation(ANNOTATION_KEY);
		if (o instanceof AnnotationObject && !((AnnotationObject) o).invalidated()) {
			return (AnnotationObject) o;
		}
		return null;
	}

	/**
	 * A {@link AnnotationObject} with sufficient information to reconstruct which color-space color
	 * any part of a sequence is encoded in.
	 * <p>
	 * Any edit but removing residues at the start or end of the sequence will invalidate the
	 * color-space encoding (setting {@link #referenceSymbol} to {@link #INVALIDATED}).
	 * <p>
	 * The {@link #exceptions} array is structured as follows: position of a phase change (index 0),
	 * followed by the original color at that position, followed by another position (index 2), and
	 * so on.
	 */
	@SuppressWarnings("deprecation")
	private final static class AnnotationObject implements Replaceable, NotifyResiduesReplacedPermissionController, NotifySequenceReversedPermissionController, CloneableAnnotation, SizeEstimateable {
		/**
		 * Byte.MIN_VALUE cannot clash with the colors 0..3 or with NONE and UNKNOWN. NONE and
		 * UNKNOWN here equal the outer constants.
		 */
		private static final byte INVALIDATED = Byte.MIN_VALUE;
		private static final byte NONE = -2;
		private static final byte UNKNOWN = -1;
		final static int[] NO_EXCEPTIONS = new int[0];

		byte referenceSymbol;
		int length;
		int[] exceptions;
		boolean reversed;

		/**
		 * Instantiates a new AnnotationObject, without any color-space exceptions.
		 *
		 * @param referenceSymbol
		 *            the reference symbol (may be {@link #UNKNOWN})
		 * @param length
		 *            the length of the sequence
		 * @param reversed
		 *            true if and only if the sequence is currently in reversed direction
		 */
		private AnnotationObject(final byte referenceSymbol, final int length, final boolean reversed) {
			this.referenceSymbol = referenceSymbol;
			this.length = length;
			exceptions = NO_EXCEPTIONS;
			this.reversed = reversed;
		}

		private String getOriginalColorString(final BasicSequence bs) {
			// An original color string exists only when a real reference symbol is known.
			// Otherwise the result is empty.
			if (referenceSymbol != NONE && referenceSymbol != INVALIDATED && referenceSymbol != UNKNOWN) {
				return getPossibleColorString(bs);
			}
			return "";
		}

		private String getPossibleColorString(final BasicSequence bs) {
			// Without a usable reference, the string starts with the first residue and skips color
			// index 0, since that color depends on the reference.
			final boolean useFirstNucleotideAsReference = referenceSymbol == NONE || referenceSymbol == INVALIDATED || referenceSymbol == UNKNOWN;
			final byte[] colorBytes = getOriginalColors(bs);
			if (reversed) {
				// getOriginalColors returns colors in current orientation. Flipping again puts
				// them back in stored orientation, where NONE is last.
				ArrayTools.reverse(colorBytes);
			}
			// A trailing NONE marker is left out
			final int end = colorBytes[colorBytes.length - 1] == NONE ? colorBytes.length - 1 : colorBytes.length;
			final int start = useFirstNucleotideAsReference ? 1 : 0;
			int index = 0;
			// Example with length 4 and a known reference: end 4, start 0, giving one letter plus
			// four digits. With an unknown reference, start is 1, giving one letter plus three
			// digits.
			final char[] colorChars = new char[end - start + 1];

			if (useFirstNucleotideAsReference) {
				colorChars[index] = DNA_ALPHABET.getSymbol(bs.getResidueIndexAt(0)).getCharName();
			} else {
				colorChars[index] = DNA_ALPHABET.getSymbol(referenceSymbol).getCharName();
			}
			index++;

			for (int i = start; i < end; i++) {
				final byte b = colorBytes[i];
				if (b == UNKNOWN) {
					colorChars[index] = '.';
				} else {
					// Colors 0 to 3 are printed as the digits '0' to '3'. UNKNOWN is printed as
					// '.'.
					colorChars[index] = (char) (b + '0');
				}
				index++;
			}
			return new String(colorChars);
		}

		/**
		 * Instantiates a new AnnotationObject with the given phase shift exceptions.
		 *
		 * @param referenceSymbol
		 *            the reference symbol (may be {@link #UNKNOWN})
		 * @param length
		 *            the sequence length for which positions must be valid
		 * @param exceptionalPositions
		 *            the positions of all phase shifts
		 * @param originalColors
		 *            the original colors at the phase shift positions
		 * @param reversed
		 *            true if and only if the sequence is currently in reversed direction
		 */
		private AnnotationObject(final byte referenceSymbol, final int length, final int[] exceptionalPositions, final byte[] originalColors, final boolean reversed) {
			// The lengths are compared before any field is set. A position outside [0, length) is
			// rejected by setExceptions.
			if (exceptionalPositions.length != originalColors.length) {
				throw new IllegalArgumentException("exceptionalPositions and originalColors must have same length");
			}
			this.referenceSymbol = referenceSymbol;
			this.length = length;
			this.reversed = reversed;
			setExceptions(exceptionalPositions, originalColors);
		}

		/**
		 * Instantiates a new AnnotationObject from its internal state.
		 *
		 * @param referenceSymbol
		 *            the reference symbol (may be {@link #UNKNOWN})
		 * @param length
		 *            the sequence length
		 * @param exceptions
		 *            the internal exceptions
		 * @param reversed
		 *            true if and only if the sequence is currently in reversed direction
		 */
		private AnnotationObject(final byte referenceSymbol, final int length, final int[] exceptions, final boolean reversed) {
			this.referenceSymbol = referenceSymbol;
			this.length = length;
			this.exceptions = exceptions;
			this.reversed = reversed;
		}

		/**
		 * Invalidates the color-space encoding
		 */
		private void invalidate() {
			referenceSymbol = INVALIDATED;
		}

		/**
		 * Returns true iff the color-space encoding is invalidated
		 */
		private boolean invalidated() {
			return referenceSymbol == INVALIDATED;
		}

		/**
		 * Throws {@link IllegalStateException} if the color-space encoding has been invalidated.
		 */
		private void checkInvalidated() {
			if (invalidated()) {
				throw new IllegalStateException("Color space encoding has been invalidated by sequence edits");
			}
		}

		/**
		 * Sets {@link #exceptions}, i.e. the phase shifts in the sequence, as pairs of position and
		 * original color.
		 * 
		 * @param exceptionalPositions
		 *            the positions of all phase shifts
		 * @param originalColors
		 *            the original colors at the phase shift positions
		 * @throws IllegalArgumentException
		 *             if a position is outside [0..{@link #length}[
		 */
		private void setExceptions(final int[] exceptionalPositions, final byte[] originalColors) {
			if (exceptionalPositions.length == 0) {
				exceptions = NO_EXCEPTIONS;
			} else {
				exceptions = new int[exceptionalPositions.length * 2];
				for (int i = 0; i < exceptionalPositions.length; i++) {
					// Validate index property
					final int pos = exceptionalPositions[i];
					final byte color = originalColors[i];
					// Positions must lie within [0, length). Index length is reserved for the
					// trailing NONE marker.
					if (pos < 0 || length <= pos) {
						throw new IllegalArgumentException("Exceptional position at index " + i + " (" + pos + ") is out of bounds [0.." + length + "[");
					}
					exceptions[2 * i] = pos;
					exceptions[2 * i + 1] = color;
				}
			}
		}

		/**
		 * Gets the colors implied by the sequence residues and the reference symbol.
		 * 
		 * @param bs
		 *            the {@link BasicSequence} containing the sequence
		 * @return the {@link #length} + 1 colors of the sequence, reversed if the sequence is reversed
		 * @throws IllegalArgumentException
		 *             if length of {@code bs} differs from {@link #length}
		 * @throws IllegalStateException
		 *             if the color-space encoding has been invalidated
		 */
		byte[] getCorrectedColors(final BasicSequence bs) {
			checkInvalidated();
			if (bs.getLength() != length) {
				throw new IllegalArgumentException("Invalid length of sequence: was " + bs.getLength() + ", expected " + length);
			}

			// The result has length + 1 entries. Index 0 holds the color from the reference into
			// residue 0, index i holds the color between residues i-1 and i, and index length
			// holds NONE. A length of 4 gives 5 entries.
			final byte[] result = new byte[this.length + 1];
			final byte[] symbols = bs.getSymbols();
			// Colors are computed in stored (unreversed) order and flipped back at the end. In
			// reversed direction NONE therefore ends up at index 0.
			if (reversed) {
				ArrayTools.reverse(symbols);
			}
			result[0] = UNKNOWN;
			for (int i = 1; i < symbols.length; i++) {
				result[i] = ColorSpaceEncodingTools.getColor(symbols[i - 1], symbols[i]);
			}
			result[this.length] = NONE;
			if (reversed) {
				ArrayTools.reverse(result);
				// A NONE reference is not excluded here, but getColor's range check turns it into
				// UNKNOWN. INVALIDATED cannot reach this point because of checkInvalidated.
				if (referenceSymbol != UNKNOWN && 0 < symbols.length) {
					// In reversed direction the reference is paired with symbols[0] through its
					// two-bit complement (~x & 0b11 maps 0↔3 and 1↔2, so reference 3 becomes 0).
					// The result is stored at the last index because the array has just been
					// reversed.
					result[this.length] = ColorSpaceEncodingTools.getColor((byte) (~referenceSymbol & 0b11), symbols[0]);
				}
			} else if (referenceSymbol != UNKNOWN && 0 < symbols.length) {
				result[0] = ColorSpaceEncodingTools.getColor(referenceSymbol, symbols[0]);
			}

			return result;
		}

		/**
		 * Returns the original colors, i.e. the corrected colors with the original colors restored
		 * at the phase shift positions.
		 * 
		 * @param bs
		 *            the {@link BasicSequence} containing the sequence
		 * @return the original colors
		 * @throws IllegalArgumentException
		 *             if length of {@code bs} differs from {@link #length}
		 * @throws IllegalStateException
		 *             if the color-space encoding has been invalidated
		 */
		byte[] getOriginalColors(final BasicSequence bs) {
			checkInvalidated();
			if (bs.getLength() != length) {
				throw new IllegalArgumentException("Invalid length of sequence: was " + bs.getLength() + ", expected " + length);
			}

			final byte[] result = getCorrectedColors(bs);
			if (exceptions == NO_EXCEPTIONS) {
				return result;
			}

			for (int i = 0; i < exceptions.length; i += 2) {
				int pos = exceptions[i];
				if (reversed) {
					// Positions are kept in stored orientation. Reversing a length + 1 array moves
					// index p to length - p, so with length 10 a stored position 3 lands at index
					// 7.
					pos = length - pos;
				}
				result[pos] = (byte) exceptions[i + 1];
			}

			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof AnnotationObject)) {
				return false;
			}
			final AnnotationObject other = (AnnotationObject) obj;
			// Exceptions are compared by content, so equal pairs in a different array still count
			// as equal.
			return length == other.length && referenceSymbol == other.referenceSymbol && reversed == other.reversed && Arrays.equals(exceptions, other.exceptions);
		}

		@Override
		public int hashCode() {
			int result = 19;
			result = 31 * result + length;
			result = 31 * result + referenceSymbol;
			result = 31 * result + (reversed ? 1 : 0);
			result = 31 * result + Arrays.hashCode(exceptions);
			return result;
		}

		@Override
		public Object clone() {
			// The clone shares the exceptions array. Shown code only ever replaces that array and
			// never writes into an existing one.
			return new AnnotationObject(referenceSymbol, length, exceptions, reversed);
		}

		@Override
		public String toString() {
			return "AnnotationObject [referenceSymbol=" + referenceSymbol + ", length=" + length + ", exceptions=" + Arrays.toString(exceptions) + ", reversed=" + reversed + "]";
		}

		@Override
		public void notifyResiduesReplaced(final ClcObject clcObject, final byte[] bytes, int start, int end) {
			if (invalidated()) {
				return;
			}
			// The bounds are checked against the stored length, so end may equal length but not
			// exceed it.
			if (start < 0 || end < start || length < end) {
				throw new IllegalArgumentException("Invalid replacement indices (" + "length=" + length + "): " + start + ".." + end);
			}
			// An empty replacement of an empty range changes nothing, so no edit is posted.
			if (bytes.length == 0 && start == end) {
				return; // No operation was performed
			}
			// Any inserted or replacing residues, or a deletion touching neither end, makes the
			// phase-shift positions meaningless. Such edits invalidate the encoding instead of
			// updating it.
			if (0 < bytes.length || (0 < start && end < length)) {
				// All other operations destroy color-space encoding
				if (clcObject != null) {
					// The edit is posted before invalidate() so that it records the reference
					// symbol that undo must restore.
					clcObject.postEdit(new InvalidateEdit(clcObject, referenceSymbol));
				}
				invalidate();
				return;
			}

			// Residues are removed at the start or the end of the sequence
			if (clcObject != null) {
				// The old state is captured before it changes. The shown code replaces the
				// exceptions array rather than writing into it, so keeping the reference is enough
				// for undo.
				clcObject.postEdit(new TrimEdit(clcObject, referenceSymbol, length, exceptions));
			}

			// Maps the removed range into stored orientation. With length 10 and reversed,
			// removing [0,3) of the current sequence becomes [7,10).
			if (reversed) {
				final int tmp = start;
				start = length - end;
				end = length - tmp;
			}

			// Only trims at either end reach this point. After the mapping, a trim at the current
			// end of a reversed sequence also cuts the stored start and loses the reference.
			if (start == 0) { // The reference symbol is lost when the start is removed
				referenceSymbol = UNKNOWN;
			}

			if (exceptions != NO_EXCEPTIONS) {
				// Figure out the new exception array length
				int newExceptionCount = 0;
				for (int i = 0; i < exceptions.length; i += 2) {
					// Positions equal to start or end are dropped as well. After the trim such a
					// boundary color would fall on the reference slot or the trailing NONE slot.
					if (exceptions[i] < start || end < exceptions[i]) {
						newExceptionCount++;
					}
				}

				// Create new exception array, and populate it
				final int[] newExceptions = new int[2 * newExceptionCount];
				int j = 0;
				for (int i = 0; i < exceptions.length; i += 2) {
					if (exceptions[i] < start || end < exceptions[i]) {
						// Exceptions past the removed range shift down by its size. With start 0
						// and end 3, an exception at 5 moves to 2.
						final int move = exceptions[i] < start ? 0 : -(end - start);
						final int newPos = exceptions[i] + move;
						newExceptions[j] = newPos;
						newExceptions[j + 1] = exceptions[i + 1];
						j += 2;
					}
				}

				// Store the new array
				exceptions = newExceptions;
			}

			// Length shrinks only after the exceptions were remapped, since that loop uses the old
			// coordinates.
			length -= (end - start);
		}

		@Override
		public void notifySequenceReversed(final ClcObject clcObject) {
			// Only the flag flips. Stored positions and colors stay in stored orientation and are
			// mapped when read.
			reversed = !reversed;
		}

		@Override
		public Permissions getDeniedPermissions(final ClcObject clcObject, final Object o) {
			// Once invalidated, the annotation neither blocks edits nor asks to be notified.
			if (invalidated()) {
				return Permissions.NO_PERMISSIONS;
			}
			// While the encoding is valid, changing the circularity of the sequence is denied.
			return Permissions.SEQUENCE_CHANGE_CIRCULARITY;
		}

		@Override
		public Permissions getNotifyPermissions(final ClcObject clcObject, final Object o) {
			if (invalidated()) {
				return Permissions.NO_PERMISSIONS;
			}
			// Notification is requested for inserts, deletes and residue changes, so that
			// notifyResiduesReplaced can trim or invalidate the encoding.
			return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES);
		}

		@Override
		public Permissions getWarnPermissions(final ClcObject clcObject, final Object o) {
			if (invalidated()) {
				return Permissions.NO_PERMISSIONS;
			}
			return Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES);
		}

		@Override
		public Permissions getReservedPermissions(final ClcObject clcObject, final Object o) {
			return Permissions.NO_PERMISSIONS;
		}

		@Override
		public String getReason() {
			return "The sequence is color-space encoded";
		}

		@Override
		public int getEstimatedSizeInBytes() {
			// Example: three exceptions take 6 ints, giving 32 + 24 + 4·6 = 80 bytes.
			return BASE_SIZE + (exceptions == NO_EXCEPTIONS ? 0 : EXCEPTIONS_BASE_SIZE) + 4 * exceptions.length;
		}

		private AnnotationObject() {
			// Bean constructor
		}

		public void restoreState(final Object value) throws ObjectStreamException {
			final ColorSpaceEncodingValue v = (ColorSpaceEncodingValue) value;
			referenceSymbol = v.referenceSymbol;
			length = v.length;
			// null in the stored value stands for no exceptions. It is mapped back to the shared
			// NO_EXCEPTIONS so that identity checks keep working.
			exceptions = v.exceptions == null ? NO_EXCEPTIONS : v.exceptions;
			reversed = v.reversed;
		}

		@Override
		public Object writeReplace() throws ObjectStreamException {
			final ColorSpaceEncodingValue v = new ColorSpaceEncodingValue();
			v.referenceSymbol = referenceSymbol;
			v.length = length;
			// The shared empty array is written as null, which mirrors restoreState.
			v.exceptions = exceptions == NO_EXCEPTIONS ? null : exceptions;
			v.reversed = reversed;
			return v;
		}

		private final class InvalidateEdit extends ClcUndoableEdit {
			private static final long serialVersionUID = 368014606101507306L;

			private final byte referenceSymbol;

			InvalidateEdit(final ClcObject clcObject, final byte referenceSymbol) {
				super(clcObject);
				this.referenceSymbol = referenceSymbol;
			}

			@Override
			protected void performRedo() throws CannotRedoException {
				// Undo restores the reference symbol captured when the edit was created, which
				// makes the encoding valid again.
				AnnotationObject.this.referenceSymbol = INVALIDATED;
			}

			@Override
			protected void performUndo() throws CannotUndoException {
				AnnotationObject.this.referenceSymbol = referenceSymbol;
			}
		}

		private final class TrimEdit extends ClcUndoableEdit {
			private static final long serialVersionUID = 368014606101507306L;

			private byte referenceSymbol;
			private int length;
			private int[] exceptions;

			TrimEdit(final ClcObject clcObject, final byte referenceSymbol, final int length, final int[] exceptions) {
				super(clcObject);
				this.referenceSymbol = referenceSymbol;
				this.length = length;
				this.exceptions = exceptions;
			}

			@Override
			protected void performRedo() throws CannotRedoException {
				// The edit swaps its saved state with the live state. Each call toggles between
				// before and after, so redo is the same operation as undo.
				performUndo();
			}

			@Override
			protected void performUndo() throws CannotUndoException {
				{
					final byte tmpReferenceSymbol = AnnotationObject.this.referenceSymbol;
					AnnotationObject.this.referenceSymbol = referenceSymbol;
					referenceSymbol = tmpReferenceSymbol;
				}
				{
					final int tmpLength = AnnotationObject.this.length;
					AnnotationObject.this.length = length;
					length = tmpLength;
				}
				{
					final int[] tmpExceptions = AnnotationObject.this.exceptions;
					AnnotationObject.this.exceptions = exceptions;
					exceptions = tmpExceptions;
				}
			}
		}
	}
}
