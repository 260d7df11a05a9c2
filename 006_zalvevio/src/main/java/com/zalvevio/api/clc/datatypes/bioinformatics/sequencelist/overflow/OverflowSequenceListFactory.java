/*
 * Entry point for creating overflow sequence list builders. getInstance hands back the manager's
 * reflectively loaded singleton, and each begin method returns a fluent configurator whose setters
 * return itself and whose finish yields the real builder. One configures plain builders with
 * threading, a byte length cap and a read group; the other configures read-group-splitting
 * builders with a name and a length hint.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

public interface OverflowSequenceListFactory {
	OverflowSequenceListBuilderBuilder beginSequenceListBuilder();
	OverflowSequenceListByReadGroupBuilderBuilder beginSequenceListByReadGroupBuilder();

	/**
	 * Throws IllegalStateException when the implementation class could not be instantiated.
	 */
	public static OverflowSequenceListFactory getInstance() {
		return OverflowSequenceListFactoryManager.getInstance();
	}

	public interface OverflowSequenceListBuilderBuilder {

		OverflowSequenceListBuilderBuilder threaded(boolean b);

		OverflowSequenceListBuilderBuilder maxSequenceListLength(int lengthInBytes);

		OverflowSequenceListBuilderBuilder readGroup(ReadGroup readGroup);

		OverflowSequenceListBuilder finish();

	}

	public interface OverflowSequenceListByReadGroupBuilderBuilder {
		OverflowSequenceListByReadGroupBuilderBuilder name(String name);

		/**
		 * Hint for the maximum length of a sequence list.
		 *
		 * @param maxSequenceListLength
		 *            hint in bytes
		 * @return this OverflowSequenceListByReadGroupBuilderBuilder builder
		 */
		OverflowSequenceListByReadGroupBuilderBuilder maxSequenceListLength(int maxSequenceListLength);
		OverflowSequenceListByReadGroupBuilder finish();
	}
}
