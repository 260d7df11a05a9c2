/*
 * Collects paired-end matches whose mate lies on a known contig, then hands each located pair to a
 * PairEndBrokenPairConsumer as two clusters and their two matches. addMatch must be called first.
 * Its first call binds the collector to one AssemblySequenceClusterSource and numbers that
 * source's clusters. Each accepted match is buffered as a compact record of indices and ids.
 * finish groups the records by pair id into slots, scans the mate contigs to build a sorted,
 * searchable list mapping located mates to their match positions, sorts the records, and emits
 * those whose slot was consumed.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairEndBrokenPairCollector;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssemblyBrokenPairCollector implements PairEndBrokenPairCollector {
    /**
     * Set by the first addMatch call; every later match must come from this same source object,
     * compared by identity.
     */
    private AssemblySequenceClusterSource source;
    /**
     * Maps each cluster's main sequence name to its position in source.getClusters(); if a name
     * repeats, the last position wins.
     */
    private Map<String, Integer> contigIndexByName = CreateMap.of();
    /**
     * Holds the same positions keyed by the main sequence's referenceNumber annotation, filled
     * only for clusters that carry that annotation.
     */
    private Map<Integer, Integer> contigIndexByReferenceNumber = CreateMap.of();
    /**
     * recordBuffer writes into records. Both stay null until the first addMatch, and finish
     * flushes the buffer before reading the list.
     */
    private IoListBuffer<PairedMatchRecord> recordBuffer;
    private IoList<PairedMatchRecord> records;


    /**
     * Returns true when the mate contig resolves and a record is buffered, and false when it does
     * not. Throws for a match outside an AssemblySequenceCluster, for a match from another source,
     * or for a contig that initClusters did not number. matchIndex is later passed to this
     * contig's getMatch, so it must be the match's index within its own cluster.
     */
    public boolean addMatch(ScatteredLocalAlignment alignment, int matchIndex) {
        final AssemblySequenceCluster cluster = getClusterOf(alignment);
        final AssemblySequenceClusterSource thisClusterSource = getSourceOf(alignment);
        // The source is bound on the first call only, so the name and number maps always describe
        // the one container all records refer to.
        if (source == null) {
            initClusters(thisClusterSource);
        } else if (source != thisClusterSource) {
            throw new IllegalArgumentException("Don't mix containers of matches");
        }

        final Integer myContigIndex = contigIndexByName.get(cluster.getMainSequence().getName());
        if (myContigIndex == null) {
            throw new IllegalArgumentException("Contig not in container");
        }

        // Resolve mate contig index.
        final Integer mateContigIndex = resolveMateContig(PairedEndInfoTools.getPairedEndAnnotation(alignment),
                myContigIndex);
        // A null result means neither the reference name nor the reference number named a known
        // contig, so the match is not recorded.
        if (mateContigIndex != null) {
            recordBuffer.add(new PairedMatchRecord(alignment, matchIndex, myContigIndex, mateContigIndex));
            return true;
        }
        return false;
    }

    /**
     * Numbers clusters by their position in getClusters(), the same order getCluster indexes
     * later, so the maps and getCluster agree. Example: clusters A, B, C get 0, 1, 2; if only B
     * carries referenceNumber 7, then 7 maps to 1.
     */
    private void initClusters(AssemblySequenceClusterSource newSource) {
        source = newSource;
        int i = 0;
        for (AssemblySequenceCluster cluster : (List<AssemblySequenceCluster>) (List) newSource.getClusters()) {
            final BasicSequence mainSequence = cluster.getMainSequence();
            contigIndexByName.put(mainSequence.getName(), i);
            if (mainSequence.hasAnnotation("referenceNumber")) {
                contigIndexByReferenceNumber.put((Integer) mainSequence.getAnnotation("referenceNumber"), i);
            }
            i++;
        }
        records = new DefaultIoList<>();
        recordBuffer = new IoListBuffer<>(records);
    }

    /**
     * Returns the number of pair slots left unconsumed, that is, pair ids for which no mate
     * alignment was met while scanning the mate contigs; only records of consumed slots are
     * emitted. Progress is split 44/26/30 between building the pair list, sorting and emitting.
     * The temporary pair list is disposed in the finally block even when a step throws.
     */
    public int finish(PairEndBrokenPairConsumer consumer, Activity activity) throws InterruptedException {
        // Flushing first makes every buffered record visible in records; recordBuffer is still
        // null when addMatch never ran.
        if (recordBuffer != null) {
            recordBuffer.flush();
        }
        // With no records there is nothing to pair, so no child activities are created and 0 is
        // returned.
        if (Null.isEmpty(records)) {
            return 0;
        }

        final Activity allocationActivity = activity.getChildActivity(0.44);
        final Activity sortActivity = activity.getChildActivity(0.26);
        final Activity emitActivity = activity.getChildActivity(0.3);

        final TemporaryObjectManager temporaryObjectManager = new TemporaryObjectManager();
        try {
            // Groups records by pair id. The first record of an id opens a slot holding its
            // alignment id, a second becomes the slot's other side, and a third would overwrite
            // that second. mateContigIndices gathers the contigs that must be scanned for mates.
            final Set<Integer> mateContigIndices = new HashSet<>();
            final Map<String, PairSlot> slotsById = new HashMap<>();
            for (PairedMatchRecord record : records) {
                mateContigIndices.add(record.getMateContigIndex());
                final String alignmentId = record.getPairId();
                if (slotsById.containsKey(alignmentId)) {
                    slotsById.get(alignmentId).addSecond(record.getAlignmentId());
                } else {
                    slotsById.put(alignmentId, new PairSlot(record.getAlignmentId()));
                }
            }

            final IoList<Pair<String, Integer>> idList = buildPairList(temporaryObjectManager,
                    allocationActivity, slotsById, mateContigIndices);
            // Must run after buildPairList, because that is where slots get marked consumed.
            final int resolvedCount = countResolvedPairs(slotsById);
            // The searcher compares only the id (left) of each pair, matching the sort done at the
            // end of buildPairList, which binary search depends on.
            final IoListSearcher<Pair<String, Integer>> searcher = IoListSearcher.createSearcher(
                    idList, Pair.leftComparator());
            sortRecords(sortActivity, idList, searcher);
            emitPairs(emitActivity, consumer, slotsById, idList, searcher);
            temporaryObjectManager.disposeCleanupable(idList);
            return resolvedCount;
        } finally {
            temporaryObjectManager.disposeAll();
        }
    }

    private int countResolvedPairs(Map<String, PairSlot> slots) {
        return (int) slots.values().stream().filter(PairSlot::isAvailable).count();
    }

    /**
     * Scans every alignment of each mate contig in ascending index order. For each alignment whose
     * pair id has a slot and for which findMate yields an id, it appends (that id, this
     * alignment's position in its cluster) and marks the slot consumed. Example: record A with
     * pair id p sits on contig 0 with its mate on contig 2. Scanning contig 2 meets alignment B
     * with pair id p at position 5, so findMate returns A and (A, 5) is added; emitPairs later
     * uses it to fetch B for A.
     */
    private IoList<Pair<String, Integer>> buildPairList(TemporaryObjectManager temporaryObjectManager, Activity activity,
                                                        Map<String, PairSlot> slotsById,
                                                        Set<Integer> mateContigIndices) throws
            InterruptedException {
        // 10/11 of this step's progress goes to scanning and the remaining 1/11 to the final sort
        // by id.
        final Activity mainActivity = activity.getChildActivity(10.0 / 11.0);
        final IoListBuffer<Pair<String, Integer>> idListBuffer = new IoListBuffer<>(new DefaultIoList<>());
        temporaryObjectManager.registerCleanupable(idListBuffer.getList());

        final List<Integer> indices = sortedClusterIndices(mateContigIndices);
        final long sequenceCount = totalSequenceCount(indices);

        for (Integer index : indices) {
            final AssemblySequenceCluster cluster = getCluster(index);
            final int alignmentCount = cluster.getMatchCount();
            // Each contig's share of the scan progress is its match count over the
            // regular-sequence total of all scanned contigs.
            final Activity clusterActivity = mainActivity.getChildActivity(alignmentCount / (double) sequenceCount);
            // slotKey counts every alignment, paired or not, so it always equals the alignment's
            // position in cluster iteration order.
            int slotKey = 0;
            for (Iterator<ScatteredLocalAlignment> iterator = cluster.iterator(); iterator.hasNext(); ) {
                ScatteredLocalAlignment alignment = iterator.next();
                if (PairedEndInfoTools.hasPairedEndAnnotation(alignment)) {
                    final PairedEndAnnotation annotation = PairedEndInfoTools.getPairedEndAnnotation(alignment);
                    if (annotation != null) {
                        // Check if we know the mate.
                        final String alignmentId = annotation.getPairId(alignment);
                        if (slotsById.containsKey(alignmentId)) {
                            final PairSlot slot = slotsById.get(alignmentId);
                            final String mateId;
                            // Marking consumed does not remove the slot, so later alignments with
                            // the same pair id still add entries whenever findMate returns an id.
                            if ((mateId = slot.findMate(alignment.getId())) != null) {
                                idListBuffer.add(Pair.of(mateId, slotKey));
                                slot.markConsumed();
                            }
                        }
                    }
                }
                slotKey++;
                clusterActivity.setProgress(slotKey, alignmentCount);
            }
        }

        // Prepare for searching the index map.
        idListBuffer.flush();
        final IoList<Pair<String, Integer>> list = idListBuffer.getList();
        final Activity sortActivity = activity.getChildActivity(1.0 / 11.0);
        list.sort(Pair.leftComparator(), sortActivity);
        return list;
    }

    private List<Integer> sortedClusterIndices(Set<Integer> mateContigIndices) {
        final ArrayList<Integer> list = new ArrayList<>(mateContigIndices);
        Collections.sort(list);
        return list;
    }

    /**
     * Sums regular sequence counts over the given contigs to form the denominator for per-contig
     * progress; a long holds totals beyond the int range.
     */
    private long totalSequenceCount(List<Integer> indices) {
        long sequenceCount = 0;
        for (Integer index : indices) {
            final AssemblySequenceCluster cluster = getCluster(index);
            sequenceCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, cluster);
        }
        return sequenceCount;
    }

    /**
     * Sorts records twice. The first pass orders by contig, mate contig and mainStart. The second
     * orders by contig, mate contig and the number stored in the pair list under each record's
     * pair id. The second pass gets 80% of this step's progress.
     */
    private void sortRecords(Activity activity, IoList<Pair<String, Integer>> idList, IoListSearcher<Pair<String, Integer>> searcher)
            throws InterruptedException {
        // Get the records in the right order.
        final Activity firstSortActivity = activity.getChildActivity(0.2);
        records.sort((Comparator<PairedMatchRecord>) (o1, o2) -> {
            // Sort primarily by main sequence index ...
            int result = o1.getContigIndex() - o2.getContigIndex();
            if (result != 0) {
                return result;
            }

            // ... then by mate sequence index ...
            result = o1.getMateContigIndex() - o2.getMateContigIndex();
            if (result != 0) {
                return result;
            }

            // ... then by main alignment start.
            return o1.getMainStart() - o2.getMainStart();
        }, firstSortActivity);

        final Activity secondSortActivity = activity.getChildActivity(0.8);
        records.sort((Comparator<PairedMatchRecord>) (o1, o2) -> {
            // Sort primarily by main sequence index ...
            int result = o1.getContigIndex() - o2.getContigIndex();
            if (result != 0) {
                return result;
            }

            // ... then by mate sequence index ...
            result = o1.getMateContigIndex() - o2.getMateContigIndex();
            if (result != 0) {
                return result;
            }

            // ... then by the index found in the looked-up pair list (-1 when absent).
            int leftNeighbour = searcher.binarySearch(Pair.of(o1.getPairId(), -1));
            int rightNeighbour = searcher.binarySearch(Pair.of(o2.getPairId(), -1));
            Integer leftNeighbourCount = leftNeighbour >= 0 ? idList.get(leftNeighbour).right() : -1;
            Integer rightNeighbourCount = rightNeighbour >= 0 ? idList.get(rightNeighbour).right() : -1;
            return leftNeighbourCount.compareTo(rightNeighbourCount);
        }, secondSortActivity);
    }

    /**
     * Walks the sorted records and skips any whose slot is still available. For each remaining
     * record it looks up the record's alignment id in the pair list to get the mate's match index
     * on the mate contig, then passes both clusters and both matches to the consumer. Progress
     * counts emitted records against all records.
     */
    private void emitPairs(Activity activity, PairEndBrokenPairConsumer consumer, Map<String, PairSlot> slotsById,
                           IoList<Pair<String, Integer>> idAndMatchMap, IoListSearcher<Pair<String, Integer>> searcher)
            throws InterruptedException {

        // -1 never equals a contig index, so the first emitted record loads both clusters. After
        // that a cluster is fetched only when its index changes, which the contig-then-mate-contig
        // sort keeps infrequent.
        int previousContigIndex = -1, previousMateContigIndex = -1;
        int count = 0;
        AssemblySequenceCluster contig = null, mateContig = null;
        for (PairedMatchRecord record : records) {
            if (!slotsById.get(record.getPairId()).isAvailable()) {
                if (previousContigIndex != record.getContigIndex()) {
                    previousContigIndex = record.getContigIndex();
                    contig = getCluster(previousContigIndex);
                }
                if (previousMateContigIndex != record.getMateContigIndex()) {
                    previousMateContigIndex = record.getMateContigIndex();
                    mateContig = getCluster(previousMateContigIndex);
                }
                final int mateMatchIndex = idAndMatchMap.get(searcher.binarySearch(Pair
                        .of(record.getAlignmentId(), -1))).right();
                consumer.consume(contig, contig.getMatch(record.getMatchIndex()), mateContig, mateContig.getMatch(mateMatchIndex));
                activity.checkStop();
                count++;
                activity.setProgress(count, records.size());
            }
        }
    }

    /**
     * Indexes by position in source.getClusters(), the numbering initClusters used for both contig
     * maps.
     */
    private AssemblySequenceCluster getCluster(int contigIndex) {
        return (AssemblySequenceCluster) source.getClusters().get(contigIndex);
    }

    /**
     * A cluster with no container object is taken as the source itself. Either way the object must
     * be an AssemblySequenceClusterSource, or the call throws.
     */
    private AssemblySequenceClusterSource getSourceOf(ScatteredLocalAlignment match) {
        final ClcObject matchCluster = getClusterOf(match);
        final ClcObject matchContainerObject = matchCluster.getContainerObject();
        final ClcObject sourceClcObject = (matchContainerObject == null ? matchCluster : matchContainerObject);
        if (sourceClcObject instanceof AssemblySequenceClusterSource) {
            return (AssemblySequenceClusterSource) sourceClcObject;
        }
        throw new IllegalArgumentException("Match is not part of AssemblySequenceCluster source, so mate can't be " +
                "found");
    }

    /**
     * The match's direct container must be an AssemblySequenceCluster; a null container or any
     * other type throws IllegalArgumentException.
     */
    private AssemblySequenceCluster getClusterOf(ScatteredLocalAlignment match) {
        final ClcObject matchCluster = match.getContainerObject();
        if (matchCluster == null) {
            throw new IllegalArgumentException("Match is not part of container, so mate can't be found");
        }

        if (matchCluster instanceof AssemblySequenceCluster) {
            return (AssemblySequenceCluster) matchCluster;
        }
        throw new IllegalArgumentException("Match is not pair of AssemblySequenceCluster");
    }

    /**
     * Version 2+ annotations try the reference name first: no name means the mate is on this same
     * contig, while an unknown name leaves null. Anything still unresolved falls back to the
     * reference number, where -1 again means this contig. Example: version 1 with number 7 mapped
     * to index 1 gives 1; version 2 with an unknown name and unmapped number 9 gives null.
     */
    private Integer resolveMateContig(PairedEndAnnotation pairedEndAnnotation, int myContigIndex) {
        Integer mateContigIndex = null;
        if (pairedEndAnnotation.getVersion() >= 2) {
            // Annotations from version 2 on may carry the reference sequence name.
            if (pairedEndAnnotation.getReferenceName() == null) {
                mateContigIndex = myContigIndex;
            } else {
                mateContigIndex = contigIndexByName.get(pairedEndAnnotation.getReferenceName());
            }
        }
        if (mateContigIndex == null) {
            if (pairedEndAnnotation.getReferenceNr() == -1) {
                mateContigIndex = myContigIndex;
            } else {
                mateContigIndex = contigIndexByReferenceNumber.get(pairedEndAnnotation.getReferenceNr());
            }
        }
        return mateContigIndex;
    }

    /**
     * Releases only the record list and leaves the buffer untouched; before any addMatch, records
     * is null and nothing happens.
     */
    public void cleanup() {
        if (records != null) {
            records.cleanup();
        }
    }

    /**
     * Tracks up to two alignment ids that share one pair id, and whether buildPairList met a mate
     * for them. The field pairId holds the alignment id of the first record seen for the pair.
     */
    private final static class PairSlot {
        private final String pairId;
        private String secondAlignmentId;
        private boolean hasSecond = false;
        private boolean consumed = false;

        private PairSlot(String pairId) {
            this.pairId = pairId;
        }

        private void addSecond(String alignmentId) {
            this.secondAlignmentId = alignmentId;
            this.hasSecond = true;
        }

        /**
         * Stays true until markConsumed is called; emitPairs emits only records whose slot is no
         * longer available.
         */
        private boolean isAvailable() {
            return !consumed;
        }

        private void markConsumed() {
            consumed = true;
        }

        /**
         * Returns the other side of the pair relative to alignmentId. With two stored ids it
         * returns the opposite one, or null for an unrelated id. With one stored id, any different
         * id counts as the mate and only the stored id gives null. Example: slot {A} gives
         * findMate(B) = A and findMate(A) = null; slot {A, B} gives findMate(C) = null.
         */
        private String findMate(String alignmentId) {
            if (hasSecond) {
                if (alignmentId.equals(pairId)) {
                    return secondAlignmentId;
                } else if (alignmentId.equals(secondAlignmentId)) {
                    return pairId;
                }
            } else if (!alignmentId.equals(pairId)) {
                return pairId;
            }
            return null;
        }
    }

    /**
     * Stores indices and ids rather than the alignment itself; emitPairs refetches the match from
     * its contig by matchIndex.
     */
    private static class PairedMatchRecord implements Serializable {
        private static final long serialVersionUID = -2332790454127392102L;

        private final int contigIndex;
        private final int mateContigIndex;
        private final int matchIndex;
        private final int mainStart;
        private final String pairId;
        private final String alignmentId;

        public PairedMatchRecord(ScatteredLocalAlignment match, int matchIndex, int contigIndex, int mateContigIndex) {
            final PairedEndAnnotation pairedEndAnnotation = PairedEndInfoTools.getPairedEndAnnotation(match);
            alignmentId = match.getId();
            this.matchIndex = matchIndex;
            pairId = pairedEndAnnotation.getPairId(match);
            this.contigIndex = contigIndex;
            this.mateContigIndex = mateContigIndex;
            // mainStart serves only as the last key of the first sort in sortRecords.
            mainStart = pairedEndAnnotation.getMainStart();
        }

        public int getMatchIndex() {
            return matchIndex;
        }

        public String getPairId() {
            return pairId;
        }

        public int getContigIndex() {
            return contigIndex;
        }

        public int getMateContigIndex() {
            return mateContigIndex;
        }

        public int getMainStart() {
            return mainStart;
        }

        public String getAlignmentId() {
            return alignmentId;
        }

    }
}
