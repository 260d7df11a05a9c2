/*
 * A compound local alignment that also serves as an object container and as identified, locally
 * identified data, exposing its sequence, separator positions and counts of mismatches,
 * multi-matches and indels.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.model.IdentifiedData;
import com.zalvevio.api.base.persistence.model.LocallyIdentified;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface ScatteredLocalAlignment extends ClcObjectContainer, CompoundLocalAlignment, IdentifiedData, LocallyIdentified {

	/**
	 * Overrides getId from a supertype, fixing the identifier type as String.
	 */
	@Override
	public String getId();

	public BasicSequence getBasicSequence();

	/**
	 * Returns true if the given object is of the same class and has the same contents.
	 */
	public boolean sameContentsAs(Object o);

	public Sequence getSequence();

	public boolean hasSequence();

	public int[] getChildLocalAlignmentSeparators();

	/**
	 * The mismatch count is taken against symbols that the caller supplies through a bulk byte
	 * iterator.
	 */
	public int getAlignedMismatchCount(BulkByteIterator child2Symbols);

	public int getMultiMatchCount();

	public int getIndelCount();

	public int getMainSpanSize();

	public int getReadGroupIndex();

}
