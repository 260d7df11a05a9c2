/*
 * Turns each sequence input into an iterator over its regular sequences;
 * SequenceListByReadGroupAlgo chains these iterators to read all inputs as one stream.
 */
package com.zalvevio.algorithms;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

import java.util.Iterator;

class SequenceListByReadGroupAlgoMapper implements Mapper<BasicSequenceAccessible, Iterator<BasicSequence>> {
	final SequenceListByReadGroupAlgo outer;

	SequenceListByReadGroupAlgoMapper(SequenceListByReadGroupAlgo outer) {
		this.outer = outer;
	}

	@Override
	public Iterator<BasicSequence> getMappingOf(BasicSequenceAccessible t) {
		return t.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR);
	}
}
