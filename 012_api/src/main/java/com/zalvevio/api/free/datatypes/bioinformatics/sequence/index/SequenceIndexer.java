package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Collections;
import java.util.Iterator;

/**
 * A {@link SequenceIndexer} implementation 
 * which represents a unique <tt>BasicSequence</tt> an index of length and position.
 * 
 * This is a default indexer for standard read only sequence and is also
 * used internally to access <tt>BasicSequence</tt> as an indexer in an unified way.
 *
 */
public class SequenceIndexer implements MultiIndexer, SingleIndexer, BasicIndexer {
	
	/**
	 * Returns this instance.
	 * The return type is <tt>SequenceIndexer</tt> 
	 * and not <tt>BasicIndexer</tt>.
	 */
	public SequenceIndexer getConcurrentInstance(){
		// The only state is a final reference that is never reassigned, so callers share this one
		// instance.
		return this;
	}
	
	// ===========================================================================	

	/**
	 * The locator value associated with the default indexer.
	 */
	public static final SequenceLocator LOCATOR = IndexSequenceLocator.valueOf(0);

	// ===========================================================================	

	private final Sequence sequence;
	
	/**
	 * The sequence is stored without a null check. Length, alphabet and selection are read from it
	 * on every call and never cached.
	 */
	public SequenceIndexer(Sequence sequence) {
		this.sequence = sequence;
	}

	// alignment position
	// ------------------
	
	/**
	 * Returns a column iterator which contains a single entry 
	 * with the <tt>LOCATOR</tt> and having sequence position 
	 * equal to alignment position.
	 */
	public Iterator<AlignmentColumnEntry> getAlignmentColumn(final int alignmentPosition) {
		// Alignment and sequence positions are identical here, so the one entry repeats the
		// alignment position. No bounds check is made, so any int is accepted, even outside [0,
		// length].
		return Collections.singletonList((AlignmentColumnEntry)new DefaultAlignmentColumnEntry(alignmentPosition, LOCATOR, new int[]{alignmentPosition})).iterator();
	}

	/**
	 * Returns the alignment position of the supplied sequence position,
	 * which is the sequence position itself clamped to the range
	 * <tt>[0, length]</tt>. The <tt>isFirst</tt> flag is ignored.
	 * 
	 * @see #getSequencePosition(int)
	 */
	public int getAlignmentPosition(final int sequencePosition, final boolean isFirst) {		
		// The position is clamped to [0, length], and length itself is allowed as an end boundary.
		// For length 10: -3 gives 0, 12 gives 10 and 10 gives 10. getSequencePosition instead
		// treats 10 as past the end.
		if(sequencePosition < 0){
			return 0;
		}
		final int length = sequence.getLength();
		if(length < sequencePosition){
			return length;
		}
		return sequencePosition;
	}

	/**
	 * Delegates to {@link #getAlignmentPosition(int, boolean)},
	 * ignoring the locator.
	 */
	public int getAlignmentPosition(SequenceLocator locator, int sequencePosition, boolean perfect) {
		// The perfect flag is passed on as isFirst, which is then ignored.
		return getAlignmentPosition(sequencePosition, perfect);
	}

	// alphabet & sequence
	// -------------------
	
	/**
	 * Delegates this <tt>SequenceIndexer</tt> to its sequence 
	 * for a the call to its <tt>getAlphabet()</tt> method.
	 */
	public Alphabet getAlphabet() {
		return sequence.getAlphabet();
	}
	
	/**
	 * Returns the {@link BasicSequence} underlying this {@link SequenceIndexer}.
	 */
	public BasicSequence getBasicSequence() {
		return sequence;
	}	
	
	/**
	 * Returns the {@link BasicSequence} underlying this {@link SequenceIndexer}.
	 */
	public BasicSequence getBasicSequence(SequenceLocator locator) {
		return sequence;
	}
	
	// length
	// ------
	
	/**
	 * Returns the constant 0.
	 */
	public int getChildStart() {
		return 0;
	}

	/**
	 * Returns the length of the underlying {@link BasicSequence}.
	 */
	public int getChildEnd() {
		return sequence.getLength();
	}

	/**
	 * Returns the length of the underlying {@link BasicSequence}.
	 */
	public int getLength() {
		return sequence.getLength();
	}
	
	// circular
	// --------
	
	/**
	 * Always returns false.
	 */
	public boolean isCircular() {
		return false;
	}
	
	// overloaded last resort methods
	// ------------------------------
	
	/**
	 * Delegates to {@link #getSequenceStart(SequenceLocator)}
	 * with <tt>SequencePart.locator()</tt>. Functionality of other
	 * implementations may differ!
	 */
	public int getSequenceStart(final SequencePart part) {
		// The part's child index and wrap are ignored here, and only its locator is used.
		return getSequenceStart(part.locator());
	}

	/**
	 * Delegates to {@link #getSequenceEnd(SequenceLocator)}
	 * with <tt>SequencePart.locator()</tt>. Functionality of other
	 * implementations may differ!
	 */
	public int getSequenceEnd(final SequencePart part) {
		return getSequenceEnd(part.locator());
	}
	
	/**
	 * Delegates to {@link #getSequencePosition(SequenceLocator, int, int)}
	 * with <tt>SequencePart.locator()</tt> and <tt>0</tt> as child index.
	 * Functionality of other implementations may differ!
	 */
	public int getSequencePosition(final SequencePart part, final int alignmentPosition) {
		// The part's own child index is not used; child 0 is always passed.
		return getSequencePosition(part.locator(), 0, alignmentPosition);
	}

	
	/**
	 * Delegates to {@link #isCovering(SequenceLocator, int)}
	 * with <tt>SequencePart.locator()</tt>. Functionality of other
	 * implementations may differ!
	 */
	public boolean isCovering(final SequencePart part, final int alignmentPosition) {
	    return isCovering(part.locator(), alignmentPosition);
	}

	// main
	// ----
	
	/**
	 * Throws an <tt>IllegalStateException</tt> since
	 * a {@link SequenceIndexer} instance has no main 
	 * {@link BasicIndexer}.
	 */
	public BasicIndexer getMainIndexer() {
		// There is no main indexer to return, so this throws instead. getMainLocator returns null
		// for the same case.
		throw new IllegalStateException();
	}
	
	/**
	 * Returns the constant <tt>null</tt>.
	 */
	public SequenceLocator getMainLocator() {
		return null;
	}

	/**
	 * Returns the constant {@link Integer#MAX_VALUE}.
	 */
	public int getMinimumChildDistance(SequenceLocator childLocator) {
		// With only one child there is no distance between children, so the largest int is used.
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns the constant {@link Integer#MAX_VALUE}.
	 */
	public int getMinimumChildDistance() {
		return Integer.MAX_VALUE;
	}
	
	// object
	// ------
	
	public Sequence getObject() {
		return sequence;
	}

	// operation
	// ---------
	
	/**
	 * Delegates to the selection of this <tt>SequenceIndexer</tt>'s
	 * sequence.
	 */
	public Region getSelection() {
		return sequence.getSelection().getRegion();
	}

	/**
	 * Delegates to the selection of this <tt>SequenceIndexer</tt>'s
	 * sequence. The supplied locator is ignored.
	 */
	public Region getSelection(SequenceLocator locator) {
		return sequence.getSelection().getRegion();
	}
	
	// sequence
	// --------
	
	/**
	 * Returns the underlying {@link BasicSequence} as concrete Sequence object.
	 */
	public Sequence getSequence() {
		return sequence;
	}
	
	public Sequence getSequence(SequenceLocator locator) {
		return sequence;
	}
	
	/**
	 * Returns the constant 1.
	 */
	public int getSequenceChildCount() {
		return 1;
	}

	
	/**
	 * Returns the constant 1.
	 */
	public int getSequenceChildCount(SequenceLocator locator) {
		return 1;
	}
	
	/**
	 * Returns the constant <tt>0</tt> for index zero and the 
	 * sequence length for any other index.
	 */
	public int getSequenceChildSeparator(final int childIndex) {
		// The single child spans [0, length). Index 0 gives 0, and every other index, negative
		// ones included, gives the length. For length 10, the separators are 0 and 10.
		return childIndex == 0 ? 0 : sequence.getLength();
	}

	/**
	 * Returns the constant <tt>0</tt> for index zero and the 
	 * sequence length for any other index.
	 */
	public int getSequenceChildSeparator(final SequenceLocator locator, final int childIndex) {
		return childIndex == 0 ? 0 : sequence.getLength();
	}

	
	/**
	 * Returns the constant <tt>0</tt>.
	 */
	public int getSequenceChildIndex(final int sequencePosition) {
		return 0;
	}

	/**
	 * Returns the constant <tt>0</tt>.
	 */
	public int getSequenceChildIndex(final SequenceLocator locator, final int sequencePosition) {
		return 0;
	}
	
	/**
	 * Returns the constant 1 if the second <tt>boolean</tt> argument is true.
	 * Returns 0 for all other values.
	 */
	public int getSequenceCount(boolean special, boolean nonSpecial) {
		// The one sequence counts only as non-special, so the special flag never adds to the
		// count. This matches getSequenceLocators(boolean, boolean).
		return nonSpecial ? 1 : 0;
	}

	/**
	 * Returns the length of the underlying {@link BasicSequence}.
	 */
	public int getSequenceEnd() {
		return sequence.getLength();
	}

	/**
	 * Returns the length of the underlying {@link BasicSequence}.
	 */
	public int getSequenceEnd(final int childIndex) {
		return sequence.getLength();
	}

	/**
	 * Returns the length of the underlying {@link BasicSequence}, ignoring the locator argument.
	 */
	public int getSequenceEnd(final SequenceLocator locator) {
		return sequence.getLength();
	}

	/**
	 * Returns the length of the underlying {@link BasicSequence}, ignoring the arguments.
	 */
	public int getSequenceEnd(SequenceLocator locator, int childIndex) {
		return sequence.getLength();
	}

	/**
	 * Returns the {@link SequenceLocator} for the underlying {@link BasicSequence}.
	 */
	public SequenceLocator getSequenceLocator(BasicSequence sequence) {
		// The argument is ignored, so even a different sequence yields LOCATOR.
		return LOCATOR;
	}

	/**
	 * Returns a singleton {@link Iterator} with a {@link SequenceLocator} 
	 * or an empty {@link Iterator} depending on the <tt>boolean</tt> arguments.
	 */
	public Iterator<SequenceLocator> getSequenceLocators(boolean special, boolean nonSpecial) {
		if(nonSpecial){
			return Collections.singletonList(LOCATOR).iterator();
		} else {
			return Collections.<SequenceLocator>emptyList().iterator();
		}
	}
	
	/**
	 * Returns a singleton {@link Iterator} with the {@link #LOCATOR} if a start
	 * is given and the end is not the {@link #LOCATOR}, otherwise an empty one.
	 */
	public Iterator<SequenceLocator> getSequenceLocators(SequenceLocator start, SequenceLocator end) {
		// A null start gives an empty iterator. The end is compared by identity with LOCATOR, so
		// only that exact instance excludes the single locator.
		if(start != null && end != LOCATOR){
			return Collections.singletonList(LOCATOR).iterator();
		} else {
			return Collections.<SequenceLocator>emptyList().iterator();
		}
	}
	
	/**
	 * Returns the alignment position itself if it lies before the sequence
	 * length, otherwise the bitwise complement of the sequence length.
	 * 
	 * @see #getAlignmentPosition(int, boolean)
	 */
	public int getSequencePosition(final int alignmentPosition) {
		// Positions at or past the end map to the bitwise complement of the length, which is
		// always negative. For length 10, alignment position 10 or 12 gives ~10 = -11, and ~(-11)
		// recovers 10. A negative alignment position is passed through unchanged.
		return alignmentPosition < sequence.getLength() ? 
				alignmentPosition : ~sequence.getLength();
	}

	/**
	 * Delegates to {@link #getSequencePosition(int)}, ignoring the child index.
	 */
	public int getSequencePosition(int childIndex, int alignmentPosition) {
		return getSequencePosition(alignmentPosition);
	}
	
	/**
	 * Delegates to {@link #getSequencePosition(int)}, ignoring the locator
	 * and the child index.
	 */
	public int getSequencePosition(final SequenceLocator locator, final int childIndex, final int alignmentPosition) {
		return getSequencePosition(alignmentPosition);
	}

	/**
	 * Returns the constant <tt>0</tt>.
	 */
	public int getSequenceStart() {
		return 0;
	}

	/**
	 * Returns the constant <tt>0</tt>.
	 */
	public int getSequenceStart(final int childIndex) {
		return 0;
	}

	/**
	 * Returns the constant <tt>0</tt>.
	 */
	public int getSequenceStart(final SequenceLocator locator) {
		return 0;
	}

	/**
	 * Returns the constant <tt>0</tt>.
	 */
	public int getSequenceStart(SequenceLocator locator, int childIndex) {
		return 0;
	}	

	/**
	 * Returns the constant step <tt>1</tt>.
	 * 
	 * @see #knowsAlignmentPositions()
	 */
	public int getStep() {
		return 1;
	}

	/**
	 * Returns the constant step <tt>1</tt>.
	 * 
	 * @see #knowsAlignmentPositions()
	 */
	public int getStep(final SequenceLocator locator) {
		return 1;
	}

	/**
	 * Always returns true irrespective of the given arguments.
	 */
	public boolean isCovering(final int alignmentPosition) {
		// Every alignment position counts as covered, including those outside [0, length).
		return true;
	}

	/**
	 * Always returns true irrespective of the given arguments.
	 */
	public boolean isCovering(int childIndex, int alignmentPosition) {
		return true;
	}
	
	public boolean isCovering(final SequenceLocator locator, final int alignmentPosition) {
		return true;
	}

	public boolean isCovering(final SequenceLocator locator, final int childIndex, final int alignmentPosition) {
		return true;
	}

	/**
	 * Always returns true.
	 */
	public boolean knowsAlignmentPositions() {
		return true;
	}

	/**
	 * Always returns true irrespective of the given arguments.
	 */
	public boolean knowsAlignmentPositions(SequenceLocator locator) {
		return true;
	}
	
	/**
	 * Always returns false.
	 */
	public boolean isIncludingUnalignedEnds() {
		return false;
	}	
	
}
