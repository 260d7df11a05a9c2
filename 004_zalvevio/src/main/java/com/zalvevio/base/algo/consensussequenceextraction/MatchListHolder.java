/*
 * Pairs a MatchList with the SymbolSource it describes, and refuses to build unless the list, its
 * global alignment and the source are all non-null. A static helper creates an empty match list
 * for a source, sized to the source length and told whether the source is non-linear. Instances
 * come only through the static of factory, and the holder takes part in cleanup through
 * Cleanupable.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

final class MatchListHolder implements Cleanupable {
	public final MatchList matchList;
	public final SymbolSource symbolSource;
	private boolean usageIncreased = false;

	static MatchList createMatchList(final SymbolSource source) 
	{
		try {
			// The builder receives the source length and the negation of isLinear. finish declares
			// InterruptedException even when given NullActivity, hence the catch.
			return FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(source.getLength(), !source.isLinear()).finish(NullActivity.INSTANCE);
		} catch (InterruptedException ex) {
			// Rewraps the exception as unchecked so callers need not declare InterruptedException.
			throw new RuntimeException("NullActivity threw InterruptedException! how is this even possible?", ex);
		}
	}

	private MatchListHolder(final MatchList matchList, final SymbolSource symbolSource) {
		if(matchList == null) {
			throw new IllegalArgumentException("matchlist can not be null!");
		}
		final GlobalAlignment globalAlignment = matchList.getGlobalAlignment();
		if(globalAlignment == null) {
			throw new IllegalArgumentException("global alignment can not be null!");
		}
		if(symbolSource == null) {
			throw new IllegalArgumentException("reference sequence can not be null!");
		}
		this.matchList = matchList;
		this.symbolSource = symbolSource;
	}

	static MatchListHolder of(MatchList diffs, SymbolSource symbolSource) {
		return new MatchListHolder(diffs, symbolSource);
	}

	@Override
	public void cleanup() {
		if(usageIncreased) {
			matchList.increaseUsage();
			matchList.decreaseUsage();
		}
	}
}
