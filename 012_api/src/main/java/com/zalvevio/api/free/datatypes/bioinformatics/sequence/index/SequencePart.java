/*
 * Identifies a piece of an indexed sequence as an immutable value made of a locator, an optional
 * child index and a wrap mode. Static factories build parts from an integer index or a locator,
 * and the locator-taking ones send the three special locators (cluster main, cluster consensus and
 * the single-sequence locator) to shared constants, or throw IllegalArgumentException when a wrap
 * or a non-zero child is asked for. The for* methods derive related parts and hand back the same
 * instance when nothing would change. Equality, hashing and ordering all use the same three
 * fields.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ClusterSpecialLocator;

/**
 * A reference to a sequence, one of its children, or one of its
 * head or tail parts, identified by a locator, an optional child index
 * and a wrap mode.
 */
public final class SequencePart implements Comparable<SequencePart> {
	
	// factory methods
	// ---------------
	
	public static final SequencePart SINGLE = new SequencePart(
					SequenceIndexer.LOCATOR,
					0, Wrap.NO
			);
	
	public static final SequencePart MAIN = new SequencePart(
					ClusterSpecialLocator.MAIN,
					0, Wrap.NO
			);
	
	public static final SequencePart CONSENSUS = new SequencePart(
					ClusterSpecialLocator.CONSENSUS,
					0, Wrap.NO
			);
	
	/**
	 * A null child index marks a whole-sequence part, so isChild() is false and childIndex()
	 * throws for the result; the child overloads below store the index instead.
	 */
	public static SequencePart valueOf(final int sequenceIndex){
		return new SequencePart(
				IndexSequenceLocator.valueOf(sequenceIndex), 
				null, Wrap.NO
			);
	}

	public static SequencePart headOf(final int sequenceIndex) {
		return new SequencePart(
				IndexSequenceLocator.valueOf(sequenceIndex), 
				null, Wrap.HEAD
			);
	}
	
	public static SequencePart tailOf(final int sequenceIndex) {
		return new SequencePart(
				IndexSequenceLocator.valueOf(sequenceIndex), 
				null, Wrap.TAIL
			);
	}	

	public static SequencePart valueOf(final int sequenceIndex, final int childIndex){
		return new SequencePart(
				IndexSequenceLocator.valueOf(sequenceIndex), 
				childIndex, Wrap.NO
			);
	}

	public static SequencePart headOf(final int sequenceIndex, final int childIndex) {
		return new SequencePart(
				IndexSequenceLocator.valueOf(sequenceIndex), 
				childIndex, Wrap.HEAD
		);
	}

	public static SequencePart tailOf(final int sequenceIndex, final int childIndex){
			return new SequencePart(
					IndexSequenceLocator.valueOf(sequenceIndex), 
					childIndex, Wrap.TAIL
				);
	}	

	/**
	 * Special locators are matched by identity, so MAIN, CONSENSUS and SINGLE stay the only parts
	 * the locator factories build for them; the identity tests in forParent, forSibling and
	 * forChild depend on this.
	 */
	public static SequencePart valueOf(final SequenceLocator locator){
		// special locators map to their shared constants
		if (locator == ClusterSpecialLocator.MAIN) {
			return MAIN;
		}
		if (locator == ClusterSpecialLocator.CONSENSUS) {
			return CONSENSUS;
		}
		if (locator == SequenceIndexer.LOCATOR) {
			return SINGLE;
		}
		return new SequencePart(locator, null, Wrap.NO);
	}

	/**
	 * Special locators can't be wrapped, so passing one throws IllegalArgumentException before
	 * anything is built.
	 */
	public static SequencePart headOf(final SequenceLocator locator) {
		checkNotSpecial(locator);
		return new SequencePart(locator, null, Wrap.HEAD);
	}
	
	public static SequencePart tailOf(final SequenceLocator locator) {
		checkNotSpecial(locator);
		return new SequencePart(locator, null, Wrap.TAIL);
	}	
	
	/**
	 * For example valueOf(ClusterSpecialLocator.MAIN, 0) returns MAIN, while
	 * valueOf(ClusterSpecialLocator.MAIN, 2) fails in checkNotSpecial; a non-special locator with
	 * index 2 gives a new Wrap.NO part holding child 2.
	 */
	public static SequencePart valueOf(final SequenceLocator locator, final int childIndex){
		// special locators only support child index 0 and map to their shared constants
		if(childIndex != 0){
			checkNotSpecial(locator);
		}
		if (locator == ClusterSpecialLocator.MAIN) {
				return MAIN;
			}
		if (locator == ClusterSpecialLocator.CONSENSUS) {
				return CONSENSUS;
			}
		if (locator == SequenceIndexer.LOCATOR) {
				return SINGLE;
			}
		return new SequencePart(locator, childIndex, Wrap.NO);
	}
	
	public static SequencePart tailOf(final SequenceLocator locator, final int childIndex){
		checkNotSpecial(locator);
		return new SequencePart(locator, childIndex, Wrap.TAIL);
	}	
	
	public static SequencePart headOf(final SequenceLocator locator, final int childIndex){
		checkNotSpecial(locator);
		return new SequencePart(locator, childIndex, Wrap.HEAD);
	}	

	private static void checkNotSpecial(final SequenceLocator locator) {
		if (locator == ClusterSpecialLocator.MAIN || locator == ClusterSpecialLocator.CONSENSUS || locator == SequenceIndexer.LOCATOR) {
				throw new IllegalArgumentException(locator + " has no head part");
			}
	}	
	
	// operations and properties
	// -------------------------
	
	private final SequenceLocator locator;
	/**
	 * Boxed so that null can mean the part is not a child.
	 */
	private final Integer childIndex;
	private final Wrap wrap;
	
	private SequencePart(final SequenceLocator locator, final Integer childIndex, final Wrap wrap) {
		Null.check(locator);
		Null.check(wrap);
		this.locator = locator;
		this.childIndex = childIndex;
		this.wrap = wrap;
	}
	
	public boolean isChild(){
		return childIndex != null;
	}
	
	// operations	
	
	public SequencePart forParent() {
		// The shared constants already hold child 0 and have no parent form, so they are returned
		// unchanged.
		if (this == MAIN || this == CONSENSUS || this == SINGLE) {
			return this;
		}
		// Keeps the locator and wrap and drops the child index; a part that is not a child is
		// already its own parent.
		return childIndex == null ? this : new SequencePart(locator, null, wrap);
	}
	
	public SequencePart forSibling(final Wrap w) {
		if (this == MAIN || this == CONSENSUS || this == SINGLE) {
			// Special parts allow only Wrap.NO, which leaves them as they are.
			if (w != Wrap.NO) {
				throw new IllegalArgumentException("Wrap mode " + w
						+ " not supported for " + locator);
			}
			return this;
		}
		return w == wrap ? this : new SequencePart(locator, childIndex, w);
	}	
	
	public SequencePart forChild(final int childIndex) {
		if (this == MAIN || this == CONSENSUS || this == SINGLE) {
			if (childIndex != 0) {
				throw new IllegalArgumentException(
						"Non-zero child indices not supported for "
								+ locator);
			}
			return this;
		}
		// Reuses this part when it already points at the requested child, so no new object is
		// made.
		if (this.childIndex != null && this.childIndex.intValue() == childIndex) {
			return this;
		}
		return new SequencePart(locator, childIndex, wrap);
	}
	
	// properties
	
	/**
	 * Returns the locator. Must be non-null.
	 */
	public SequenceLocator locator() {
		return locator;
	}
	
	public boolean isSpecial(){
		return locator.isSpecial();
	}
	
	public Wrap wrap() {
		return wrap;
	}	
	
	/**
	 * Callers should test isChild() first, since parts made without a child index throw
	 * IllegalStateException here.
	 */
	public int childIndex() {
		if (childIndex == null) {
			throw new IllegalStateException(
					"SequencePart is not a child " + this);
		}
		return childIndex.intValue();
	}	
	
	// object methods
	// --------------

	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if(!(obj instanceof SequencePart)){
			return false;
		}
		final SequencePart other = (SequencePart) obj;
		return locator.equals(other.locator)
			&& Null.equals(childIndex, other.childIndex)
			&& wrap.equals(other.wrap);
	}

	/**
	 * Mixes the same three fields that equals compares, with 19 as seed and 31 as multiplier, so
	 * equal parts hash alike.
	 */
	public int hashCode() {
		int result = 19;
		result = 31 * result + locator.hashCode();
		result = 31 * result + Null.hashCode(childIndex);
		result = 31 * result + wrap.hashCode();
		return result;
	}

	public String toString() {
		return "SequencePart[" + locator + ", " + childIndex + ", " + wrap + "]";
	}

	// comparison
	
	public int compareTo(final SequencePart other) {
		// Orders by wrap mode first, then by locator, and only then by child index, so all parts
		// with one wrap mode sort together whatever their locator.
		int c = wrap.compareTo(other.wrap);
		if (c != 0) {
			return c;
		}
		c = locator.compareTo(other.locator);
		if (c != 0) {
			return c;
		}
		return Null.compare(childIndex, other.childIndex);
	}	
	
}
