package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import java.awt.Shape;

/**
 * <p>
 * This abstract class implements most of the methods of
 * {@link PlanePositionProvider}, leaving the {@link #getPositionCoordinates(
 * RenderPosition, Point2D)} and {@link #getResidueCoordinates(int, Point2D)}
 * implementations for subclasses.
 * </p>
 * <p>
 * Two primary decisions must be made when making a concrete implementation of
 * <code>PlanePositionProvider</code>:
 * </p>
 * <ol>
 * <li>the kind of layout to use</li>
 * <li>whether the layout is between the residues or at the residues</li>
 * </ol>
 * <p>
 * These decisions must be reflected in the constructors of the implementations:
 * they take various specifications of the first and last sequence positions, the
 * kind of layout and possibly other parameters specific to the particular kind
 * of layout.
 * </p>
 * <p>
 * Instances are immutable.
 * </p>
 *
 */
public abstract class AbstractPlanePositionProvider implements
		PlanePositionProvider {

	/**
	 * Residues and positions interleave: position p lies just before residue p, so residue r sits
	 * between positions r and r+1. The flags say whether the run begins or ends on a residue
	 * rather than on a position.
	 */
	private final int start;
	private final int end;
	private final boolean startsAtResidue;
	private final boolean endsAtResidue;

	/**
	 * Create a new <code>AbstractPlanePositionProvider</code> instance.
	 */
	public AbstractPlanePositionProvider(int start, boolean startsAtResidue,
			int end, boolean endsAtResidue) {
		this.start = start;
		this.startsAtResidue = startsAtResidue;
		this.end = end;
		this.endsAtResidue = endsAtResidue;
	}

	/**
	 * Create a new <code>AbstractPlanePositionProvider</code> instance. This
	 * constructor defines <code>startsAtResidue</code> as the predicate <code>
	 * firstResidue &lt; firstPosition</code> and <code>endsAtResidue</code> as
	 * the predicate <code>lastResidue == lastPosition</code>.
	 */
	public AbstractPlanePositionProvider(int firstResidue,
			int firstPosition, int lastResidue, int lastPosition) {
		// Example: firstResidue 3 and firstPosition 4 give start 3 with startsAtResidue.
		// lastResidue 8 and lastPosition 9 give end 9 without endsAtResidue, so getLastResidue()
		// reports 8.
		this(Math.min(firstResidue, firstPosition), firstResidue < firstPosition,
				Math.max(lastResidue, lastPosition),
				lastResidue == lastPosition);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider#getFirstResidue()
	 */
	@Override
	public final int getFirstResidue() {
		return start;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider#getLastResidue()
	 */
	@Override
	public final int getLastResidue() {
		// When the run ends on a position, residue end lies past it and is not covered.
		return (endsAtResidue ? end : end - 1);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider#getFirstPosition()
	 */
	@Override
	public final int getFirstPosition() {
		// When the run starts on a residue, position start lies before it and is not covered.
		return (startsAtResidue ? start + 1 : start);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider#getLastPosition()
	 */
	@Override
	public final int getLastPosition() {
		return end;
	}

	/**
	 * Returns <code>startsAtResidue</code> constructor argument.
	 */
	protected final boolean startsAtResidue() {
		return startsAtResidue;
	}

	/**
	 * Returns <code>endsAtResidue</code> constructor argument.
	 */
	protected final boolean endsAtResidue() {
		return endsAtResidue;
	}

	/**
	 * Returns <code>true</code> iff this layout is empty, i.e. it does not
	 * contain neither residues nor positions.
	 */
	@Override
	public final boolean isEmpty() {
		// Both ranges must be empty. A provider holding one position and no residue (start 4, end
		// 4, both flags false) is not empty.
		return getFirstPosition() > getLastPosition()
				&& getFirstResidue() > getLastResidue();
	}

	/**
	 * Check that the position <code>p</code> is in the valid range of positions,
	 * throw an <code>IndexOutOfBoundsException</code> if it is not.
	 */
	protected final void checkPosition(int p) {
		// On an empty provider every index is rejected, even one inside the numeric bounds.
		if (isEmpty() || (p < getFirstPosition() || getLastPosition() < p)) {
			throw new IndexOutOfBoundsException("position " + p
					+ " is out of valid range [" + getFirstPosition() + ", "
					+ getLastPosition() + "]");
		}
	}

	/**
	 * Check that the residue <code>r</code> is in the valid range of residues,
	 * throw an <code>IndexOutOfBoundsException</code> if it is not.
	 */
	protected final void checkResidue(int r) {
		if (isEmpty() || (r < getFirstResidue() || getLastResidue() < r)) {
			throw new IndexOutOfBoundsException("residue " + r
					+ " is out of valid range [" + getFirstResidue() + ", "
					+ getLastResidue() + "]");
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider#getIntersectionShape(int, int, com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider.ShapeRenderSettings)
	 */
	@Override
	public final Shape getIntersectionShape(int from, int to, ShapeRenderSettings srs) {
		if (from > to) {
			throw new IllegalArgumentException("fromPosition cannot be larger than toPosition: " + from + " > " + to);
		}

		if(isEmpty()) {
			return null;
		}

		// null means no shape, because the range misses every position of this provider.
		if(to < getFirstPosition() || getLastPosition() < from) {
			return null;
		}

		// Offsets count steps from this provider's anchor, where position p lies at p - start -
		// 0.5 when starting on a residue and p - start + 0.5 otherwise. Example: start 3 on a
		// residue and from 5 give 1.5. Clamping at 0 makes a range that begins earlier start at
		// this provider's edge.
		double startOffset = Math.max(0.0, from - start + (startsAtResidue ? -0.5 : 0.5));
		// len is the offset of residue end. Example: start 3 on a residue, end 9 and to 20 give
		// endOffset min(6, 16.5) = 6.
		double len = end - start + (startsAtResidue ? 0 : 1);
		double endOffset = Math.min(len, to - start + (startsAtResidue ? -0.5 : 0.5));

		// Only ends that fall inside this provider are extended; a clipped end stays at the
		// provider's edge.
		if(getFirstPosition() <= from  && from <=  getLastPosition()) {
			startOffset -= srs.generalShapeExtension;
		}
		// The extra end extension applies only at the very start of the sequence, when this
		// provider begins with residue 0 and the range starts at position 0.
		if (from == 0 && getFirstResidue() == 0 && startsAtResidue) {
			startOffset -= srs.sequenceEndExtension;
		}
		if(getFirstPosition() <= to  && to <=  getLastPosition()) {
			endOffset += srs.generalShapeExtension;
		}
		// The same applies at the sequence end: the range reaches position sequenceLength and this
		// provider ends on the final residue.
		if (to == srs.sequenceLength && getLastResidue() == srs.sequenceLength - 1 && endsAtResidue) {
			endOffset += srs.sequenceEndExtension;
		}

		return getShape(from, to, startOffset, endOffset, srs);
	}

	/**
	 * Returns the shape corresponding to the intersection between the given
	 * positions and the sequence covered by this plane position provider.
	 * This method is called by {@link #getIntersectionShape(int, int, ShapeRenderSettings)}
	 * and assumes that the given positions are in the right ranges. The shape
	 * should be in the plane of coordinates of the owning component.
	 * @param startOffset measuring the offset from <code>getFirstResidue()</code>,
	 *        inputs and outputs are relative.
	 * @param endOffset measuring the offset from <code>getFirstResidue()</code>,
	 *        inputs and outputs are relative.
	 */
	protected abstract Shape getShape(int from, int to, double startOffset, double endOffset, ShapeRenderSettings srs);

}
