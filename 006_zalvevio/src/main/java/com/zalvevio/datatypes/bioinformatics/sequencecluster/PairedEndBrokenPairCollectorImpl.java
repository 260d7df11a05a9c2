/*
 * Collects matches whose paired-end mate lies in another cluster of the same source and, on
 * finish, hands each such match and its mate to a consumer. Calls to addMatch must come first: the
 * first one fixes the top-level cluster source and indexes its clusters by main-sequence name and
 * referenceNumber annotation. Each match whose mate cluster can be resolved is then buffered as a
 * compact record. finish scans only the mate clusters to map each recorded read id to its mate's
 * position. It sorts the records by cluster and mate cluster, walks them so a cluster is fetched
 * only when its index changes, and returns how many pair ids had no mate located.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PairedEndBrokenPairCollectorImpl implements PairEndBrokenPairCollector {

    /**
     * Top-level source fixed by the first addMatch; null until then, and every later match must
     * come from this very object.
     */
    private AssemblySequenceClusterSource container;
    /**
     * Position of each cluster in container.getClusters(), keyed by main sequence name; records
     * and getCluster use these positions.
     */
    private Map<String, Integer> contigNameToIndex = CreateMap.of();
    /**
     * Same positions keyed by the main sequence's referenceNumber annotation; clusters without
     * that annotation are absent.
     */
    private Map<Integer, Integer> refNumToIndex = CreateMap.of();
    /**
     * Buffered writer into list; finish flushes it before list is read.
     */
    private IoListBuffer<BrokenPairInfo> buffer;
    private IoList<BrokenPairInfo> list;

    @Override
    public boolean addMatch(ScatteredLocalAlignment match, int matchIndex) {
        AssemblySequenceCluster container = getContainer(match);
        AssemblySequenceClusterSource topContainer = getTopContainer(match);
        // Initialisation happens lazily on the first match; the identity comparison rejects an
        // equal but distinct source too.
        if (this.container == null) {
            initContainer(topContainer);
        } else if (this.container != topContainer) {
            throw new IllegalArgumentException("Don't mix containers of matches");
        }
        // The cluster is found by its main sequence name, so a cluster whose name was not indexed
        // at initialisation is rejected.
        Integer clusterIndex = contigNameToIndex.get(container.getMainSequence().getName());
        if (clusterIndex == null) {
            throw new IllegalArgumentException("Contig not in container");
        }
        PairedEndAnnotation pea = PairedEndInfoTools.getPairedEndAnnotation(match);
        // A null mate cluster index means the annotation points to a reference not in this source;
        // such a match is not recorded and false is returned.
        Integer clusterMateIndex = getReferenceIndex(pea, clusterIndex);
        if (clusterMateIndex != null) {
            buffer.add(new BrokenPairInfo(match, matchIndex, clusterIndex, clusterMateIndex));
            return true;
        }
        return false;
    }

    private void initContainer(AssemblySequenceClusterSource topContainer) {
        this.container = topContainer;
        // i counts clusters in getClusters order, so index i here is what getCluster(i) returns
        // later, as long as the source's cluster list stays the same.
        Integer i = 0;
        for (AssemblySequenceCluster cl : topContainer.getClusters()) {
            BasicSequence main = cl.getMainSequence();
            contigNameToIndex.put(main.getName(), i);
            if (main.hasAnnotation("referenceNumber")) {
                refNumToIndex.put((Integer) main.getAnnotation("referenceNumber"), i);
            }
            i++;
        }
        list = new DefaultIoList<BrokenPairInfo>();
        buffer = new IoListBuffer<BrokenPairInfo>(list);
    }

    @Override
    public int finish(PairEndBrokenPairCollector.PairEndBrokenPairConsumer consumer, Activity activity) throws InterruptedException {

        // buffer is null when addMatch was never called; list is then null too and the empty check
        // below returns 0.
        if (buffer != null) {
            buffer.flush();
        }

        if (Null.isEmpty(list)) {
            return 0;
        }

        // The three child activities split progress 44/26/30 across id-list building, sorting and
        // consumer calls.
        Activity idListActivity = activity.getChildActivity(0.44);
        Activity sortActivity = activity.getChildActivity(0.26);
        Activity searchActivity = activity.getChildActivity(0.30);

        TemporaryObjectManager tom = new TemporaryObjectManager();
        int brokenPairsNotFound;
        try {

            Set<Integer> mateMappingIndexes = new HashSet<>();
            Map<String, ReadPair> pairIdToReadPair = new HashMap<>();
            // Groups records by pair id: the first record of a pair fills firstRead, and a second
            // record with the same pair id (both reads broken) fills secondRead;
            // mateMappingIndexes gathers every cluster that must be scanned for mates.
            for (BrokenPairInfo bpi : list) {
                mateMappingIndexes.add(bpi.getMateClusterIndex());
                String pairId = bpi.getPairId();
                if (pairIdToReadPair.containsKey(pairId)) {
                    pairIdToReadPair.get(pairId).setSecondReadId(bpi.getMatchId());
                }
                else{
                    pairIdToReadPair.put(pairId, new ReadPair(bpi.getMatchId()));
                }                
            }

            IoList<Pair<String, Integer>> orderedMatchIdList = createOrderedMatchIdList(tom, idListActivity, pairIdToReadPair, mateMappingIndexes);

            // Must run after createOrderedMatchIdList, which is what marks ReadPairs as found; a
            // pair whose mate occurs in none of the scanned clusters is counted here.
            brokenPairsNotFound = getNumberOfPairsWithMateNotFound(pairIdToReadPair);

            IoListSearcher<Pair<String, Integer>> orderedMatchIdSearcher = IoListSearcher.createSearcher(orderedMatchIdList, Pair.<String, Integer>leftComparator());

            sortBrokenPairList(sortActivity, orderedMatchIdList, orderedMatchIdSearcher);
            

            buildBrokenPairTable(searchActivity, consumer, pairIdToReadPair, orderedMatchIdList, orderedMatchIdSearcher);

            // The id list is disposed here on success; disposeAll in the finally block also covers
            // it when an exception or interrupt stops the work earlier.
            tom.disposeCleanupable(orderedMatchIdList);
        } finally {
            tom.disposeAll();
        }
        return brokenPairsNotFound;
    }

    private int getNumberOfPairsWithMateNotFound(Map<String, ReadPair> pairIdToReadPair) {
        return (int) pairIdToReadPair.values().stream()
                .filter(ReadPair::mateNotFound)
                .count();
    }

    /**
     * Read ids known for one pair id, plus whether a mate was seen while scanning. Example: with
     * only r1 known, asking for r2 gives r1 and asking for r1 gives null; with r1 and r2 known,
     * each gives the other and r3 gives null.
     */
    private static final class ReadPair{
        private final String firstRead;
        private String secondRead;
        private boolean areBothReadsKnown = false;
        private boolean isMateFound = false;

        private ReadPair(String id){
            this.firstRead = id;
        }

        private void setSecondReadId(String id){
            this.secondRead = id;
            areBothReadsKnown = true;
        }

        private boolean mateNotFound(){
            return !isMateFound;
        }

        private void setMateFound(){
            this.isMateFound = true;
        }

        private String getOtherReadForThisMate(String id){
            if(areBothReadsKnown){
                if(id.equals(firstRead)){
                    return secondRead;
                }
                else if(id.equals(secondRead)){
                    return firstRead;
                }
                // if it's not one of the two known mates we return null
                return null;
            }
            else{
                if(!id.equals(firstRead)){
                    return firstRead;
                }
                // a read cannot be its own mate
                return null;
            }
        }
    }

    /**
     * Walks every match of each mate cluster; for a match whose pair id is tracked,
     * getOtherReadForThisMate yields the recorded read it pairs with, and the entry (that read id,
     * the match's position in its cluster) is stored. Example: recorded read r1 whose mate sits at
     * position 7 gives (r1, 7). Sorting by read id lets later steps binary search by id.
     */
    private IoList<Pair<String, Integer>> createOrderedMatchIdList(TemporaryObjectManager tom, Activity idListActivity, Map<String, ReadPair> pairIdToReadPair, Set<Integer> mateMappingIndexes) throws InterruptedException {

        // Scanning takes 10/11 of the id-list progress and the final sort the remaining 1/11.
        Activity createIdListActivity = idListActivity.getChildActivity(10d / 11);

        IoListBuffer<Pair<String, Integer>> orderedMatchIds = new IoListBuffer<>(new DefaultIoList<Pair<String, Integer>>());
        // Registered with tom so the backing list is disposed even if scanning is interrupted.
        tom.registerCleanupable(orderedMatchIds.getList());

        List<Integer> mateMappingIndexList = sortMateMappingIndexes(mateMappingIndexes);

        long totalReadCount = getTotalReadCount(mateMappingIndexList);

        for (Integer mateMappingIndex : mateMappingIndexList) {
            AssemblySequenceCluster mapping = getCluster(mateMappingIndex);
            int mappingSize = mapping.getMatchCount();
            // Each cluster's share of the progress is its match count over the total from
            // getTotalReadCount.
            Activity mappingActivity = createIdListActivity.getChildActivity((double) mappingSize / totalReadCount);
            int matchIndex = 0;
            for (ScatteredLocalAlignment sla : mapping) {
                if (PairedEndInfoTools.hasPairedEndAnnotation(sla)) {
                    PairedEndAnnotation pea = PairedEndInfoTools.getPairedEndAnnotation(sla);
                    if(pea != null) {
                        String pairId = pea.getPairId(sla);
                        if (pairIdToReadPair.containsKey(pairId)) {
                            ReadPair readPair = pairIdToReadPair.get(pairId);
                            String otherId = readPair.getOtherReadForThisMate(sla.getId());
                            if(otherId != null) {
                                orderedMatchIds.add(Pair.of(otherId, matchIndex));
                                readPair.setMateFound();
                            }
                        }
                    }
                }
                // matchIndex advances for every match, annotated or not, so it stays equal to the
                // match's position in the iteration order.
                matchIndex++;
                mappingActivity.setProgress(matchIndex, mappingSize);
            }
        }

        orderedMatchIds.flush();
        IoList<Pair<String, Integer>> orderedMatchIdList = orderedMatchIds.getList();
        Activity sortIdActivity = idListActivity.getChildActivity(1d / 11);
        orderedMatchIdList.sort(Pair.<String, Integer>leftComparator(), sortIdActivity);

        return orderedMatchIdList;

    }

    /**
     * Copies the set into a list and sorts it, so mate clusters are scanned in ascending index
     * order instead of hash order.
     */
    private List<Integer> sortMateMappingIndexes(Set<Integer> mateMappingIndexes) {
        List<Integer> mappingIndexList = new ArrayList<>(mateMappingIndexes);
        Collections.sort(mappingIndexList);
        return mappingIndexList;
    }

    private long getTotalReadCount(List<Integer> mappingIndexList) {
        long totalReadCount = 0;
        for (Integer mappingIndex : mappingIndexList) {
            AssemblySequenceCluster mapping = getCluster(mappingIndex);
            totalReadCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, mapping);
        }
        return totalReadCount;
    }

    private void sortBrokenPairList(Activity sortActivity, IoList<Pair<String, Integer>> orderedMatchIdList, IoListSearcher<Pair<String, Integer>> orderedMatchIdSearcher) throws InterruptedException {
        /*Build list with order of 
        1.Index of reference of match
        2.Index of reference of mate
        3.Start of mate
         */
        Activity sortBPI1Activity = sortActivity.getChildActivity(1d / 5);
        // First pass orders records by cluster, then mate cluster, then mate start; the pass below
        // reorders them within each cluster and mate-cluster group.
        list.sort((o1, o2) -> {
            int matchComp = o1.getClusterIndex() - o2.getClusterIndex();
            if (matchComp != 0) {
                return matchComp;
            }
            int mateComp = o1.getMateClusterIndex() - o2.getMateClusterIndex();
            if (mateComp != 0) {
                return mateComp;
            }
            return o1.getMateStart() - o2.getMateStart();
        }, sortBPI1Activity);

        /*Build list with order of:
        1.Index of reference of match
        2.Index of reference of mate
        3.Index found in the ordered match id list, -1 if not found.
         */
        Activity sortBPI2Activity = sortActivity.getChildActivity(4d / 5);
        list.sort((o1, o2) -> {
            int matchComp = o1.getClusterIndex() - o2.getClusterIndex();
            if (matchComp != 0) {
                return matchComp;
            }

            int mateComp = o1.getMateClusterIndex() - o2.getMateClusterIndex();
            if (mateComp != 0) {
                return mateComp;
            }

            int searchIndex1 = orderedMatchIdSearcher.binarySearch(Pair.of(o1.getPairId(), -1));
            int searchIndex2 = orderedMatchIdSearcher.binarySearch(Pair.of(o2.getPairId(), -1));
            Integer index1 = searchIndex1 >= 0 ? orderedMatchIdList.get(searchIndex1).right() : -1;
            Integer index2 = searchIndex2 >= 0 ? orderedMatchIdList.get(searchIndex2).right() : -1;
            return index1.compareTo(index2);
        }, sortBPI2Activity);
    }

    private void buildBrokenPairTable(Activity searchActivity, PairEndBrokenPairCollector.PairEndBrokenPairConsumer consumer, Map<String, ReadPair> pairIdToReadPair, IoList<Pair<String, Integer>> orderedMatchIdList, IoListSearcher<Pair<String, Integer>> orderedMatchIdSearcher) throws InterruptedException {
        // Now pass each broken pair match with a found mate to the consumer
        int index = 0;
        // -1 never matches a real index, so the first record loads both clusters; afterwards a
        // cluster is fetched again only when its index changes, which the sort by cluster and mate
        // cluster keeps infrequent.
        int currentClusterIndex = -1;
        int currentMateClusterIndex = -1;
        AssemblySequenceCluster currentCluster = null;
        AssemblySequenceCluster currentMateCluster = null;
        for (BrokenPairInfo bpi : list) {
            // Records whose pair had no mate seen are skipped, so the consumer only gets matches
            // with a located mate; the progress total still includes the skipped records.
            if(pairIdToReadPair.get(bpi.getPairId()).mateNotFound()){
                continue;
            }
            if (currentClusterIndex != bpi.getClusterIndex()) {
                currentClusterIndex = bpi.getClusterIndex();
                currentCluster = getCluster(currentClusterIndex);
            }
            if (currentMateClusterIndex != bpi.getMateClusterIndex()) {
                currentMateClusterIndex = bpi.getMateClusterIndex();
                currentMateCluster = getCluster(currentMateClusterIndex);
            }

            // Looks up this record's own read id in the id-sorted list; the entry's right value is
            // the mate's position within the mate cluster.
            int orderedListIndex = orderedMatchIdSearcher.binarySearch(Pair.of(bpi.getMatchId(), -1));
            Pair<String, Integer> orderedPair = orderedMatchIdList.get(orderedListIndex);
            int mateIndex = orderedPair.right();
            ScatteredLocalAlignment mate = currentMateCluster.getMatch(mateIndex);

            consumer.consume(currentCluster, currentCluster.getMatch(bpi.getMatchIndex()), currentMateCluster, mate);
            // checkStop lets a cancelled activity stop the loop between consumer calls.
            searchActivity.checkStop();
            index++;
            searchActivity.setProgress(index, list.size());
        }
    }

    private AssemblySequenceCluster getCluster(int i) {
        return container.getClusters().get(i);
    }

    /**
     * Takes the cluster's own container if it has one, otherwise the cluster itself, and requires
     * the result to be an AssemblySequenceClusterSource.
     */
    private AssemblySequenceClusterSource getTopContainer(ScatteredLocalAlignment match) {
        ClcObject container = getContainer(match);
        ClcObject topContainer = container.getContainerObject();
        topContainer = topContainer == null ? container : topContainer;
        if (topContainer instanceof AssemblySequenceClusterSource) {
            return (AssemblySequenceClusterSource) topContainer;
        }
        throw new IllegalArgumentException("Match is not part of AssemblySequenceCluster source, so mate can't be found");
    }

    private AssemblySequenceCluster getContainer(ScatteredLocalAlignment match) {
        ClcObject container = match.getContainerObject();
        if (container == null) {
            throw new IllegalArgumentException("Match is not part of container, so mate can't be found");
        }
        if (container instanceof AssemblySequenceCluster) {
            return (AssemblySequenceCluster) container;
        }
        throw new IllegalArgumentException("Match is not pair of AssemblySequenceCluster");
    }

    /**
     * Annotations of version 2 or later try the reference name first, where a null name means the
     * same cluster; if that yields nothing, the reference number is used, with -1 meaning the same
     * cluster. Example: an unknown name with refnum 4 gives refNumToIndex.get(4), which is null if
     * no cluster carried referenceNumber 4.
     */
    private Integer getReferenceIndex(PairedEndAnnotation pea, int clusterIndex) {
        
        Integer index = null;
        if (pea.getVersion() >= 2) {
            if (pea.getReferenceName() == null) {
                index = clusterIndex;
            } else {
                index = contigNameToIndex.get(pea.getReferenceName());
            }
        }
        if (index == null) {
            int refnum = pea.getReferenceNr();
            if (refnum == -1) {
                index = clusterIndex;
            } else {
                index = refNumToIndex.get(pea.getReferenceNr());
            }
        }
        return index;
    }

    /**
     * Compact record of one accepted match: its id and position in its cluster, its pair id, its
     * cluster and mate cluster indexes, and the annotation's main start, which sorting uses as the
     * mate start.
     */
    private static class BrokenPairInfo implements Serializable {

        private static final long serialVersionUID = -2332790454127392102L;

        private final int clusterIndex;
        private final int clusterMateIndex;

        private final int matchIndex;

        private final int mateStart;

        private final String pairId;

        private final String matchId;

        public BrokenPairInfo(ScatteredLocalAlignment match, int matchIndex, int clusterIndex, int clusterMateIndex) {
            PairedEndAnnotation pea = PairedEndInfoTools.getPairedEndAnnotation(match);
            this.matchId = match.getId();
            this.matchIndex = matchIndex;
            this.pairId = pea.getPairId(match);
            this.clusterIndex = clusterIndex;
            this.clusterMateIndex = clusterMateIndex;
            this.mateStart = pea.getMainStart();
        }

        public int getMatchIndex() {
            return matchIndex;
        }

        public String getPairId() {
            return pairId;
        }

        public int getClusterIndex() {
            return clusterIndex;
        }

        public int getMateClusterIndex() {
            return clusterMateIndex;
        }

        public int getMateStart() {
            return mateStart;
        }

        public String getMatchId() {
            return matchId;
        }
    }

    /**
     * Releases the record list; does nothing if no match was ever added.
     */
    public void cleanup() {
        if(list != null){
            list.cleanup();
        }
    }
}
