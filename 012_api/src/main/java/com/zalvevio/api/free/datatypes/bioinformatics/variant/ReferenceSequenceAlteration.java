package com.zalvevio.api.free.datatypes.bioinformatics.variant;

/**
 * Represents a sequence alteration relative to a reference sequence.
 */
public interface ReferenceSequenceAlteration 
{
}
