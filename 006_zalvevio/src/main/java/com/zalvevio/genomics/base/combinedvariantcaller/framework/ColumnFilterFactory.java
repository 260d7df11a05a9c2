/*
 * Configures and produces column filters: reports round count and gap need, takes a mapping index,
 * is initialised with two positions and an uncoverage flag, exposes a result, and copies itself.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;

public interface ColumnFilterFactory {

	public int getRoundCount();
	
	public boolean requireOneGap();
	
	public void setMappingIndex(int mappingIndex);
	
	public ColumnFilter createColumnFilter();
	
	public void init(int pos, int pos2, boolean fullUncoverage);

	public IteratorResult getResult();
	
	public ColumnFilterFactory createCopy();
	
}
