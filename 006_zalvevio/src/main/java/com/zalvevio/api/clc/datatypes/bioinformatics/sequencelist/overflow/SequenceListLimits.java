package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow;

public class SequenceListLimits {
	/**
	 * Largest sequence list size: one below the int maximum.
	 */
	public static final int MAX_SEQUENCE_LIST_SIZE = Integer.MAX_VALUE - 1;
}
