/*
 * Forwards name, symbols and quality scores to the read returned by getDelegate, calling
 * getDelegate afresh for each access.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public abstract class DelegatingClonotypeRead implements ClonotypeRead {
	
	protected abstract ClonotypeRead getDelegate();

	@Override
	public String getName() {
		return getDelegate().getName();
	}

	@Override
	public byte[] getSymbols() {
		return getDelegate().getSymbols();
	}

	@Override
	public byte[] getQualityScores() {
		return getDelegate().getQualityScores();
	}
	
}
