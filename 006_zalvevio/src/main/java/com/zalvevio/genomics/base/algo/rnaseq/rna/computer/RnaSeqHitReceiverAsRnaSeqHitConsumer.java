/*
 * Forwards alignment hits to a RnaSeqHitReceiver, wrapping each one as a RnaSeqHit and dropping
 * unmapped hits and hits with too many alignments. The wrapper chooses sequences from the read
 * type. It also splits the hit's gene index into a gene index or a spike-in index by comparing it
 * with the offset from SpikeInOffsetProvider. That offset must already be fixed when index getters
 * are called on a hit whose gene index is set, so those calls belong after reference preparation
 * has ended.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.api.genomics.base.rnaseq.hit.RnaSeqHit;
import com.zalvevio.api.genomics.base.rnaseq.hit.RnaSeqHitReceiver;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.GeneStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.HitTypeTools;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.ReadsType;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqHitConsumer;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TranscriptStat;

class RnaSeqHitReceiverAsRnaSeqHitConsumer implements RnaSeqHitConsumer{

	private final RnaSeqHitReceiver hitReceiver;
	private final SpikeInOffsetProvider spikeInOffsetProvider;

	public RnaSeqHitReceiverAsRnaSeqHitConsumer(RnaSeqHitReceiver hitReceiver, SpikeInOffsetProvider spikeInOffsetProvider){
		this.hitReceiver = hitReceiver;
		this.spikeInOffsetProvider = spikeInOffsetProvider;
	}

	@Override
	public void onHit(MultiAlignMatchResult match, ReadsType readsType, HitTypeTools.HitTypeInfo info, int count, GeneStat gene, TranscriptStat transcript) {
		HitTypeTools.HitTypeDetailed hitType = info.hitType;
		// Dropped hits never reach the receiver, so no RnaSeqHit is built for them.
		if (isIgnore(hitType)){
			return;
		}

		RnaSeqHit hit = new RnaSeqHitImpl(match, readsType, info, count);
		hitReceiver.onHit(hit);
	}

	private static boolean isIgnore(HitTypeTools.HitTypeDetailed hitType) {
		switch (hitType){
			case TOO_MANY_HITS:
			case UNMAPPED:
				return true;
			case SHARED_GENE:
			case SHARED_GENE_SHARED_TRANSCRIPT:
			case SHARED_GENE_UNIQUE_TRANSCRIPT:
			case SHARED_INTERGENIC:
			case UNIQUE_GENE:
			case UNIQUE_GENE_SHARED_TRANSCRIPT:
			case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
			case UNIQUE_INTERGENIC:
				return false;
			// Any hit type not listed above fails loudly, so a new constant must be classified
			// here before it can be used.
			default:
				throw new IllegalArgumentException("Unexpected hit type " + hitType);
		}
	}

	private class RnaSeqHitImpl implements RnaSeqHit {
		private final MultiAlignMatchResult multiAlignMatch;
		private final ReadsType type;
		private final HitTypeTools.HitTypeInfo info;
		private final int count;

		public RnaSeqHitImpl(MultiAlignMatchResult match, ReadsType type, HitTypeTools.HitTypeInfo info, int count) {
			super();
			this.multiAlignMatch = match;
			this.type = type;
			this.info = info;
			this.count = count;
		}

		@Override
		public BasicSequence getSequence() {
			RnaSeqMatchInfo match = info.match;
			// Broken pairs count as paired, so their main sequence is still taken as the first of
			// the pair.
			if (isPaired()){
				return multiAlignMatch.getSequenceFirstOfPair(match);
			} else {
				return multiAlignMatch.getSequenceSingleRead(match);
			}
		}

		@Override
		public BasicSequence getSequenceMate() {
			if (!isPaired()){
				throw new IllegalStateException("This method can only be called for paired reads");
			}

			// The mate uses its own match info from matchPair, not the match used for the first
			// read.
			RnaSeqMatchInfo matchPair = info.matchPair;
			return multiAlignMatch.getSequenceSecondOfPair(matchPair);
		}

		@Override
		public BasicSequence getSequenceWithBarcode() {
			return multiAlignMatch.getSequenceWithBarcode();
		}

		@Override
		public boolean isPaired() {
			switch (type){
				case PAIRED:
				case BROKEN:
					return true;
				case SINGLE:
					return false;
				default:
					throw new IllegalArgumentException("Unexpected type " + type);
			}
		}

		@Override
		public boolean isBrokenPair() {
			return ReadsType.BROKEN == type;
		}

		@Override
		public Integer getGeneIndex() {
			// Returns info.geneIndex unchanged for non-spike-ins, so it can still be null when the
			// hit has no gene.
			if (!isSpikeIn())
				return info.geneIndex;
			else
				return null;
		}

		@Override
		public Integer getTranscriptIndex() {
			if (!isSpikeIn())
				return info.transcriptIndex;
			else
				return null;
		}

		@Override
		public Integer getSpikeInIndex() {
			if (isSpikeIn()){
				Integer geneIndex = info.geneIndex;
				int spikeInOffset = spikeInOffsetProvider.getSpikeInOffset();
				// With offset 8, a hit on gene index 9 reports spike-in index 1.
				return geneIndex - spikeInOffset;
			} else {
				return null;
			}
		}

		/**
		 * Gene indices at or above the offset are spike-ins and lower ones are genes. A missing
		 * gene index counts as not a spike-in and is the only case that skips reading the offset.
		 */
		private boolean isSpikeIn() {
			SpikeInOffsetProvider.assertSeparateGeneAndSpikeIns();
			Integer geneIndex = info.geneIndex;
			if (geneIndex == null){
				return false;
			} else if (geneIndex < spikeInOffsetProvider.getSpikeInOffset()){
				return false;
			} else {
				return true;
			}
		}

		@Override
		public int getCount() {
			return count;
		}

	}
}
