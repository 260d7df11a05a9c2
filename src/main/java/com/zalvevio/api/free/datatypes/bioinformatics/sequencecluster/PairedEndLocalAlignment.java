package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * A match of a read pair: the left and right mates aligned to the main sequence. The sequence of
 * the match holds the left mate followed by the right mate.
 */
public interface PairedEndLocalAlignment extends LocalAlignment {

	/**
	 * The alignment of the left mate.
	 */
	public CompoundLocalAlignment getLeftLocalAlignment();

	/**
	 * The alignment of the right mate.
	 */
	public CompoundLocalAlignment getRightLocalAlignment();

	/**
	 * The number of the first child alignment of the left mate.
	 */
	public int getLeftAlignmentIndex();

	/**
	 * The number of the first child alignment of the right mate.
	 */
	public int getRightAlignmentIndex();

	/**
	 * The distance between the outer ends of the mates on the main sequence.
	 */
	public int getDistance();

	/**
	 * The stretch of the main sequence between the mates, or null where they touch or overlap.
	 */
	public DoubleInt getMainVoid(boolean includeEnds);

	public BasicSequence getLeftSequence();

	public BasicSequence getRightSequence();

	/**
	 * The left mate as it was read, before any reversal.
	 */
	public BasicSequence getOriginalLeftSequence();

	/**
	 * The right mate as it was read, before any reversal.
	 */
	public BasicSequence getOriginalRightSequence();

	public int getLeftSequenceLength();

	public int getRightSequenceLength();

	/**
	 * The length of the left mate's part of the match sequence's name.
	 */
	public int getLeftSequenceNameLength();
}
