package com.zalvevio.plugins.duplicatemappedreadsremoval;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.plugins.duplicatemappedreadsremoval.datatypes.SimpleProgressBarTool;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.iterators.CollatingIterator;

/**
 * Both counters are never reset, so they add up over every markDuplicateReads call made on the
 * same instance, for example one call per ReadListType.
 */
class DuplicateRemovalTools
{
    private long readsProcessed = 0;
    private int matchesProcessed = 0;

    /**
     * Iterate through the lists of sorted reads and detect possibly duplicated reads for one ReadListType.
     *
     * @param readListType The read list type that should be processed.
     * @param matchListForDeduplication The lists with reads that should be processed.
     * @param clusterBuilder The list where the reads without duplicates end up.
     * @param clusterBuilderDups The list where the reads with duplicates end up.
     * @param progress Receives the number of processed matches.
     * @param threshold The allowed distance between the start of reads, that should be considered for detecting duplicates.
     * @param duplicateStatusHandler Handles the duplicate status of the processed reads.
     * @throws InterruptedException If the user has cancelled the algorithm.
     */
    void markDuplicateReads(
            MatchListSplitterAndSorter.ReadListType readListType, List<MatchListSplitterAndSorter.MatchListForDeduplication> matchListForDeduplication,
            MatchConsumer clusterBuilder, MatchConsumer clusterBuilderDups,
            SimpleProgressBarTool progress, double threshold,
            DuplicateReadRemover.DuplicateStatusHandler duplicateStatusHandler) throws InterruptedException {
        // Position i in this array and iterator i in the merging iterator come from the same list
        // entry, so getIteratorIndex() below is a valid index into readGroups.
        ReadGroup[] readGroups = matchListForDeduplication.stream().map(MatchListSplitterAndSorter.MatchListForDeduplication::getReadGroup).toArray(ReadGroup[]::new);
        DuplicateReadRemover dupRemover = new DuplicateReadRemover(readGroups);
        Comparator<ScatteredLocalAlignment> comparator = readListType.getComparator();
        CollatingIterator<ScatteredLocalAlignment> mergingIterator = mergingIterator(matchListForDeduplication, comparator);
        ScatteredLocalAlignment lastRead = null;
        while (mergingIterator.hasNext()) {
            ScatteredLocalAlignment read = mergingIterator.next();
            int readGroupIndex = mergingIterator.getIteratorIndex();
            // Reads count as one position when the list type's comparator returns 0. Because every
            // input list is sorted by this same comparator, equal reads arrive back to back.
            if (lastRead != null && comparator.compare(lastRead, read) != 0) {
                // The read starts a new position, so the reads collected so far are processed first.
                dupRemover.processIndices(threshold, clusterBuilder, clusterBuilderDups, duplicateStatusHandler);
            }
            // Only collects the read; duplicates are decided later in processIndices, once the
            // whole position group is known.
            dupRemover.processRead(read, readGroupIndex);
            lastRead = read;
            // The post-increment means progress gets the count before this read, so the first call
            // reports 0.
            progress.completedReads(matchesProcessed++);
            if (read instanceof PairedEndLocalAlignment) {
                // We want the total number of reads.
                readsProcessed += 2;
            } else {
                readsProcessed++;
            }
        }
        // Processes the last position group, which the loop never reaches because no later read
        // follows it. This also runs when no reads were read at all.
        dupRemover.processIndices(threshold, clusterBuilder, clusterBuilderDups, duplicateStatusHandler);
    }

    /**
     * Create an iterator that merges all the supplied lists (read groups in one read list type).
     *
     * @param lists The lists to merge.
     * @param comparator The order of the elements.
     * @return A merged iterator that returns the elements of the different lists in order.
     */
    private CollatingIterator<ScatteredLocalAlignment> mergingIterator(List<MatchListSplitterAndSorter.MatchListForDeduplication> lists, Comparator<ScatteredLocalAlignment> comparator)
    {
        // The merged order is only correct if every added iterator is already sorted by this
        // comparator.
        CollatingIterator<ScatteredLocalAlignment> mergeIterator = new CollatingIterator<>(comparator);
        for (MatchListSplitterAndSorter.MatchListForDeduplication matchList : lists) {
            mergeIterator.addIterator(matchList.getList().iterator());
        }
        return mergeIterator;
    }

    public long getReadsProcessed()
    {
        return readsProcessed;
    }

    public int getMatchesProcessed()
    {
        return matchesProcessed;
    }
}
