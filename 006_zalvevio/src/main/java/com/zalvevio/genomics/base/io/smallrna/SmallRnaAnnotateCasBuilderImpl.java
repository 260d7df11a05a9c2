/*
 * For each read not already marked in the shared flag array, gathers its alignments, keeps those
 * with the lowest scorer score, then the lowest sub-score among them, and sends each survivor to
 * the consumer with the read's sequence string. Reads are walked by a cursor over the files
 * registered through addReadFile, so those must be added before any match arrives. Each read's
 * alignments must come in order, numbered 0 to count - 1, or as one addNoMatch call. readIndex
 * counts reads across both calls and indexes the flag array. Reference and metadata callbacks are
 * accepted but ignored.
 */
package com.zalvevio.genomics.base.io.smallrna;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasIteratorProvider;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Annotates small rna
 * 
 */
public class SmallRnaAnnotateCasBuilderImpl implements
		SmallRnaAnnotateCasBuilder {

	private final List<CasMetaDataBuilder.FileInfo> readFileInfos;

	private final MatchCasBuilder.FileListCursor<BasicSequence> readCursor;

	private final SmallRnaMatchScorer scorer;

	private final int mismatchesAllowed;
	/**
	 * Indexed by readIndex; reads already true on entry are skipped, and each read kept here is
	 * set true once its last alignment arrives.
	 */
	private final IoArray.Session.Boolean alreadyMapped;

	private final SmallRnaAnnotationConsumer consumer;

	/**
	 * Alignments of the current read only; cleared at each read's first alignment.
	 */
	private final List<MatchInfo> matchInfos;

	/**
	 * Sequence of the current read; its string becomes the match's featureId in the consumer.
	 */
	private BasicSequence currentMatch;

	private int readIndex;

	private int mappedCount;

	public SmallRnaAnnotateCasBuilderImpl(

			CasIteratorProvider<BasicSequence> readIteratorProvider,
			IoArray.Session.Boolean alreadyMapped,

			SmallRnaMatchScorer scorer,
			SmallRnaAnnotationConsumer consumer,

			int mismatchesAllowed,

			TemporaryObjectManager tmpObjectManager) {

		readFileInfos = new ArrayList<CasMetaDataBuilder.FileInfo>();
		readCursor = new MatchCasBuilder.FileListCursor<BasicSequence>(readFileInfos,
				readIteratorProvider);

		matchInfos = new ArrayList<CasBuilder.MatchInfo>();

		this.scorer = scorer;

		this.alreadyMapped = alreadyMapped;
		this.mismatchesAllowed = mismatchesAllowed;
		this.consumer = consumer;
	}

	public int getMappedCount() {
		return mappedCount;
	}

	public void addMatch(MatchInfo matchInfo) throws IOException,
			PersistenceException {
		// Read before the flag may be set below, so every alignment of one read sees the same
		// value.
		final boolean ignore = alreadyMapped.get(readIndex);

		// Alignment 0 starts a new read, so the cursor moves here to stay in step with readIndex.
		if (matchInfo.getAlignmentNumber() == 0) {
			currentMatch = readCursor.next();
			matchInfos.clear();
		}

		if (!ignore)
			matchInfos.add(matchInfo);

		// True on the read's last alignment: with count 3, numbers 0, 1, 2 arrive and 2 + 1 == 3
		// triggers it.
		if (matchInfo.getAlignmentNumber() + 1 == matchInfo.getAlignmentCount()) {

			if (!ignore) {
				mappedCount++;
				alreadyMapped.set(readIndex, true);

				addMatches(matchInfos);
			}

			readIndex++;
		}
	}

	/**
	 * An unaligned read still uses up one cursor entry and one index, but its flag is left
	 * unchanged.
	 */
	public void addNoMatch() throws IOException, PersistenceException {
		readCursor.next();
		readIndex++;
	}

	public void addReferenceFile(CasMetaDataBuilder.FileInfo fileInfo) throws IOException,
			PersistenceException {
	}

	public void addReference(ReferenceInfo referenceInfo) throws IOException,
			PersistenceException {
	}

	public void addReadFile(CasMetaDataBuilder.FileInfo readFileInfo) throws IOException {
		readFileInfos.add(readFileInfo);
	}

	public void setMatchCount(long matchCount) {
	}

	public void setProgramName(String programName) {
	}

	public void setProgramParameters(String programParameters) {
	}

	public void setProgramVersion(String programVersion) {
	}

	public void setReferenceCount(int referenceCount) {
	}

	public void setScoringScheme(CasMetaDataBuilder.ScoringSchemeInfo ssInfo) {
	}

	/**
	 * Scratch lists reused for every read to avoid allocating per call.
	 */
	private final List<MatchInfo> bestScoringMatches = new ArrayList<MatchInfo>();
	private final List<MatchInfo> bestSubScoringMatches = new ArrayList<MatchInfo>();

	/**
	 * Two rounds of keep-the-lowest with ties kept: scores 3, 1, 1 leave the two 1s, and
	 * sub-scores 5, 2 among those leave one match.
	 */
	private void addMatches(List<MatchInfo> matches) {
		int bestScore = Integer.MAX_VALUE;
		final int n = matches.size();
		for (int i = 0; i < n; i++) {
			final MatchInfo match = matches.get(i);
			final int startPos = getStartPosition(match);
			final int endPos = getEndPosition(match);

			final int score = scorer.getScore(startPos, endPos,
					match.getReferenceNumber()).score;

			if (score < bestScore) {
				bestScoringMatches.clear();
				bestScoringMatches.add(match);
				bestScore = score;
			} else if (score == bestScore) {
				bestScoringMatches.add(match);
			}
		}

		int bestSubScore = Integer.MAX_VALUE;
		bestSubScoringMatches.clear();
		final int n1 = bestScoringMatches.size();
		for (int i = 0; i < n1; i++) {
			final MatchInfo match = bestScoringMatches.get(i);
			final int startPos = getStartPosition(match);
			final int endPos = getEndPosition(match);
			final int subScore = scorer.getSubScore(startPos, endPos,
					match.getReferenceNumber());
			if (subScore < bestSubScore) {
				bestSubScoringMatches.clear();
				bestSubScoringMatches.add(match);
				bestSubScore = subScore;
			} else if (subScore == bestSubScore) {
				bestSubScoringMatches.add(match);
			}
		}

		// Every kept match is reported with the shared best score, converted by fromScore, which
		// throws for values outside 0 to 10.
		for (MatchInfo match : bestSubScoringMatches) {
			consumer
					.addMatch(currentMatch.getString(),
							SmallRnaMatchScorer.Score.fromScore(bestScore),
							match, mismatchesAllowed);
		}
	}

	private static final int getStartPosition(MatchInfo match) {
		return match.getReferencePosition();
	}

	/**
	 * Walks the match codes, moving past matched runs and hops; other codes leave the position
	 * unchanged. From position 100, code 0x13 adds 19 + 1 to give 120.
	 */
	private static final int getEndPosition(MatchInfo match) {
		int start = match.getReferencePosition();
		final byte data[] = match.getMatchData();
		for (int i = 0; i < data.length; i++) {
			final int code = 0xFF & data[i];
			if (code < 0x80) {
				// Code n ≤ 127: 'Sequence match of length n + 1 nucleotides'
				start += code + 1;
			} else if (code >= 0xC0 && code < 0xFF) {
				// Code n ≥ 192: 'Hopping relative to match start of n − 191
				// nucleotides'
				start += code - 191; // hopping
			}
		}
		return start;
	}

}
