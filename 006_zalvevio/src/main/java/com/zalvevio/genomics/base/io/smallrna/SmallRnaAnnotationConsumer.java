/*
 * Collects the hits reported by the annotate builder into an IoList through an IoListBuffer,
 * numbering each from 0 in the order it arrives. finish must be called before the list is read,
 * and cleanup empties it.
 */
package com.zalvevio.genomics.base.io.smallrna;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

/**
 * Accumulates feature annotation hits one by one, returning a list of them all
 */
public class SmallRnaAnnotationConsumer implements Cleanupable {

	private final IoList<SmallRnaMatch> list;
	private final IoListBuffer<SmallRnaMatch> buffer;
	/**
	 * Arrival counter stored in each match, so MATCH_INDEX_COMPARATOR can restore call order.
	 */
	private int index = 0;

	public SmallRnaAnnotationConsumer() {
		super();

		list = new DefaultIoList<SmallRnaMatch>();
		buffer = new IoListBuffer<SmallRnaMatch>(list);
	}

	public void addMatch(String featureId, SmallRnaMatchScorer.Score score,
			CasBuilder.MatchInfo matchInfo, int mismatches) {
		buffer.add(new SmallRnaMatch(featureId, score, mismatches, matchInfo,
				index++));
	}

	public IoList<SmallRnaMatch> finish() {
		// Entries still held in the buffer reach the list only after this flush.
		buffer.flush();

		return list;
	}

	@Override
	public void cleanup() {
		list.clear();
	}

}
