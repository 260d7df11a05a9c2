/*
 * Appends sequences to an existing sequence list by passing every call to one SequenceListBuffer
 * created over that list.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;

/**
 * See {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender}
 */
final class SequenceListAppenderImpl implements SequenceListAppender {
	private final SequenceListBuffer buffer;

	public SequenceListAppenderImpl(final AbstractSequenceList sequenceList) {
		// Each appender gets its own buffer, so appenders for the same list do not share buffered
		// sequences.
		buffer = new SequenceListBuffer(sequenceList);
	}

	@Override
	public void addSequence(BasicSequence sequence) {
		buffer.addSequence(sequence);
	}

	@Override
	public void flush() {
		// Delegates to the buffer's own flush.
		buffer.flush();
	}

	public int getSequenceCount() {
		return buffer.getSequenceCount();
	}
}
