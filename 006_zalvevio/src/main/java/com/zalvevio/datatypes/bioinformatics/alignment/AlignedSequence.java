/*
 * Declares access to an aligned sequence: its underlying sequence, its alignment data, and movable
 * iterators that walk residues, symbols and per-position residue flags.
 */
package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.AlignedSequenceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface AlignedSequence {

	Sequence getSequence();

	AlignedSequenceData getData();

	MovableByteIterator getResidueIterator();

	MovableByteIterator getSymbolIterator();

	MovableBooleanIterator getIsResidueIterator();
}
