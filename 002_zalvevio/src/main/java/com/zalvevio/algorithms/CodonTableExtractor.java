/*
 * Maps each CodonTableEntry to the CodonFrequencyTable returned by its getTable method.
 */
package com.zalvevio.algorithms;

import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.util.Mapper;

class CodonTableExtractor implements Mapper<CodonTableEntry, CodonFrequencyTable> {

	public CodonFrequencyTable getMappingOf(CodonTableEntry e) {
		return e.getTable();
	}
}
