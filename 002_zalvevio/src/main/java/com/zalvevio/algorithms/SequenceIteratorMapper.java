/*
 * Maps a sequence container to an iterator over its regular sequences, taken from its basic
 * sequence accessor. SequenceListAlgo uses it to flatten several inputs into one sequence stream.
 */
package com.zalvevio.algorithms;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

import java.util.Iterator;

class SequenceIteratorMapper implements Mapper<BasicSequenceAccessible, Iterator<BasicSequence>> {

	public Iterator<BasicSequence> getMappingOf(BasicSequenceAccessible obj) {
		return obj.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR);
	}
	
}
