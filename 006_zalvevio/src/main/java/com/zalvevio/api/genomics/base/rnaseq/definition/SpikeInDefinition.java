/*
 * Read-only view of one spike-in: its name and index.
 */
package com.zalvevio.api.genomics.base.rnaseq.definition;

public interface SpikeInDefinition {
	String getName();
	int getSpikeInIndex();
}
