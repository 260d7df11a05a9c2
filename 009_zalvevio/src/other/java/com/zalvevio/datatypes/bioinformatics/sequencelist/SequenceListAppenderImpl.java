package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;

/**
 * Implementation class for sequenceListAppender.
 */
final class SequenceListAppenderImpl implements SequenceListAppender {
	private final SequenceBlockBuffer buffer;

	/**
	 * Instantiate a sequenceListAppender.
	 */
	public SequenceListAppenderImpl( AbstractSequenceList list ) {		
		buffer = new SequenceBlockBuffer( list );
	}

	// JavaDoc inherited.
	public void addSequence( BasicSequence seq ) {
		buffer.addSequence( seq );
	}
	
	// JavaDoc inherited.
	public void flush() {
		buffer.flush();
	}
	
	/**
	 * Get the number of sequences added.
	 * 
	 * @return The number of sequences
	 */
	public int getSequenceCount() {
		return buffer.size();
	}

}
