/*
 * Turns ambiguous alignment columns into "Conflict" features, each carrying a key/value
 * description of how the conflict was resolved. The constructor fixes a resolution mode from the
 * parameters and the mapping statistics, then picks the matching describer. The shared machinery
 * calls processConflict for each column, and qualifying columns add a feature to the inherited
 * feature list. takeFeatures hands that list over and empties it, so each feature is returned
 * once.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;
import com.zalvevio.base.algo.consensussequenceextraction.ConsensusExtractor.ExtractionException;

import java.util.ArrayList;
import java.util.List;

public class ConflictResolvingConsensus extends FeatureExtractorBase {
	
	final private ConflictDescriber describer;
	final private ConflictResolutionMode resolutionMode;

	/**
	 * Each constant produces rows for one resolution mode: a two-row header (method and called
	 * symbol, then coverage), followed by one row per symbol present in the column.
	 */
	private enum ConflictDescriber {
		VOTE {
			@Override
			public List<ClcKeyValue> describe(ByteList list, int[] counts, int[] qcounts, Alphabet a, Symbol sym, int total) {
				List<ClcKeyValue> result = CreateList.of();
				addConflictHeader (result, ConflictResolutionMode.VOTE_QUALITY.getShortName(), 
					sym.getShortName(), total);
				for (int symIndex = 0; symIndex < list.size(); symIndex++) {
					Symbol sym2 = a.getSymbol(list.get(symIndex));
					// Counts are indexed one past the symbol code, so a symbol with code 2 reads
					// counts[3].
					ClcKeyValue row = new ClcKeyValue ("" + sym2.getShortName() + " count ", counts[list.get(symIndex) + 1]);
					result.add (row);
				}
				return result;
			}
		},
		VOTE_QUALITY {
			@Override
			public List<ClcKeyValue> describe(ByteList list, int[] counts, int[] qcounts, Alphabet a, Symbol sym, int total) {
				List<ClcKeyValue> result = CreateList.of();
				addConflictHeader (result, ConflictResolutionMode.VOTE_QUALITY.getShortName(), 
					sym.getShortName(), total);
				for (int symIndex = 0; symIndex < list.size(); symIndex++) {
					Symbol sym2 = a.getSymbol(list.get(symIndex));
					ClcKeyValue row = new ClcKeyValue ("" + sym2.getShortName() + " quality-count ", counts[list.get(symIndex) + 1]);
					result.add (row);
				}
				return result;
			}
		},
		IUPAC_CONSENSUS {
			@Override
			public List<ClcKeyValue> describe(ByteList list, int[] counts, int[] qcounts, Alphabet a, Symbol sym, int total) {
				List<ClcKeyValue> result = CreateList.of();
				addConflictHeader (result, ConflictResolutionMode.IUPAC_CONSENSUS.getShortName(), 
					sym.getShortName(), total);
				for (int symIndex = 0; symIndex < list.size(); symIndex++) {
					Symbol sym2 = a.getSymbol(list.get(symIndex));
					// The value shows frequency, then raw count: a count of 3 at a total of 12
					// gives "0.25 (3)". Because the division is done in double, a total of 0 gives
					// a non-finite ratio instead of an exception.
					ClcKeyValue row = new ClcKeyValue ("" + sym2.getShortName() + " frequency (count)", String.format("%1.2f (%d)", (double) counts[list.get(symIndex) + 1] / total, counts[list.get(symIndex) + 1]));
					result.add (row);
				}
				return result;
			}
		};
		
		private static void addConflictHeader(List<ClcKeyValue> list, String method, String resultSymbol, int total) {
			ClcKeyValue row1 = new ClcKeyValue ("Conflict resolution ", method + " called '" + resultSymbol + "'");
			ClcKeyValue row2 = new ClcKeyValue ("Coverage", total);
			list.add (row1);
			list.add (row2);
		}
		
		public abstract List<ClcKeyValue> describe(ByteList list, int[] counts, int[] qcounts, Alphabet a, Symbol sym, int total);
	}
	
	ConflictResolvingConsensus (MatchIntersectionStatistics mis, SymbolSource cid, GlobalAlignment gali, ExtractConsensusSequenceParameterInterpreter params)
	throws ExtractionException {
		super (mis, cid, gali, params);
		// Every path either assigns resolutionMode or throws, which is what lets both final fields
		// be set here. VOTE becomes VOTE_QUALITY only when the user asked for quality scores and
		// the statistics actually carry them; otherwise it becomes VOTE_UNAMBIGUOUS.
		switch (params.conflictHandling.get()) {
		case VOTE:
			if (params.useQualityScore.get() && statistics.useQualityScores()) {
				resolutionMode = ConflictResolutionMode.VOTE_QUALITY;
			} else {
				resolutionMode = ConflictResolutionMode.VOTE_UNAMBIGUOUS;
			}
			break;
		case AMBIGUITY_CODE:
			resolutionMode = ConflictResolutionMode.IUPAC_CONSENSUS;
			break;
		default:
			// Any other conflict-handling choice aborts construction, reporting the choice's name.
			throw new ExtractionException (params.conflictHandling.get().getName());
		}
		// Maps the chosen mode to its describer; every mode except the two vote modes falls to
		// IUPAC_CONSENSUS.
		if (resolutionMode == ConflictResolutionMode.VOTE_UNAMBIGUOUS) {
			describer = ConflictDescriber.VOTE;
		} else if (resolutionMode == ConflictResolutionMode.VOTE_QUALITY) {
			describer = ConflictDescriber.VOTE_QUALITY;
		} else {
			describer = ConflictDescriber.IUPAC_CONSENSUS;
		}
	}

	public static final String CONFLICT_FEATURE_NAME = "Conflict";

	@Override
	protected Feature createFeature (int alignmentPosition, int realPosition,
		int symbol, MatchColumn counts) {
		// Features are produced only through processConflict, so this path is rejected.
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean processConflict(int alignmentPosition, int realPosition,
			int symbol, MatchColumn column) {

		// A column is skipped when its position has no match coverage or holds at most one
		// distinct symbol. Both branches clear continuing and return false.
		if (!statistics.getMatchCoverage().get(realPosition) || column.getSymbols().size() <= 1) {
			continuing = false;
			return false;
		}
		Alphabet a = source.getAlphabet();
		List <ClcKeyValue> description = describer.describe(column.getSymbols(), column.getCounts(),
				column.getQualityCounts(), a, a.getSymbol(column.getConsensusSymbol()), 
				statistics.getMatchTotals().get(realPosition));
		Region feature = new Region (realPosition, realPosition + 1);
		// The feature is placed twice: on realPosition, and on the corresponding main-sequence
		// position, whose region is added to the description.
		mainPosition = alignment.getMainPosition(true, alignmentPosition);
		int gEnd = mainPosition + 1;
		// a negative position encodes the insertion point as its complement
		if (mainPosition < 0) gEnd = mainPosition = ~mainPosition;
		Region gFeature = new Region (mainPosition, gEnd);
		description.add (describeRegion(gFeature));
		features.add(new Feature (CONFLICT_FEATURE_NAME, feature, FeatureTypes.CONFLICT, description));
		continuing = false;
		return false;
	}

	@Override
	public List<Feature> takeFeatures(int row, int pos, int symbol) {
		// Copies the list before clearing so the caller's list is unaffected by later additions.
		// The row, pos and symbol arguments are ignored.
		List<Feature> result = new ArrayList<Feature>(features);
		features.clear();
		return result;
	}

}
