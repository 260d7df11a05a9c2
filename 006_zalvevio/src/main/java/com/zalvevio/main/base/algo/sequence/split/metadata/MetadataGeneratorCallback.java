/*
 * Receives metadata per output SequenceList: begin returns a callback that takes named cells and
 * is closed by one end call.
 */
package com.zalvevio.main.base.algo.sequence.split.metadata;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public interface MetadataGeneratorCallback {
	MetadataForSequenceListCallback beginForSequenceList(SequenceList sequenceList);

	public interface MetadataForSequenceListCallback {
		void cell(String columnName, String columnValue);

		void endForSequenceList();
	}
}
