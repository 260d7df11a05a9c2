package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.base.algo.alignment.AlignmentScoring;

import java.util.List;
import java.util.SortedSet;

/**
 * A task that scores one pair of sequences and adds the result to a shared sorted set.
 */
class ScoredMatchCollector implements Runnable{

final AlignmentEngine engine;
final SortedSet matchSet;
final int iIndex;
final List[]wordLists;
final Sequence iSequence1;
final Object[]iSequences2;
final int jIndex;
final AlignmentScoring wordMatcher;

	/**
	 * iIndex comes from the last argument, i, and jIndex from j.
	 */
	ScoredMatchCollector(final AlignmentEngine engine,
			final SortedSet iMatchSet,
			final List[] iWordList1, final Sequence iSequence1,
			final Object[] iSequences2, final int j,
			final AlignmentScoring wordMatcher, final int i) {
		this.engine=engine;
		this.matchSet=iMatchSet;
		this.wordLists=iWordList1;
		this.iSequence1=iSequence1;
		this.iSequences2=iSequences2;
		this.jIndex=j;
		this.wordMatcher=wordMatcher;
		this.iIndex=i;
	}
	public void run() {
		// Stores the score negated, so a larger score gives a smaller first value. jIndex also
		// picks the second sequence from iSequences2.
		matchSet.add(new TripleInt(-AlignmentEngine.scoreWordMatch(engine,wordLists,iSequence1.getLength(),iSequences2[jIndex],wordMatcher),jIndex,iIndex));
	}
}
