/*
 * Builds a copy of an assembly cluster in which reference gap columns that too few matches cover
 * are removed from every match. AlignmentValues reads the global alignment once: a coverage count
 * per gap, the main and match start and end columns, and per-column residue flags for the
 * reference and each match. filterInsertions turns the percentage threshold into a coverage cutoff
 * and collects the gap positions below it. It then hands each match to AlignmentCopier, which
 * walks the columns and rebuilds that match's symbols and local alignment. The builder makes a new
 * cluster and a consensus is installed on it. The public entry point caches AlignmentValues per
 * selection key and adds the CDR3 feature to a rebuilt cluster.
 */
package com.zalvevio.api.genomics.base.immune.alignment.editor;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentsForSequenceCluster;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.collections4.map.LRUMap;
import org.eclipse.collections.api.list.primitive.MutableBooleanList;
import org.eclipse.collections.api.list.primitive.MutableByteList;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.factory.primitive.BooleanLists;
import org.eclipse.collections.impl.factory.primitive.ByteLists;
import org.eclipse.collections.impl.factory.primitive.IntSets;

/** Creates new sequence clusters by editing existing clusters. */
public class FilteredSequenceClusterCreator
{

    /** Whether end gaps are included when reading positions from the global alignment. */
    private static final boolean INCLUDE_ENDS = false;

    /** Implements a simple LRU cache of alignment values. */
    private final LRUMap<AlignmentsSelection.Key, AlignmentValues> alignmentValuesCache = new LRUMap<>(100);

    /**
     * Filters insertions in {@code unfiltered} in relation to CDR3 alignments in {@code selection} so that
     * insertions are kept if they have coverage above {@code insertionThreshold}.
     * CDR3 features in the result will match features in the CDR3 alignments.
     *
     * @param selection alignments that determine which insertions are kept.
     * @param unfiltered sequence cluster to filter; result may be this cluster if no filtering happens.
     * @param insertionThreshold threshold in percentages, between 0 and 100.
     * @return new filtered sequence cluster based on {@code unfiltered}, or a reference to {@code unfiltered} if no
     *         filtering took place.
     */
    public AssemblySequenceCluster filterInsertions(
        AlignmentsSelection selection,
        AssemblySequenceCluster unfiltered,
        double insertionThreshold)
    {
        AlignmentsSelection.Key selectionKey = selection.getKey();
        // The cache is keyed by the selection key alone. On a hit, the values computed from the
        // cluster passed on an earlier call with an equal key are reused, and unfiltered is read
        // only on a miss.
        AlignmentValues alignmentValues = getAlignmentValues(selectionKey, unfiltered);

        // The check below relies on identity: the three-argument overload returns this same
        // instance when there are no gaps or none fall below the cutoff, so only a newly built
        // cluster reaches the CDR3 step.
        AssemblySequenceCluster filtered = filterInsertions(unfiltered, insertionThreshold, alignmentValues);

        if (filtered != unfiltered)
        {
            AlignmentsForSequenceCluster alignments = selection.getAlignments();
            // Passing false means a CDR3 length difference between the consensus and the
            // alignments returns quietly, while a symbol mismatch at equal length still throws
            // IllegalStateException.
            SequenceClusterFromAlignmentsCreator.addCdr3Feature(alignments, filtered, false);
        }

        return filtered;
    }

    private AlignmentValues getAlignmentValues(
        AlignmentsSelection.Key selectionKey,
        AssemblySequenceCluster unfiltered)
    {
        // LRUMap holds at most 100 entries and evicts the least recently used one when full, so an
        // evicted key is recomputed here.
        AlignmentValues cached = alignmentValuesCache.get(selectionKey);
        if (cached != null)
            return cached;

        // The constructor throws before put when a match has other than one child alignment or the
        // widths disagree, so nothing is cached for a failed cluster.
        AlignmentValues alignmentValues = new AlignmentValues(unfiltered);
        alignmentValuesCache.put(selectionKey, alignmentValues);
        return alignmentValues;
    }

    /** Removes insertions from {@code unfiltered} based on the specified threshold and returns the resulting cluster. */
    static AssemblySequenceCluster filterInsertions(AssemblySequenceCluster unfiltered, double insertionThreshold)
    {
        // In this uncached variant, AlignmentValues is rebuilt on every call and no CDR3 feature
        // is added to the result.
        AlignmentValues alignmentValues = new AlignmentValues(unfiltered);
        return filterInsertions(unfiltered, insertionThreshold, alignmentValues);
    }

    private static AssemblySequenceCluster filterInsertions(
        AssemblySequenceCluster unfiltered,
        double insertionThreshold,
        AlignmentValues alignmentValues)
    {
        if (alignmentValues.gapCoverage.length == 0)
        {
            // no gaps, no insertions to remove; return cluster as-is
            return unfiltered;
        }

        GlobalAlignment globalAlignment = unfiltered.getGlobalAlignment();
        int[] gaps = globalAlignment.getGaps();
        double maxCoverage = globalAlignment.getMaxCoverage();

        // The threshold is a percentage of the highest coverage. For example, 20 with maxCoverage
        // 50 gives a cutoff of 10: a gap covered by 9 matches is removed, and one covered by 10 is
        // kept because the test is strictly less than.
        double insertionCoverageThreshold = insertionThreshold * maxCoverage / 100.;
        MutableIntSet gapsToRemove = IntSets.mutable.empty();

        // gapCoverage was filled in getGaps() order, so index i pairs a count with its gap. The
        // set stores the gap positions, not the indices, because AlignmentCopier tests column
        // numbers against it.
        for (int i = 0; i < gaps.length; i++)
        {
            if (alignmentValues.gapCoverage[i] < insertionCoverageThreshold)
            {
                gapsToRemove.add(gaps[i]);
            }
        }

        if (gapsToRemove.isEmpty())
        {
            // no gaps below insertion threshold; return cluster as-is
            return unfiltered;
        }

        FactoryManager factoryManager = FactoryManager.getInstance();
        SequenceFactory sequenceFactory = factoryManager.getSequenceFactory();
        // Columns are removed only where the reference has a gap, so the reference symbols are
        // copied unchanged, and its name is reused for the new cluster.
        Sequence referenceAsSequence = unfiltered.getMainSequence();
        Sequence copiedReference = sequenceFactory.createSequence(referenceAsSequence);

        SequenceClusterFactory sequenceClusterFactory = factoryManager.getSequenceClusterFactory();
        SequenceClusterBuilder clusterBuilder = sequenceClusterFactory.createBuilder(copiedReference);

        // matchIndex selects both the match and its row in AlignmentValues, so the values must
        // describe this same cluster.
        for (int matchIndex = 0; matchIndex < unfiltered.getMatchCount(); matchIndex++)
        {
            BasicSequence matchSequence = unfiltered.getMatch(matchIndex).getBasicSequence();
            copy(gapsToRemove, clusterBuilder, matchIndex, matchSequence, alignmentValues);
        }

        AssemblySequenceCluster filtered;
        filtered = clusterBuilder.createUnsortedCluster(referenceAsSequence.getName());

        try
        {
            // The consensus is installed after building, voting on unambiguous symbols, with end
            // gaps excluded through INCLUDE_ENDS.
            SequenceClusterConsensusTools.installConsensus(
                filtered,
                ConflictResolutionMode.VOTE_UNAMBIGUOUS,
                INCLUDE_ENDS,
                NullActivity.INSTANCE);
        }
        catch (InterruptedException e)
        {
            // The checked InterruptedException is turned into an unchecked IllegalStateException,
            // so callers need not declare it.
            throw new IllegalStateException("Unexpected interrupted-exception");
        }

        return filtered;
    }

    private static void copy(
        IntSet gapsToRemove,
        SequenceClusterBuilder clusterBuilder,
        int matchIndex,
        BasicSequence matchSequence,
        AlignmentValues alignmentValues)
    {
        // The copier publishes its results through updatedMatchSequence and updatedBla, which are
        // set only when copy has run.
        AlignmentCopier copier = new AlignmentCopier(alignmentValues, matchIndex, matchSequence);
        copier.copy(gapsToRemove);
        clusterBuilder.addMatch(copier.updatedMatchSequence, 0, copier.updatedBla);
    }

    /**
     * Per-match worker holding the column bounds and residue flags taken from AlignmentValues. The
     * main residue array is shared by every copier built from the same values and is only read
     * here.
     */
    private static class AlignmentCopier
    {
        private final int mainStartPosition;
        private final int mainEndPosition;
        private final boolean[] mainResidues;

        private final int matchStartPosition;
        private final int matchExtraBases;
        private final int matchEndPosition;
        private final boolean[] matchResidues;

        private final BasicSequence matchSequence;

        // output values
        private BasicLocalAlignment updatedBla;
        private BasicSequence updatedMatchSequence;

        private AlignmentCopier(AlignmentValues values, int matchIndex, BasicSequence matchSequence)
        {
            this(values.mainStartPosition,
                values.mainEndPosition,
                values.mainResidues,
                values.matchStartPosition[matchIndex],
                values.matchExtraBases[matchIndex],
                values.matchEndPosition[matchIndex],
                values.matchResidues[matchIndex],
                matchSequence);
        }

        private AlignmentCopier(int mainStartPosition, int mainEndPosition,
            boolean[] mainResidues,
            int matchStartPosition, int matchExtraBases, int matchEndPosition,
            boolean[] matchResidues,
            BasicSequence matchSequence)
        {
            this.mainStartPosition = mainStartPosition;
            this.mainEndPosition = mainEndPosition;
            this.mainResidues = mainResidues;

            this.matchStartPosition = matchStartPosition;
            this.matchExtraBases = matchExtraBases;
            this.matchEndPosition = matchEndPosition;
            this.matchResidues = matchResidues;

            this.matchSequence = matchSequence;
        }

        /**
         * Walks every alignment column once, counting the reference and match residues passed so
         * far. A column is dropped when the reference has a gap there and the column is in
         * gapsToRemove, and a match symbol in a dropped column is skipped. Kept columns inside
         * both alignment ranges, where at least one side has a residue, form the new local
         * alignment, while match symbols outside those ranges are still kept.
         */
        private void copy(IntSet gapsToRemove)
        {
            FactoryManager factoryManager = FactoryManager.getInstance();
            SequenceFactory sequenceFactory = factoryManager.getSequenceFactory();
            SequenceClusterFactory sequenceClusterFactory = factoryManager.getSequenceClusterFactory();

            MutableBooleanList updatedMainResidues = BooleanLists.mutable.empty();
            MutableBooleanList updatedMatchResidues = BooleanLists.mutable.empty();
            MutableByteList updatedMatchSymbols = ByteLists.mutable.empty();

            // The value -1 means no aligned column has been kept yet; the first kept aligned
            // column fixes both starts.
            int blaMainStartPosition = -1;
            int blaMatchStartPosition = -1;

            int indexInMain = 0;
            int indexInMatch = 0;

            // The bound is the full alignment width with end gaps. AlignmentValues has already
            // checked that every match residue array has this same length.
            int matchLength = mainResidues.length;
            byte[] symbols = matchSequence.getSymbols();

            // The first matchExtraBases symbols stay out of the column walk, which indexes
            // matchSymbols from zero. They are put back in front after the loop.
            byte[] extraBases = Arrays.copyOfRange(symbols, 0, matchExtraBases);
            byte[] matchSymbols = Arrays.copyOfRange(symbols, matchExtraBases, symbols.length);
            boolean copiedLast = false;

            // Example: main flags T T F T, match flags T T T T, gapsToRemove {2}, and both ranges
            // covering all four columns. Columns 0, 1 and 3 are kept, giving symbols s0 s1 s3 and
            // three true flags on each side. s2 in column 2 is skipped because indexInMatch still
            // advances past it.
            for (int i = 0; i < matchLength; i++)
            {
                boolean copyAlignmentPosition = true;
                if (!mainResidues[i] && gapsToRemove.contains(i))
                {
                    // gap position; copy or reject?
                    copyAlignmentPosition = false;
                }

                boolean isAligned = true;
                if (i < mainStartPosition || i < matchStartPosition)
                {
                    // position before current alignment start
                    isAligned = false;
                }

                if (i >= mainEndPosition || i >= matchEndPosition)
                {
                    // position after current alignment end
                    isAligned = false;
                }

                // Once every symbol has been used, the trailing columns outside the alignment have
                // nothing left to copy, so the walk ends.
                if (!isAligned && indexInMatch >= matchSymbols.length)
                {
                    // outside the alignment and all match symbols are consumed
                    break;
                }

                if (!mainResidues[i] && !matchResidues[i])
                {
                    // inside alignment, but both records have gaps; don't include this position
                    isAligned = false;
                }

                if (copyAlignmentPosition)
                {
                    if (isAligned)
                    {
                        updatedMainResidues.add(mainResidues[i]);
                        updatedMatchResidues.add(matchResidues[i]);

                        if (blaMainStartPosition < 0)
                        {
                            // first residue in this alignment
                            blaMainStartPosition = indexInMain;
                            // updatedMatchSymbols.size() never exceeds indexInMatch, since a
                            // symbol is added only in a column that also advances indexInMatch.
                            // The result is therefore the number of kept symbols before the start,
                            // which is the start in the filtered symbols before the extra bases
                            // are prepended.
                            blaMatchStartPosition = Math.min(indexInMatch, updatedMatchSymbols.size());
                        }
                    }

                    if (matchResidues[i])
                    {
                        // symbol should always be copied, even outside alignment
                        updatedMatchSymbols.add(matchSymbols[indexInMatch]);
                        copiedLast = true;
                    }
                }

                // The counters advance on the original flags whether or not the column was kept.
                // indexInMain counts reference residues, and indexInMatch always points at the
                // next unread symbol in matchSymbols.
                if (mainResidues[i])
                {
                    indexInMain++;
                }

                if (matchResidues[i])
                {
                    indexInMatch++;
                    copiedLast = false;
                }
            }

            // Putting the extra bases back at the front shifts every kept symbol by
            // matchExtraBases, and the BLA match start below adds the same offset.
            updatedMatchSymbols.addAllAtIndex(0, extraBases);

            if (copiedLast) indexInMatch++;
            // Symbols the walk never reached are appended unchanged; after the early break this
            // range is empty.
            updatedMatchSymbols.addAll(Arrays.copyOfRange(matchSymbols, indexInMatch, matchSymbols.length));

            // If no column was aligned, both starts remain -1, so the main start is -1 and the
            // match start becomes matchExtraBases - 1.
            updatedBla = sequenceClusterFactory.createBasicLocalAlignment(
                blaMainStartPosition,
                updatedMainResidues.toArray(),
                blaMatchStartPosition + matchExtraBases,
                updatedMatchResidues.toArray());

            // The rebuilt match is always typed as DNA and keeps the original name.
            updatedMatchSequence = sequenceFactory.createBasicSequence(
                matchSequence.getName(),
                updatedMatchSymbols.toArray(),
                AlphabetTools.DNATYPE);

            // Each feature loses its region: addFeature re-creates it with the same name and type
            // at a point derived from the new BLA's match start.
            for (Feature feature : IteratorTools.foreach(matchSequence.getFeatureIterator()))
            {
                SequenceClusterFromAlignmentsCreator.addFeature(updatedBla, updatedMatchSequence, feature);
            }

            for (Map.Entry<Object, Object> annotations : matchSequence.getAnnotations().entrySet())
            {
                updatedMatchSequence.addAnnotation(annotations.getKey(), annotations.getValue());
            }
        }
    }

    /**
     * Values read once from one cluster's global alignment and shared by every copier for that
     * cluster; the per-match arrays are indexed by match index.
     */
    private static class AlignmentValues
    {
        /**
         * Holds one count per entry of getGaps(), in the same order. The array is empty when there
         * are no gaps, which filterInsertions treats as nothing to filter.
         */
        private final double[] gapCoverage;

        private final int mainStartPosition;
        private final int mainEndPosition;
        /**
         * Holds one flag per alignment column, end gaps included; a flag is true where the
         * reference has a residue.
         */
        private final boolean[] mainResidues;

        private final int[] matchStartPosition;

        // Local alignments returned from create-sequence-cluster algorithm can have unaligned (head-) bases
        // included, so the distance from the start of the match BLA to the start of the global alignment may be
        // greater than zero.
        private final int[] matchExtraBases;

        private final int[] matchEndPosition;
        private final boolean[][] matchResidues;

        private AlignmentValues(AssemblySequenceCluster unfiltered)
        {
            gapCoverage = getGapCoverage(unfiltered);

            GlobalAlignment globalAlignment = unfiltered.getGlobalAlignment();
            // The bounds are read with INCLUDE_ENDS, which is false, while the residue arrays
            // below are built with end gaps included.
            mainStartPosition = globalAlignment.getMainStart(INCLUDE_ENDS);
            mainEndPosition = globalAlignment.getMainEnd(INCLUDE_ENDS);
            mainResidues = getMainResidues(globalAlignment);

            int matchCount = unfiltered.getMatchCount();

            matchStartPosition = new int[matchCount];
            matchExtraBases = new int[matchCount];

            matchEndPosition = new int[matchCount];
            matchResidues = new boolean[matchCount][];

            for (int matchIndex = 0; matchIndex < matchCount; matchIndex++)
            {
                ScatteredLocalAlignment match = unfiltered.getMatch(matchIndex);

                // Any child count other than one, including zero, throws here.
                if (match.getChildLocalAlignmentCount() != 1)
                {
                    throw new IllegalArgumentException(
                        "Cannot handle matches with more than one child alignment");
                }

                int matchStartPositionInBla = match.getChildLocalAlignment(0).getMatchStartPosition();

                matchStartPosition[matchIndex] = globalAlignment.getMatchStart(INCLUDE_ENDS, matchIndex);
                // For example, if the child BLA starts its match at 5 and the global alignment
                // gives a match start of 3, there are two extra bases. When the BLA start is not
                // greater, the entry keeps its default of 0.
                if (matchStartPositionInBla > matchStartPosition[matchIndex])
                    matchExtraBases[matchIndex] = matchStartPositionInBla - matchStartPosition[matchIndex];

                matchEndPosition[matchIndex] = globalAlignment.getMatchEnd(INCLUDE_ENDS, matchIndex);
                matchResidues[matchIndex] = getMatchResidues(matchIndex, globalAlignment);

                // AlignmentCopier walks the main and match arrays with one shared index, so
                // differing widths are rejected here.
                if (mainResidues.length != matchResidues[matchIndex].length)
                {
                    throw new IllegalStateException(
                        "Main and match residues do not agree in length, " +
                            mainResidues.length + "\t" + matchResidues[matchIndex].length);
                }
            }
        }

        /** Returns coverage per gap. */
        private static double[] getGapCoverage(AssemblySequenceCluster unfiltered)
        {
            GlobalAlignment globalAlignment = unfiltered.getGlobalAlignment();
            int[] gaps = globalAlignment.getGaps();

            if (gaps.length == 0)
            {
                return new double[0];
            }

            int matchCount = unfiltered.getMatchCount();
            double[] gapCoverage = new double[gaps.length];

            // Coverage counts matches, not symbols: each match adds 1 to a gap when it has a
            // residue at that position, so every value lies between 0 and the match count.
            for (int matchIndex = 0; matchIndex < matchCount; matchIndex++)
            {
                for (int gapIndex = 0; gapIndex < gaps.length; gapIndex++)
                {
                    int matchPosition = globalAlignment.getMatchPosition(INCLUDE_ENDS, matchIndex, gaps[gapIndex]);
                    if (matchPosition >= 0)
                    {
                        // match-record contains this gapped position; increment coverage
                        gapCoverage[gapIndex] += 1;
                    }
                }
            }

            return gapCoverage;
        }

        private static boolean[] getMainResidues(GlobalAlignment globalAlignment)
        {
            // The width and positions use end gaps included; a non-negative main position marks a
            // column where the reference has a residue.
            int length = globalAlignment.getLength(true);
            boolean[] residues = new boolean[length];
            Arrays.fill(residues, false);

            for (int alignmentPos = 0; alignmentPos < length; alignmentPos++)
            {
                int matchPosition = globalAlignment.getMainPosition(true, alignmentPos);
                residues[alignmentPos] = matchPosition >= 0;
            }

            return residues;
        }

        private static boolean[] getMatchResidues(int index, GlobalAlignment globalAlignment)
        {
            int length = globalAlignment.getLength(true);
            boolean[] residues = new boolean[length];

            for (int alignmentPos = 0; alignmentPos < length; alignmentPos++)
            {
                // A non-negative position marks a column where this match has a residue. The width
                // is the same as in getMainResidues, which the constructor checks.
                int matchPosition = globalAlignment.getMatchPosition(true, index, alignmentPos);
                residues[alignmentPos] = matchPosition >= 0;
            }

            return residues;
        }

    }
}
