/*
 * Adds a one-column conflict feature at each alignment column whose match-coverage bit is set and
 * where more than one symbol was seen. Each feature carries annotations that explain how the
 * conflict was resolved. Unlike the other strategies, it never keeps a run open:
 * shouldAnnotatePosition builds and stores the feature itself and returns false. readNext
 * therefore falls through to closeIfOpen with open already cleared, and createFeature is never
 * reached. The constructor chooses the resolution mode once from the parameters, which decides the
 * annotation builder, and endOfCurrentConsensusSequence hands out the stored features and clears
 * them.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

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

import java.util.ArrayList;
import java.util.List;

public class ConflictFeatureStrategy extends AbstractConsensusFeatureStrategy {

    private final ConflictAnnotationBuilder conflictAnnotationBuilder;
    private final ConflictResolutionMode crm;

    public static final String CONFLICT_FEATURE = "Conflict";

    ConflictFeatureStrategy(MatchIntersectionStatistics matchStatistics,
            SymbolSource referenceSequence,
            GlobalAlignment globalAlignmnet,
            ExtractConsensusSequenceParameterInterpreter parameters) throws ConsensusGenerator.UnsuportedConflictResolutionModeException {
        super(matchStatistics, referenceSequence, globalAlignmnet, parameters);
        // VOTE becomes quality-weighted voting only when the parameters ask for quality scores and
        // the statistics carry them; otherwise it is plain voting. AMBIGUITY_CODE maps to IUPAC
        // consensus. Any other choice throws UnsuportedConflictResolutionModeException, so no
        // strategy is built.
        switch (parameters.conflictHandling.get()) {
            case VOTE:
                this.crm = (parameters.useQualityScore.get() && statistics.useQualityScores())
                        ? ConflictResolutionMode.VOTE_QUALITY
                        : ConflictResolutionMode.VOTE_UNAMBIGUOUS;
                break;
            case AMBIGUITY_CODE:
                this.crm = ConflictResolutionMode.IUPAC_CONSENSUS;
                break;
            default:
                throw new ConsensusGenerator.UnsuportedConflictResolutionModeException(parameters.conflictHandling.get().getName());
        }
        // Each resolution mode gets the builder of the same name, so the header of each conflict
        // annotation names the mode in use.
        this.conflictAnnotationBuilder = (this.crm == ConflictResolutionMode.VOTE_UNAMBIGUOUS)
                ? ConflictAnnotationBuilder.VOTE
                : (this.crm == ConflictResolutionMode.VOTE_QUALITY)
                ? ConflictAnnotationBuilder.VOTE_QUALITY
                : ConflictAnnotationBuilder.IUPAC_CONSENSUS;

    }

    @Override
    protected boolean shouldAnnotatePosition(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus) {
        // Only columns whose match-coverage bit is set and where at least two distinct symbols
        // were seen are reported. The consensus symbol index is turned into a Symbol through the
        // reference alphabet for the header.
        if (statistics.getMatchCoverage().get(positionInStatistics) && consensus.getSymbolsSeen().size() > 1) {
            Alphabet alphabet = reference.getAlphabet();
            List<ClcKeyValue> annotations = conflictAnnotationBuilder.buildAnnotations(consensus.getSymbolsSeen(),
                    consensus.getResidueCountsColumn(),
                    consensus.getResidueQualityCountsColumn(),
                    alphabet, alphabet.getSymbol(consensus.getConsensusSymbolIndex()),
                    statistics.getMatchTotals().get(positionInStatistics));
            Region region = new Region(positionInConsensus, positionInConsensus + 1);
            // This overwrites the shared referenceStart field, which here serves only to build
            // this one feature's reference region.
            referenceStart = alignment.getMainPosition(true, positionInAlignment);
            int referenceEnd = referenceStart + 1;
            // A negative main position is complemented, so -6 becomes 5, and the reference region
            // then starts and ends at that point instead of covering one residue.
            if (referenceStart < 0) {
                referenceStart = ~referenceStart;
                referenceEnd = referenceStart;
            }
            Region referenceRegion = new Region(referenceStart, referenceEnd);
            annotations.add(getReferenceRegionAnnotation(referenceRegion));
            featureList.add(new Feature(CONFLICT_FEATURE,
                    region,
                    FeatureTypes.CONFLICT,
                    annotations));
        }
        // Clearing open and returning false keeps the base class from ever opening a run, which is
        // why createFeature can throw.
        open = false;
        return false;
    }

    @Override
    protected Feature createFeature(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus) {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the annotation list for one conflict column: a header with the mode's short name, the
     * called consensus symbol and the coverage, then one entry per symbol seen.
     */
    private enum ConflictAnnotationBuilder {

        VOTE {
            @Override
            public List<ClcKeyValue> buildAnnotations(ByteList symbolsSeen, int[] residueCounts, int[] residueQualityCounts, Alphabet alphabet, Symbol consensusSymbol, int coverage) {
                List<ClcKeyValue> annotations = CreateList.of();
                addHeader(annotations, ConflictResolutionMode.VOTE_UNAMBIGUOUS.getShortName(), consensusSymbol.getShortName(), coverage);
                for (int i = 0; i < symbolsSeen.size(); i++) {
                    // The count column is indexed one above the symbol index, so symbol index 0 is
                    // read from residueCounts[1].
                    annotations.add(new ClcKeyValue(
                            alphabet.getSymbol(symbolsSeen.get(i)).getShortName() + " count ",
                            residueCounts[symbolsSeen.get(i) + 1]));
                }
                return annotations;
            }

        },
        VOTE_QUALITY {
            @Override
            public List<ClcKeyValue> buildAnnotations(ByteList symbolsSeen, int[] residueCounts, int[] residueQualityCounts, Alphabet alphabet, Symbol consensusSymbol, int coverage) {
                List<ClcKeyValue> annotations = CreateList.of();
                addHeader(annotations, ConflictResolutionMode.VOTE_QUALITY.getShortName(), consensusSymbol.getShortName(), coverage);
                for (int i = 0; i < symbolsSeen.size(); i++) {
                    annotations.add(new ClcKeyValue(
                            alphabet.getSymbol(symbolsSeen.get(i)).getShortName() + " quality-count ",
                            residueCounts[symbolsSeen.get(i) + 1]));
                }
                return annotations;
            }

        },
        IUPAC_CONSENSUS {
            @Override
            public List<ClcKeyValue> buildAnnotations(ByteList symbolsSeen, int[] residueCounts, int[] residueQualityCounts, Alphabet alphabet, Symbol consensusSymbol, int coverage) {
                List<ClcKeyValue> annotations = CreateList.of();
                addHeader(annotations, ConflictResolutionMode.IUPAC_CONSENSUS.getShortName(), consensusSymbol.getShortName(), coverage);
                for (int i = 0; i < symbolsSeen.size(); i++) {
                    annotations.add(new ClcKeyValue(
                            alphabet.getSymbol(symbolsSeen.get(i)).getShortName() + " frequency (count)",
                            String.format("%1.2f (%d)",
                                    (double) residueCounts[symbolsSeen.get(i) + 1] / coverage,
                                    residueCounts[symbolsSeen.get(i) + 1]
                            )
                    ));
                }
                return annotations;
            }

        };

        /**
         * Puts the mode and the called symbol first, then the coverage, so each builder's list
         * opens with the same two entries.
         */
        private static void addHeader(List<ClcKeyValue> outputList, String name, String symbol, int coverage) {
            outputList.add(new ClcKeyValue("Conflict resolution ", name + " called '" + symbol + "'"));
            outputList.add(new ClcKeyValue("Coverage", coverage));
        }

        public abstract List<ClcKeyValue> buildAnnotations(ByteList symbolsSeen, int[] residueCounts, int[] residueQualityCounts, Alphabet alphabet, Symbol symbol, int coverage);
    };

    @Override
    public List<Feature> endOfCurrentConsensusSequence(int positionInAlignment, int positionInConsensus, int positionInStatistics) {
        // Returns a copy, so clearing the shared list readies the strategy for the next consensus
        // sequence without emptying the list the caller holds.
        List<Feature> l = new ArrayList<>(featureList);
        featureList.clear();
        return l;
    }

}
