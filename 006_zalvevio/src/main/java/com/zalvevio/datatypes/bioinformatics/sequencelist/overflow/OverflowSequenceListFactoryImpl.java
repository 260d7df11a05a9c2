/*
 * Hands out fluent builder-builders that collect settings and then construct either a single
 * overflow sequence list builder or a per-read-group builder. Any setting left untouched keeps its
 * default, and nothing is validated here, because the constructed builders check their own
 * arguments. Each finish call creates a new builder from the current settings, so one
 * builder-builder can produce several.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListByReadGroupBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

public class OverflowSequenceListFactoryImpl implements OverflowSequenceListFactory
{

	@Override
	public OverflowSequenceListBuilderBuilder beginSequenceListBuilder()
	{
		return new OverflowSequenceListBuilderBuilderImpl();
	}

	@Override
	public OverflowSequenceListByReadGroupBuilderBuilder beginSequenceListByReadGroupBuilder()
	{
		return new OverflowSequenceListByReadGroupBuilderBuilderImpl();
	}

	private static class OverflowSequenceListBuilderBuilderImpl implements OverflowSequenceListBuilderBuilder
	{
		/**
		 * The default 2,147,483,646 is one below Integer.MAX_VALUE and is even, so it also
		 * satisfies the twin builder's even-length rule.
		 */
		private int maxSequenceListLength = Integer.MAX_VALUE - 1;
		private boolean threaded = false;
		/**
		 * Null unless set; the built builder passes it to every SequenceListBuilderImpl it
		 * creates.
		 */
		private ReadGroup readGroup;

		@Override
		public OverflowSequenceListBuilderBuilder threaded(boolean threaded)
		{
			this.threaded = threaded;
			return this;
		}

		@Override
		public OverflowSequenceListBuilderBuilder maxSequenceListLength(int maxSequenceListLength)
		{
			this.maxSequenceListLength = maxSequenceListLength;
			return this;
		}

		@Override
		public OverflowSequenceListBuilderBuilder readGroup(ReadGroup readGroup)
		{
			this.readGroup = readGroup;
			return this;
		}

		@Override
		public OverflowSequenceListBuilder finish()
		{
			// A maximum below 1 is rejected by the built builder's constructor, so this call
			// throws IllegalArgumentException.
			return new OverflowSequenceListBuilderImpl(maxSequenceListLength, threaded, readGroup);
		}
	}

	private static class OverflowSequenceListByReadGroupBuilderBuilderImpl implements OverflowSequenceListByReadGroupBuilderBuilder
	{
		private int maxSequenceListLength = Integer.MAX_VALUE - 1;
		/**
		 * Empty by default; each twin builder passes this name to ListKind.update when it finishes
		 * its lists.
		 */
		private String name = "";

		@Override
		public OverflowSequenceListByReadGroupBuilderBuilder name(String name)
		{
			this.name = name;
			return this;
		}

		@Override
		public OverflowSequenceListByReadGroupBuilderBuilder maxSequenceListLength(int maxSequenceListLength)
		{
			this.maxSequenceListLength = maxSequenceListLength;
			return this;
		}

		@Override
		public OverflowSequenceListByReadGroupBuilder finish()
		{
			return new OverflowSequenceListByReadGroupBuilderImpl(maxSequenceListLength, name);
		}
	}
}
