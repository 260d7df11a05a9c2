package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

/**
 * An enumeration of the possible sequence types.
 * 
 */
public enum SequenceType {
	/**
	 * Matches both regular and special sequences.
	 */
	ALL, 
    /**
     * The special sequence type.
     */
    SPECIAL, 
    /**
     * The regular sequence type.
     */
    REGULAR;
	
}
