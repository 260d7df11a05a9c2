/*
 * Declares read access to a single alignment between a main side and a match side. It covers start
 * and end positions, index conversion in each direction, residue flag arrays capped by a maximum
 * length, and iterators over positions and residue-gap counts. It also has methods that write
 * positions into a caller's array at a given offset.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;

public interface BasicLocalAlignment {
	int getMatchLength();
	int getMainStartPosition();
	int getMainEndPosition();
	int getMatchStartOffset();
	int getMatchEndOffset();
	int getMatchStartPosition();
	int getMatchEndPosition();
	int getMainIndex(int matchIndex);
	boolean[] getMainResidues(int matchIndex, int maxLength);
	boolean[] getMatchResidues(int mainIndex, int maxLength);
	IntegerIterator getMainAlternatingResidueGapCountIterator();
	IntegerIterator getMatchAlternatingResidueGapCountIterator();
	MovableIntegerIterator getMainSequencePositionIterator();
	int getMatchIndex(int mainIndex);
	MovableIntegerIterator getMatchSequencePositionIterator();
	void fillMainSequencePositions(int mainAlignmentPos, int[] buffer, int offset, int length);
	void fillMatchSequencePositions(int matchAlignmentPos, int[] buffer, int offset, int length);
	int getMainResidueCount();
	int getMatchResidueCount();
}
