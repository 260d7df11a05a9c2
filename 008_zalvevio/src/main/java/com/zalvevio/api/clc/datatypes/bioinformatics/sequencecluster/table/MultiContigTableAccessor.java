/*
 * Exposes the sequences and sequence counts of a MultiContigTable through the
 * BasicSequenceAccessor interface. The constructor checks out the table's cluster list once and
 * fixes three counts: it takes them from the table's statistics when present, and otherwise
 * computes them from the table's records. The count methods combine those fixed numbers with the
 * cluster list size. The iterator methods concatenate each cluster's own iterator in cluster-list
 * order. Grouped counts split sequences into group 1 (unpaired) and group 2 (paired-end), and are
 * summed over each cluster when no statistics exist.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.Iterator;

class MultiContigTableAccessor extends AbstractBasicSequenceAccessor {
    private final MultiContigTable multiContigTable;
    private final IoList<AssemblySequenceCluster> clusters;
    /**
     * Number of reads, from statistics or from summing each record's read count.
     */
    private final long matchCount;
    /**
     * Holds -1 when the table had no statistics at construction.
     */
    private final long pairedEndCount;
    /**
     * Number of consensus sequences, from statistics or from counting records with a reference
     * length.
     */
    private final int consensusCount;
    private static final String UNKNOWN_TYPE_MESSAGE;

    static {
        UNKNOWN_TYPE_MESSAGE = decode("");
    }

    MultiContigTableAccessor(MultiContigTable multiContigTable) {
        this.multiContigTable = multiContigTable;
        // The checked-out list is kept for the accessor's lifetime, and every size and iterator
        // method below works on it.
        clusters = multiContigTable.mcLazyList.checkOut();
        // Statistics is null for tables restored from the older serialized forms, so the counts
        // are derived from the records instead.
        long consensusReads = multiContigTable.statistics == null ? countMatches() : multiContigTable.statistics.getMatchCount();
        matchCount = consensusReads;
        pairedEndCount = multiContigTable.statistics == null ? -1L : multiContigTable.statistics.getPairedEndCount();
        consensusCount = multiContigTable.statistics == null ? countConsensus() : multiContigTable.statistics.getConsensusCount();
    }

    /**
     * Sums getReadCount over all records into a long; for read counts 10, 0 and 5 the result is
     * 15.
     */
    private long countMatches() {
        boolean nodeNameList = MultiContigTable.guardFlag;
        long dataTreeNode = 0L;
        Iterator recordIterator = multiContigTable.records.iterator();
        long sum;
        while (recordIterator.hasNext()) {
            MultiContigTableRecord r = (MultiContigTableRecord) recordIterator.next();
            sum = dataTreeNode + (long) r.getReadCount();
            if (nodeNameList) {
                return sum;
            }
            dataTreeNode = sum;
        }
        sum = dataTreeNode;
        return sum;
    }

    /**
     * Counts records whose reference length is non-zero; for lengths 0, 1200 and 800 the result is
     * 2.
     */
    private int countConsensus() {
        boolean nodeNameList = MultiContigTable.guardFlag;
        int dataTreeNode = 0;
        Iterator recordIterator = multiContigTable.records.iterator();
        while (recordIterator.hasNext()) {
            MultiContigTableRecord r = (MultiContigTableRecord) recordIterator.next();
            if (nodeNameList) {
                return dataTreeNode;
            }
            dataTreeNode += r.getLenReference() == 0L ? 0 : 1;
        }
        return dataTreeNode;
    }

    public BasicSequenceAccessible getBasicSequenceAccessible() {
        return multiContigTable;
    }

    /**
     * With 3 clusters, consensus count 2 and 100 reads, NON_READS is 5, READS is 100 and ALL is
     * 105. ALL breaks out of the switch so that matchCount is added below.
     */
    public long getBasicSequenceCount(SequenceType type) {
        int nonReadCount;
        switch (type) {
            case ALL:
                nonReadCount = clusters.size() + consensusCount;
                break;
            case READS:
                return matchCount;
            case NON_READS:
                return clusters.size() + consensusCount;
            default:
                throw new IllegalArgumentException(UNKNOWN_TYPE_MESSAGE + type);
        }
        return nonReadCount + matchCount;
    }

    /**
     * Each cluster's own accessor supplies its sequences of the requested type, and these are
     * chained in cluster order.
     */
    public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new IteratorTools.MappedIteratorHelper<AssemblySequenceCluster,
                Iterator<BasicSequence>
                >() {
            public Iterator<BasicSequence> transform(AssemblySequenceCluster element) {
                return element.getBasicSequenceAccessor().getBasicSequenceIterator(type);
            }

        }));
    }

    /**
     * Same concatenation as above, but it takes full Sequence objects from each cluster's
     * getSequenceIterator rather than from its accessor.
     */
    public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new IteratorTools.MappedIteratorHelper<AssemblySequenceCluster,
                Iterator<Sequence>
                >() {
            public Iterator<Sequence> transform(AssemblySequenceCluster element) {
                return element.getSequenceIterator(type);
            }

        }));
    }

    /**
     * Grouped counts come from the fixed statistics only when the table has them; otherwise each
     * call sums every cluster's grouped count.
     */
    public boolean knowsGroupedBasicSequenceCounts() {
        return multiContigTable.statistics != null;
    }

    // Group 1 counts unpaired sequences, group 2 paired-end reads
    @Override
    public long getGroupedBasicSequenceCount(SequenceType type, int group) {
        boolean nodeNameList = MultiContigTable.guardFlag;
        // Any group other than 1 or 2 has no members.
        if (group < 1 || group > 2) {
            return 0L;
        }
        // This is tested at call time, not at construction, so it follows the table's current
        // statistics field.
        if (multiContigTable.statistics == null) {
            long total = 0L;
            Iterator nodeUid = clusters.iterator();
            long sum;
            while (nodeUid.hasNext()) {
                AssemblySequenceCluster cc = (AssemblySequenceCluster) nodeUid.next();
                sum = total + ((BasicSequenceAccessible) cc).getBasicSequenceAccessor().getGroupedBasicSequenceCount(type, group);
                if (nodeNameList) {
                    return sum;
                }
                total = sum;
            }
            sum = total;
            return sum;
        }
        // With 3 clusters, consensus count 2, 100 reads and 40 paired-end reads: ALL gives 65 for
        // group 1 and 40 for group 2, READS gives 60 and 40, and NON_READS gives 5 and 0. All
        // non-read sequences fall in group 1.
        switch (type) {
            case ALL:
                if (group == 1) {
                    return clusters.size() + consensusCount + matchCount - pairedEndCount;
                }
                return pairedEndCount;
            case READS:
                if (group == 1) {
                    return matchCount - pairedEndCount;
                }
                return pairedEndCount;
            case NON_READS:
                if (group == 1) {
                    return clusters.size() + consensusCount;
                }
                return 0L;
            default:
                throw new IllegalArgumentException(UNKNOWN_TYPE_MESSAGE + type);
        }
    }

    /**
     * Chains each cluster's grouped iterator, in cluster order, for the requested type.
     */
    public Iterator<BasicSequenceAccessor.BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(clusters.iterator(), new IteratorTools.MappedIteratorHelper<AssemblySequenceCluster,
                Iterator<BasicSequenceAccessor.BasicSequenceGroup>
                >() {
            public Iterator<BasicSequenceAccessor.BasicSequenceGroup> transform(AssemblySequenceCluster element) {
                return element.getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
            }

        }));
    }

    // XORs each character with a key that repeats every five characters
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
