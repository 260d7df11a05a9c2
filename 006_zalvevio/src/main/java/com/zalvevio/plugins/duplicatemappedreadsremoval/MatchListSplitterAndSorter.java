/*
 * Splits a match list into separate disk-backed lists, one per read group and read kind (paired or
 * single, first read forward or reversed). Each list is then sorted by logical start position so
 * that candidate duplicates sit next to each other. process() must run before getReadListsOfType.
 * It streams every match once, adds it to the first builder that accepts its read group and kind,
 * then flushes and sorts each list. Progress is split 20% for the split and 80% among the sorts,
 * weighted by list size. The finished lists belong to this object and are released by cleanup,
 * which also runs if processing is interrupted.
 */
package com.zalvevio.plugins.duplicatemappedreadsremoval;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.util.umi.BarcodeTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class MatchListSplitterAndSorter implements Cleanupable
{
    /**
     * Filled only by process(), in builder order: for each type, the read groups first and then
     * the list for matches without a group.
     */
    private final List<MatchListForDeduplication> readLists = new ArrayList<>();
    private final MatchList matchList;
    private final Activity activity;

    /**
     * Creates an instance that will process the specified match list.
     *
     * @param matchList match list to be processed
     * @param activity the activity to use for reporting progress and for checking for cancellation
     */
    public MatchListSplitterAndSorter(MatchList matchList, Activity activity)
    {
        this.matchList = matchList;
        this.activity = activity;
    }

    /**
     * Run the split-sort operation on the match list
     */
    public void process() throws InterruptedException, AlgoException {
        List<MatchListForDeduplicationBuilder> outputLists = null;
        try {
            outputLists = setupOutputLists();
            int matchCount = matchList.getMatchCount();
            int matchNum = 0;
            Activity filterMapping = activity.getChildActivity(0.2);
            for (ScatteredLocalAlignment match : matchList) {
                int rg = match.getReadGroupIndex();
                // Index 0 means the match has no read group. Other values are one-based positions
                // in getReadGroups, so index 3 maps to element 2.
                ReadGroup readGroup = rg == 0 ? null : matchList.getReadGroups().get(rg - 1);
                // The four type filters exclude each other, so at most one builder per read group
                // accepts a given match.
                for (MatchListForDeduplicationBuilder outputList : outputLists) {
                    if (outputList.addMatch(match, readGroup)) {
                        // We found the list that the read fit into, so we don't need to check the rest.
                        break;
                    }
                }
                matchNum++;
                // The mask is zero only when matchNum is a multiple of 65536, for example 65536 or
                // 131072.
                if ((matchNum & 0xFFFF) == 0) // a cheap way to only report every 64K matches
                {
                    filterMapping.setProgress(matchNum, matchCount);
                }
            }
            // Marks the split as finished, because the last partial chunk of matches is never
            // reported by the mask check.
            filterMapping.setProgress(1.);
            for (MatchListForDeduplicationBuilder outputList : outputLists) {
                // Each sort gets a share of the progress proportional to the size of its list.
                int size = outputList.list.size();
                // The product 0.8 * size is a double before it is divided, so there is no integer
                // truncation. For example, 250,000 of 1,000,000 matches gives a share of 0.2.
                Activity sortActivity = activity.getChildActivity(0.8 * size / matchCount);
                readLists.add(outputList.finish(sortActivity));
                sortActivity.setProgress(1.);
            }
        } catch (InterruptedException ie) {
            // On interruption, the builders' buffers and any lists already finished are released
            // before the exception is rethrown.
            if (outputLists != null) {
                outputLists.forEach(MatchListForDeduplicationBuilder::cleanup);
            }
            cleanup();
            throw ie;
        }
    }

    /**
     * Creates one builder per read group for each type, plus one per type for ungrouped matches.
     * With n read groups this gives 4 * (n + 1) builders, grouped by type in enum order.
     */
    private List<MatchListForDeduplicationBuilder> setupOutputLists()
    {
        List<MatchListForDeduplicationBuilder> matchLists = new ArrayList<>();
        for (ReadListType type : ReadListType.values()) {
            for (ReadGroup readGroup : matchList.getReadGroups()) {
                matchLists.add(new MatchListForDeduplicationBuilder(readGroup, type));
            }
            matchLists.add(new MatchListForDeduplicationBuilder(null, type));
        }
        return matchLists;
    }

    /**
     * Get all the IoLists with the requested read orientation.
     *
     * @param type The orientation of the reads to get.
     * @return The read lists with matches only of the given type.
     */
    public List<MatchListForDeduplication> getReadListsOfType(ReadListType type) throws AlgoException
    {
        // Returns a new list that keeps builder order; it is empty until process() has run.
        return readLists.stream().filter(x -> x.type == type).collect(Collectors.toList());
    }

    @Override
    public void cleanup()
    {
        for (MatchListForDeduplication readList : readLists) {
            readList.cleanup();
        }
    }

    static boolean isLeftR1(PairedEndLocalAlignment pela)
    {
        // The left mate counts as R1 when it carries the FIRST_SEGMENT flag; otherwise the right
        // mate is R1.
        return pela.getLeftLocalAlignment().hasFlag(AlignmentFlag.FIRST_SEGMENT);
    }
    
    private static boolean isR1Reversed(ScatteredLocalAlignment match)
    {
        // For a pair, the orientation of whichever mate is R1 decides. A single read uses its own
        // orientation.
        if (match instanceof PairedEndLocalAlignment) {
            PairedEndLocalAlignment pela = (PairedEndLocalAlignment) match;
            boolean leftIsR1 = isLeftR1(pela);
            if (leftIsR1) {
                return ReverseTools.isLeftReversed(pela);
            } else {
                return ReverseTools.isRightReversed(pela);
            }
        } else {
            return ReverseTools.isReversed(match);
        }
    }

    /**
     * Each type pairs the filter that selects its matches with the comparator used both to sort
     * its lists and, in markDuplicateReads, to decide when reads share a position.
     */
    enum ReadListType
    {
        PAIRED_R1_REVERSED(
                sla -> sla instanceof PairedEndLocalAlignment && isR1Reversed(sla),
                getPairedEndReadComparator()
        ),
        PAIRED_R1_FORWARD(
                sla -> sla instanceof PairedEndLocalAlignment && !isR1Reversed(sla),
                getPairedEndReadComparator()
        ),
        SINGLE_REVERSED(
                sla -> !(sla instanceof PairedEndLocalAlignment) && isR1Reversed(sla),
                getSingleEndReadComparator()
        ),
        SINGLE_FORWARD(
                sla -> !(sla instanceof PairedEndLocalAlignment) && !isR1Reversed(sla),
                getSingleEndReadComparator()
        );
        private final Predicate<ScatteredLocalAlignment> filter;
        private final Comparator<ScatteredLocalAlignment> comparator;

        ReadListType(Predicate<ScatteredLocalAlignment> filter, Comparator<ScatteredLocalAlignment> comparator)
        {
            this.filter = filter;
            this.comparator = comparator;
        }

        public boolean isPaired() {
            return this == PAIRED_R1_FORWARD || this == PAIRED_R1_REVERSED;
        }

        public Comparator<ScatteredLocalAlignment> getComparator()
        {
            return comparator;
        }
    }

    /**
     * Single reads are ordered only by R1 logical start, so two reads starting at the same
     * position compare as 0 and are grouped together.
     */
    public static Comparator<ScatteredLocalAlignment> getSingleEndReadComparator()
    {
        return (a,b) -> Integer.compare(getLogicalR1StartPosition(a), getLogicalR1StartPosition(b));
    }

    public static Comparator<ScatteredLocalAlignment> getPairedEndReadComparator()
    {
        // Pairs are ordered by R1 start, with ties broken by R2 start. For example, (100, 350)
        // sorts before (100, 400), and only equal values in both positions give 0.
        return (a, b) -> {
            int compare = Integer.compare(getLogicalR1StartPosition(a), getLogicalR1StartPosition(b));
            if (compare != 0) {
                return compare;
            }
            return Integer.compare(getLogicalR2StartPosition(a), getLogicalR2StartPosition(b));
        };
    }

    public static int getLogicalR1StartPosition(ScatteredLocalAlignment match)
    {
        return BarcodeTools.getLogicalStartPosition(match, 1);
    }

    public static int getLogicalR2StartPosition(ScatteredLocalAlignment match)
    {
        return BarcodeTools.getLogicalStartPosition(match, 2);
    }

    /**
     * Gathers the matches for one type and read-group pair through a buffer into a disk-backed
     * list. finish() must be called after the last addMatch.
     */
    private static class MatchListForDeduplicationBuilder implements Cleanupable
    {
        private final DefaultIoList<ScatteredLocalAlignment> list;
        private final IoListBuffer<ScatteredLocalAlignment> buffer;
        private final ReadListType type;
        private final ReadGroup readGroup;

        public MatchListForDeduplicationBuilder(ReadGroup rg, ReadListType type)
        {
            list = new DefaultIoList<>();
            buffer = new IoListBuffer<>(list);
            readGroup = rg;
            this.type = type;
        }

        boolean addMatch(ScatteredLocalAlignment sla, ReadGroup readGroup) {
            // A match is accepted only if this builder's group matches the given group (null for
            // ungrouped matches) and the type filter passes. A true result tells process() to stop
            // searching.
            if (Null.equals(this.readGroup, readGroup) && type.filter.test(sla)) {
                buffer.add(sla);
                return true;
            }
            return false;
        }

        MatchListForDeduplication finish(Activity sortActivity) throws InterruptedException {
            // Flushes first, so matches still held in the buffer are written to the list before it
            // is sorted.
            buffer.flush();
            list.sort(type.comparator, sortActivity);
            return new MatchListForDeduplication(list, type, readGroup);
        }

        @Override
        public void cleanup()
        {
            // Releases only the buffer. The list itself is handed over in finish() and released by
            // MatchListForDeduplication.
            buffer.cleanup();
        }
    }

    /**
     * Holds one sorted list together with its type and read group, and owns that list until
     * cleanup.
     */
    static class MatchListForDeduplication implements Cleanupable {
        private final DefaultIoList<ScatteredLocalAlignment> list;
        private final ReadListType type;
        private final ReadGroup readGroup;

        public MatchListForDeduplication(DefaultIoList<ScatteredLocalAlignment> list, ReadListType type, ReadGroup readGroup)
        {
            this.list = list;
            this.type = type;
            this.readGroup = readGroup;
        }

        public DefaultIoList<ScatteredLocalAlignment> getList()
        {
            return list;
        }

        public ReadGroup getReadGroup()
        {
            return readGroup;
        }

        @Override
        public void cleanup()
        {
            list.cleanup();
        }
    }
}
