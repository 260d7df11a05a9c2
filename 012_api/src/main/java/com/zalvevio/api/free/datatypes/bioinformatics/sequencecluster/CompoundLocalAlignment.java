/*
 * Declares an alignment built from child BasicLocalAlignment parts, reached by index below the
 * child count. Each index has a separator, and the alignment also carries a flag set and a root
 * ScatteredLocalAlignment.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import java.util.Set;

public interface CompoundLocalAlignment {
	int getChildLocalAlignmentCount();
	int getMainStartPosition();
	int getMainEndPosition();
	int getMatchStartOffset();
	int getMatchEndOffset();
	int getMatchStartPosition();
	int getMatchEndPosition();
	BasicLocalAlignment getChildLocalAlignment(int index);
	int getChildLocalAlignmentSeparator(int index);
	int getChildLocalAlignmentIndex(int matchIndex);
	Set<AlignmentFlag> getFlags();
	boolean hasFlag(AlignmentFlag flag);
	ScatteredLocalAlignment getRootLocalAlignment();
}
