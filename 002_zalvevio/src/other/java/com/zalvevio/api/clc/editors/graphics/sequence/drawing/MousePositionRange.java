package com.zalvevio.api.clc.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

/**
 * This class represents a range of positions in a sequence/alignment selected with the mouse.
 */
public final class MousePositionRange {

	private final RootDrawingNode rootNode;
	private final SequencePart sequencePart;
	private final Region.Strand strand;
	/**
	 * Nothing checks that firstPos <= lastPos. If firstPos is greater, containsPosition never
	 * matches.
	 */
	private final int firstPos;
	private final int lastPos;
	private final RenderPosition.RenderPositionDirection direction;

	/**
	 * Construct MousePositionRange covering a range of positions.
	 * Creates a STRAND_UNDEFINED, DIRECTION_NO range.
	 * @param rootNode The RootDrawingNode.
	 * @param sequencePart The sequence part that contains the range. Must be a child.
	 * @param firstPos The first position of the range.
	 * @param lastPos The last position of the range.
	 */
	public MousePositionRange(final RootDrawingNode rootNode, final SequencePart sequencePart, final int firstPos, final int lastPos) {
		this(rootNode, sequencePart, Region.STRAND_UNDEFINED, firstPos, lastPos, RenderPosition.DIRECTION_NO);
	}

	/**
	 * Construct MousePositionRange covering a range of positions.
	 * Creates a DIRECTION_NO range.
	 * @param rootNode The RootDrawingNode.
	 * @param sequencePart The sequence part that contains the range. Must be a child.
	 * @param strand The strand of the selection.
	 * @param firstPos The first position of the range.
	 * @param lastPos The last position of the range.
	 */
	public MousePositionRange(final RootDrawingNode rootNode, final SequencePart sequencePart, final Region.Strand strand, final int firstPos, final int lastPos) {
		this(rootNode, sequencePart, strand, firstPos, lastPos, RenderPosition.DIRECTION_NO);
	}

	/**
	 * Construct MousePositionRange covering a single position.
	 * @param rootNode The RootDrawingNode.
	 * @param sequencePart The sequence part that contains the range. Must be a child.
	 * @param strand The strand of the selection.
	 * @param position The position closest to the mouse pointer.
	 * @param direction The direction in which the next position lies.
	 */
	public MousePositionRange(final RootDrawingNode rootNode, final SequencePart sequencePart, final Region.Strand strand, final int position, final RenderPosition.RenderPositionDirection direction) {
		// A single position is stored with firstPos equal to lastPos.
		this(rootNode, sequencePart, strand, position, position, direction);
	}

	/**
	 * Construct MousePositionRange covering a single position.
	 * Creates a STRAND_UNDEFINED range covering a single position.
	 * @param rootNode The RootDrawingNode.
	 * @param sequencePart The sequence part that contains the range. Must be a child.
	 * @param position The position closest to the mouse pointer.
	 * @param direction The direction in which the next position lies.
	 */
	public MousePositionRange(final RootDrawingNode rootNode, final SequencePart sequencePart, final int position, final RenderPosition.RenderPositionDirection direction) {
		this(rootNode, sequencePart, Region.STRAND_UNDEFINED, position, position, direction);
	}

	/**
	 * Full constructor. Throws IllegalArgumentException if the sequencePart is not a child.
	 * @param rootNode The RootDrawingNode.
	 * @param sequencePart The sequence part that contains the range. Must be a child.
	 * @param strand The strand of the selection.
	 * @param firstPos The first position of the range.
	 * @param lastPos The last position of the range.
	 * @param direction The direction in which the next position lies.
	 */
	private MousePositionRange(final RootDrawingNode rootNode, final SequencePart sequencePart, final Region.Strand strand, final int firstPos, final int lastPos, final RenderPosition.RenderPositionDirection direction) {
		// Every public constructor ends here, so a part that is not a child is always rejected. A
		// null sequencePart throws NullPointerException from isChild().
		if(!sequencePart.isChild())
			throw new IllegalArgumentException("Cannot create MousePositionRange without specifying a sequence child");
		this.rootNode = rootNode;
		this.sequencePart = sequencePart;
		this.firstPos = firstPos;
		this.lastPos = lastPos;
		this.strand = strand;
		this.direction = direction;
	}

	/**
	 * Returns a corresponding MousePositionRange, but with firstPos and lastPos converted from alignment
	 * coordinates to sequence coordinates using the indexer.
	 * @param indexer The indexer to convert with.
	 * @return The converted MousePositionRange. Returns null if the range is completely outside the range
	 * from indexer.getSequenceStart() to indexer.getSequenceEnd().
	 * @throws IllegalArgumentException If the sequence could not be found in the indexer.
	 */
	public MousePositionRange getSequenceRange(final MultiIndexer indexer) {
		// The range lies wholly after the sequence's end in the alignment. Both bounds count as
		// inside, so touching the end still converts.
		if(indexer.getSequenceEnd(sequencePart) < firstPos)
			return null;
		// The range lies wholly before the sequence's start. A range that partly overlaps is
		// converted, not clipped here.
		if(lastPos < indexer.getSequenceStart(sequencePart))
			return null;
		// Each end is converted on its own through an indexer for this part only. Strand and
		// direction are carried over unchanged.
		final DefaultBasicIndexer basicIndexer = new DefaultBasicIndexer(indexer, sequencePart);
		return new MousePositionRange(rootNode, sequencePart, strand,
				RegionTools.convertFromAlignmentCoordinates(firstPos, basicIndexer),
				RegionTools.convertFromAlignmentCoordinates(lastPos, basicIndexer), direction);
	}

	/**
	 * Returns the RootDrawingNode.
	 * @return The RootDrawingNode set in the constructor.
	 */
	public RootDrawingNode getRootDrawingNode() {
		return rootNode;
	}

	/**
	 * Returns the sequence part.
	 * @return The sequence part set in the constructor.
	 */
	public SequencePart getSequencePart() {
		return sequencePart;
	}

	/**
	 * Returns the sequence part as a locator.
	 * @return The sequence part set in the constructor as a locator.
	 */
	public SequenceLocator locator() {
		return sequencePart.locator();
	}

	/**
	 * Returns the strand of the selection.
	 * @return The strand set in the constructor.
	 */
	public Region.Strand getStrand() {
		return strand;
	}

	/**
	 * Returns the first position in the range.
	 * @return The first position in the range set in the constructor.
	 */
	public int getFirstPos() {
		return firstPos;
	}

	/**
	 * Returns the last position in the range.
	 * @return The last position in the range set in the constructor or firstPos if only a single position is represented.
	 */
	public int getLastPos() {
		return lastPos;
	}

	/**
	 * Creates an interval from the range.
	 * @return A SimpleInterval if firstPos is one less than lastPos, otherwise a BetweenInterval. The strand is filled in.
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange#asRegion
	 */
	public Interval asInterval() {
		// Only an adjacent pair gives a SimpleInterval. For example, (4, 5) gives a
		// SimpleInterval, while (4, 4) and (4, 7) give a BetweenInterval.
		if(firstPos == lastPos - 1)
			return new SimpleInterval(firstPos, lastPos, strand);
		else
			return new BetweenInterval(firstPos, lastPos, strand);
	}

	/**
	 * Creates a region from the range.
	 * @return A region with the interval returned by asInterval().
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange#asInterval
	 */
	public Region asRegion() {
		return new Region(asInterval());
	}

	/**
	 * Returns the direction set in the constructor or DIRECTION_NO if using a constructor without direction.
	 * The direction says in which direction the next position lies.
	 * @return DIRECTION_NO or FORWARD or BACKWARD.
	 */
	public RenderPosition.RenderPositionDirection getDirection() {
		return direction;
	}

	/**
	 * Determines if the range contains a given position.
	 * @param strand The strand to compare with. If this doesn't match there's no match. Only checked if both are defined.
	 * @param position The position to check if within the range.
	 * @param direction The direction to compare with. If this doesn't match there's no match. Only checked if both are non-NO.
	 * @return true if within the range.
	 */
	public boolean containsPosition(final Region.Strand strand, final int position, final RenderPosition.RenderPositionDirection direction) {
		// STRAND_UNDEFINED on either side matches any strand. Only two defined strands that differ
		// reject the position.
		if(strand != Region.STRAND_UNDEFINED && this.strand != Region.STRAND_UNDEFINED && strand != this.strand)
			return false;
		// Both ends are inclusive, so a position equal to firstPos or lastPos is contained.
		if(firstPos > position)
			return false;
		if(position > lastPos)
			return false;
		// DIRECTION_NO on either side matches any direction, as the strand check does.
		if(direction != RenderPosition.DIRECTION_NO && this.direction != RenderPosition.DIRECTION_NO && direction != this.direction)
			return false;
		return true;
	}

	/**
	 * Determines if the range contains the first position of the given Interval, using the forward direction.
	 * @param interval The Interval with the first position to check if within the range.
	 * @return true if within the range.
	 */
	public boolean containsFirstPosition(final Interval interval) {
		// The smallest value of the interval's first position is tested as FORWARD. A range whose
		// direction is BACKWARD never matches here.
		return containsPosition(interval.getStrand(), interval.getFirstPos().getMin(), RenderPosition.DIRECTION_FORWARD);
	}

	/**
	 * Determines if the range contains the last position of the given Interval, using the backward direction.
	 * @param interval The Interval with the last position to check if within the range.
	 * @return true if within the range.
	 */
	public boolean containsLastPosition(final Interval interval) {
		// The largest value of the last position is tested as BACKWARD. A range whose direction is
		// FORWARD never matches here.
		return containsPosition(interval.getStrand(), interval.getLastPos().getMax(), RenderPosition.DIRECTION_BACKWARD);
	}

	@Override
	public String toString() {
		return "MousePositionRange[" + sequencePart + ", " + strand + ", " + firstPos + ", " + lastPos + ", " + direction + "]";
	}

}
