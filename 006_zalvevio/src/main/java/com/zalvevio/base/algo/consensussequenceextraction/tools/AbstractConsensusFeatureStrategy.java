/*
 * Turns a column-by-column walk over a consensus alignment into a list of features for one
 * consensus sequence. A caller passes each column to readNext, which asks the subclass's
 * shouldAnnotatePosition whether that column belongs to a feature. The first matching column opens
 * a feature and records its start in consensus, reference and alignment coordinates. The next
 * non-matching column closes it through the subclass's createFeature, which adds the result to
 * featureList. The open flag, the three start fields and featureList are state shared with
 * subclasses, which also flush and reset it in endOfCurrentConsensusSequence.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractConsensusFeatureStrategy implements ConsensusFeatureStrategy {

    protected final MatchIntersectionStatistics statistics;
    protected final GlobalAlignment alignment;
    protected final SymbolSource reference;
    /**
     * Collects the features finished so far for the current consensus sequence; the subclasses
     * shown hand out a copy and clear it at the end of each sequence.
     */
    protected final List<Feature> featureList = new ArrayList<>();
    /*
     Indicate whether this feature is in a sustained period with the same condition,
     meaning that it is able to remember consecutive characters.
     */
    protected boolean open = false;

    /**
     * We want the feature annotation to point out the start of the feature in the consensus, the aligned reference and
     * the main reference sequence; this therefore keeps track of the begginning of the feature in all majorly used
     * sequences in the algorithm
     */
    protected int consensusStart;
    protected int referenceStart;
    protected int alignmentStart;

    /**
     * Longest alignment span, in columns, whose reference symbols are written out in full;
     * getAnnotationSequenceStr shortens longer spans.
     */
    private static final int ANNOTATION_SYMBOLS_MAX_LENGTH = 100;
    private static final String REFERENCE_REGION_ANNOTATION_KEY = "Reference position";

    /**
     * Shared by the subclasses so that the conflict and deletion features label their reference
     * region under the same key.
     */
    public static final ClcKeyValue getReferenceRegionAnnotation(Region r) {
        return new ClcKeyValue(REFERENCE_REGION_ANNOTATION_KEY, r.toUserString());
    }

    /**
     * Starts a new feature at the given position unless one is already open, recording where it begins in the
     * consensus, the reference and the alignment.
     *
     * @param alignmentPosition
     * @param consensusPosition
     * @param statisticsPosition
     * @param consensus
     */
    private void openIfClosed(int alignmentPosition, int consensusPosition, int statisticsPosition,
            ImmutableConsensusComputation consensus) {
        // Returning early keeps the starts of a run pinned to its first column while later
        // matching columns arrive.
        if (open) {
            return;
        }
        consensusStart = consensusPosition;
        referenceStart = alignment.getMainPosition(true, alignmentPosition);
        // A negative result from getMainPosition is turned into a position by bitwise complement,
        // so -6 becomes 5 and the reference start is never negative.
        if (referenceStart < 0) {
            referenceStart = ~referenceStart;
        }
        alignmentStart = alignmentPosition;
        open = true;
    }

    AbstractConsensusFeatureStrategy(MatchIntersectionStatistics matchStatistics,
            SymbolSource referenceSequence,
            GlobalAlignment globalAlignmnet,
            ExtractConsensusSequenceParameterInterpreter parameters) {
        this.statistics = matchStatistics;
        this.reference = referenceSequence;
        this.alignment = globalAlignmnet;

    }

    /**
     * Called once per alignment column, in order. A matching column opens a feature or extends an
     * open one, and any other column ends an open one, so a feature's end is the first column
     * after its run.
     */
    @Override
    public void readNext(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus) {
        if (shouldAnnotatePosition(positionInAlignment, positionInConsensus, positionInStatistics, consensus)) {
            openIfClosed(positionInAlignment, positionInConsensus, positionInStatistics, consensus);
        } else {
            closeIfOpen(positionInAlignment, positionInConsensus, positionInStatistics, consensus);
        }
    }

    @Override
    public abstract List<Feature> endOfCurrentConsensusSequence(int positionInAlignment, int positionInConsensus, int positionInStatistics);

    /**
     * Returns the reference residue byte at an alignment column, or -1 when getMainPosition
     * reports a negative index there. A fresh residue iterator is positioned for each call, so
     * columns can be read in any order.
     */
    byte readReferenceAtAlignmentPosition(int alignmentPosition) {
        int referenceIndex = alignment.getMainPosition(true, alignmentPosition);
        if (referenceIndex < 0) {
            return -1;
        }
        BulkByteIterator referencebbi = reference.getResidueIterator();
        referencebbi.moveTo(referenceIndex);

        return referencebbi.next();
    }

    /**
     * Ends the current run: the subclass builds the feature from the stored starts and the current
     * positions, which are those of the first non-matching column. Clearing open then lets the
     * next matching column start a new feature.
     */
    private void closeIfOpen(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus) {
        if (open) {
            featureList.add(createFeature(positionInAlignment, positionInConsensus, positionInStatistics, consensus));
            open = false;
        }
    }

    protected abstract boolean shouldAnnotatePosition(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus);

    /**
     * Gives, as text, the reference symbols under alignment columns from alignmentStart up to but
     * not including alignmentEnd. A span longer than 100 columns is shortened to its first 50 and
     * last 50 columns, joined by "...": for columns 10 to 250 that is columns 10–59, then 200–249.
     * A span of exactly 100 columns is written in full.
     */
    protected String getAnnotationSequenceStr(int alignmentStart, int alignmentEnd) {
        Alphabet alphabet = reference.getAlphabet();
        if (alignmentEnd - alignmentStart > ANNOTATION_SYMBOLS_MAX_LENGTH) {
            int halfLength = ANNOTATION_SYMBOLS_MAX_LENGTH / 2;
            byte[] firstSymbols = getReferenceSymbolsFromAlignment(alignmentStart, alignmentStart + halfLength);
            byte[] lastSymbols = getReferenceSymbolsFromAlignment(alignmentEnd - halfLength, alignmentEnd);
            String firstSymbolsStr = AlphabetTools.convertToString(firstSymbols, alphabet);
            String lastSymbolsStr = AlphabetTools.convertToString(lastSymbols, alphabet);
            return firstSymbolsStr + "..." + lastSymbolsStr;
        } else {
            return AlphabetTools.convertToString(
                    getReferenceSymbolsFromAlignment(alignmentStart, alignmentEnd),
                    alphabet);
        }

    }

    /**
     * Reads one reference byte per alignment column in the half-open range. A reversed range
     * yields an empty array, and equal start and end give an empty array through the zero-length
     * allocation.
     */
    private byte[] getReferenceSymbolsFromAlignment(int alignmentStart, int alignmentEnd) {
        if (0 > alignmentEnd - alignmentStart) {
            return new byte[0];
        }
        byte[] symbols = new byte[alignmentEnd - alignmentStart];
        int symbolsIndex = 0;
        for (int alignmentIndex = alignmentStart;
                alignmentIndex < alignmentEnd;
                alignmentIndex++) {
            symbols[symbolsIndex++] = readReferenceAtAlignmentPosition(alignmentIndex);
        }
        return symbols;
    }

    protected abstract Feature createFeature(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus);
}
