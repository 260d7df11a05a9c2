/*
 * Removes duplicate reads from a batch of alignments. processRead collects each alignment with its
 * read-group index in two parallel lists. processIndices then groups reads with identical
 * sequences, ranks the groups and lets each surviving group absorb later groups that are similar
 * enough. Kept reads go to one MatchConsumer and the rest to another, or are dropped. The lists
 * are cleared after every processIndices call, so each batch is handled once. A cap on pairwise
 * comparisons stops further merging in very large batches and is reported through
 * DuplicateStatusHandler.
 */
package com.zalvevio.plugins.duplicatemappedreadsremoval;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.factory.primitive.IntSets;

class DuplicateReadRemover {

    /**
     * Caps the pairwise group comparisons for one batch; past it, the remaining unabsorbed groups
     * are all kept.
     */
    private static final long MAX_READ_COMPARISONS = 10000000L;

    private final ReadGroup[] readGroups;
    private List<ScatteredLocalAlignment> alignments;
    /**
     * Parallel to alignments: entry i is the index into readGroups for alignment i.
     */
    private List<Integer> readGroupIndexes;

    public DuplicateReadRemover(final ReadGroup[] readGroups) {

        this.readGroups = readGroups;
        reset();
    }

    public void processRead(final ScatteredLocalAlignment sla, final int readGroupIndex) {

        alignments.add(sla);
        readGroupIndexes.add(readGroupIndex);
    }

    public void reset() {

        alignments = new ArrayList<>();
        readGroupIndexes = new ArrayList<>();
    }

    /**
     * Drains the batch; a read is kept if it represents a group that no earlier, better-ranked
     * group absorbed.
     */
    public void processIndices(final double threshold, final MatchConsumer clusterBuilder, final MatchConsumer clusterBuilderDups, final DuplicateStatusHandler callback) {

        // A lone read has nothing to duplicate, so it is passed through unchanged.
        if(alignments.size() == 1) {

            final ReadGroup readGroup = readGroups[readGroupIndexes.get(0)];
            clusterBuilder.addCloneOf(alignments.get(0), readGroup);
            reset();

        } else if(alignments.size() > 1) {

            // group equal reads
            Map<DuplicateReadsGroup, DuplicateReadsGroup> groupsMap = new HashMap<DuplicateReadsGroup, DuplicateReadsGroup>();
            for(int i = 0; i < alignments.size(); i++) {

                ScatteredLocalAlignment alignment = alignments.get(i);
                DuplicateReadsGroup group = new DuplicateReadsGroup(i, alignment);

                DuplicateReadsGroup equalGroup = groupsMap.get(group);
                // The existing group takes over the new read's quality and index only if that
                // quality is higher, and counts one more read.
                if(equalGroup != null) { // exactly duplicate
                    equalGroup.addEqualGroup(group);
                } else { // first of its kind
                    groupsMap.put(group, group);
                }
            }

            // Every read shares one sequence, so alignment 0 is passed on whatever its quality and
            // none reach clusterBuilderDups.
            if(groupsMap.size() == 1) {
                final ReadGroup readGroup = readGroups[readGroupIndexes.get(0)];
                clusterBuilder.addCloneOf(alignments.get(0), readGroup);
                reset();
                return;
            }

            Comparator<DuplicateReadsGroup> groupsComparator = (a, b) -> (DuplicateReadsGroup.compareBestGroupFirst(a, b));

            // Orders bigger groups first, then higher average quality, then lower read index, so a
            // group can only absorb groups ranked after it.
            List<DuplicateReadsGroup> groups = groupsMap.values().stream().sorted(groupsComparator).toList();
            groupsMap = null;

            // First decide which read to keep
            // The group list is sorted, so start going down until we reach one not marked as duplicate
            MutableIntSet processedGroupIndices = IntSets.mutable.empty();
            MutableIntSet deduplicatedReadIndices = IntSets.mutable.empty();
            long comparisons = 0;
            for (int i = 0; i < groups.size(); i++) {

                if (processedGroupIndices.contains(i))
                    continue;

                DuplicateReadsGroup bigGroup = groups.get(i);

                if(comparisons <= MAX_READ_COMPARISONS) {

                    List<DoubleInt> requiredBigGroupSizeAndSmallGroupIndexs = new ArrayList<>();
                    for (int j = i + 1; j < groups.size(); j++) {

                        if (processedGroupIndices.contains(j))
                            continue;

                        DuplicateReadsGroup smallGroup = groups.get(j);

                        int mismatches = bigGroup.getMismatches(smallGroup);

                        comparisons++;
                        if(comparisons > MAX_READ_COMPARISONS) {

                            callback.skippedBecauseTooManyComparisons(alignments.get(0));
                            break;
                        }

                        int requiredBigGroupSize;
                        // Distinct groups can still show zero mismatches because getMismatches
                        // compares only the overlapping prefix; any nonempty group then absorbs
                        // them.
                        if (mismatches == 0) {

                            requiredBigGroupSize = 1;

                        } else {

                            // The threshold is divided by a factor growing with the mismatches:
                            // 1 => 1, 2 => 2, 3 => 4 ,4 => 8, 5 => 16 ...
                            double thresholdGivenMismatches = threshold / Math.pow(2, Math.max(0, mismatches - 1));
                            // Absorb when small/(big+small) is at most the adjusted threshold.
                            // E.g. threshold 0.2, one mismatch and small size 2 gives ceil(2*4)=8;
                            // three mismatches give 0.05 and ceil(2*19)=38.
                            requiredBigGroupSize = (int) Math.ceil(smallGroup.size * (1/thresholdGivenMismatches - 1));
                        }

                        requiredBigGroupSizeAndSmallGroupIndexs.add(DoubleInt.with(requiredBigGroupSize, j));
                    }
                    // bigGroup.size only grows in the loop below, so this ordering decides which
                    // later requirements become reachable.
                    requiredBigGroupSizeAndSmallGroupIndexs.sort(Comparator.naturalOrder());

                    for (DoubleInt requiredBigGroupSizeAndSmallGroupIndex : requiredBigGroupSizeAndSmallGroupIndexs) {
                        if (bigGroup.size >= requiredBigGroupSizeAndSmallGroupIndex.n1) {

                            // Absorbed reads raise the size checked against the next requirement,
                            // e.g. 8 absorbing 2 becomes 10.
                            bigGroup.size += groups.get(requiredBigGroupSizeAndSmallGroupIndex.n2).size;
                            // Keeps the absorbed group from becoming a representative or being
                            // compared again in later outer iterations.
                            processedGroupIndices.add(requiredBigGroupSizeAndSmallGroupIndex.n2);
                        }
                    }
                }

                // Only the best read of each unabsorbed group is kept; its equal reads and every
                // absorbed group's reads become duplicates.
                deduplicatedReadIndices.add(groups.get(i).readIndex);
            }


            for (int i = 0; i < alignments.size(); i++) {

                MatchConsumer matchConsumer = deduplicatedReadIndices.contains(i) ? clusterBuilder : clusterBuilderDups;
                // A null clusterBuilderDups discards duplicates, while a null clusterBuilder would
                // discard kept reads.
                if (matchConsumer != null) {
                    ScatteredLocalAlignment sla = alignments.get(i);
                    final ReadGroup readGroup = readGroups[readGroupIndexes.get(i)];
                    matchConsumer.addCloneOf(sla, readGroup);
                }
            }
        }

        // clear data
        reset();
    }

    /**
     * Identity is the sequence, or the two mate sequences, alone. readIndex names the best-quality
     * read, and size counts exact copies plus any reads absorbed during merging.
     */
    private static class DuplicateReadsGroup {

        final String r1;
        final String r2; // paired

        int readIndex;
        double qualityScoresAverage;
        int size;

        public DuplicateReadsGroup(int readIndex, ScatteredLocalAlignment alignment) {

            if(alignment instanceof PairedEndLocalAlignment pair) {

                // Orders mates as first and second segment so that pairs with swapped left and
                // right sides compare equal.
                boolean isLeftR1 = pair.getLeftLocalAlignment().hasFlag(AlignmentFlag.FIRST_SEGMENT);
                r1 = isLeftR1 ? pair.getOriginalLeftSequence().getString() : pair.getOriginalRightSequence().getString();
                r2 = isLeftR1 ? pair.getOriginalRightSequence().getString() : pair.getOriginalLeftSequence().getString();

            } else {

                byte[] rawDnaData = alignment.getBasicSequence().getSymbols(); // reverse-complemented back if the alignment is reversed
                // Reverses reads aligned to the reverse strand so they compare with forward-strand
                // copies of the same fragment.
                if(ReverseTools.isReversed(alignment)) {
                    AlphabetTools.reverseComplement(rawDnaData, alignment.getBasicSequence().getAlphabet());
                }
                r1 = AlphabetTools.convertDnaToString(rawDnaData);
                r2 = null;
            }

            this.readIndex = readIndex;
            this.qualityScoresAverage = 0D;
            byte[] qualityScores = TraceDataTools.getAllQualityScores(alignment.getBasicSequence());
            if(qualityScores != null) {

                int qualityScoresSum = 0;
                for(int i = 0; i < qualityScores.length; i++) {
                    qualityScoresSum += qualityScores[i];
                }
                // An empty score array gives 0.0/0.0, which is NaN, and Double.compare ranks NaN
                // above every number.
                qualityScoresAverage = (double) qualityScoresSum / (double) qualityScores.length;
            }
            size = 1;
        }

        public void addEqualGroup(final DuplicateReadsGroup other) {

            // The comparison is strict, so on equal quality the earlier read stays the
            // representative.
            if(other.qualityScoresAverage > qualityScoresAverage) {
                qualityScoresAverage = other.qualityScoresAverage;
                readIndex = other.readIndex;
            }
            size++;
        }

        /**
         * Counts differing positions up to the shorter length, so extra bases are ignored; for
         * pairs the worse mate decides, e.g. 1 and 3 give 3.
         */
        public int getMismatches(final DuplicateReadsGroup other) {

            int r1Mismatches = 0;
            for(int i = 0; i < r1.length() && i < other.r1.length(); i++) {
                if(r1.charAt(i) != other.r1.charAt(i)) r1Mismatches++;
            }
            int r2Mismatches = 0;
            if(r2 != null && other.r2 != null) {
                for(int i = 0; i < r2.length() && i < other.r2.length(); i++) {
                    if(r2.charAt(i) != other.r2.charAt(i)) r2Mismatches++;
                }
            }
            return Math.max(r1Mismatches, r2Mismatches);
        }


        public static int compareBestGroupFirst(DuplicateReadsGroup a, DuplicateReadsGroup b) {

            // Compares b to a so larger sizes sort first.
            int compare = Integer.compare(b.size, a.size);
            if (compare != 0) {
                return compare;
            }
            compare = Double.compare(b.qualityScoresAverage, a.qualityScoresAverage);
            if (compare != 0) {
                return compare;
            }
            return Integer.compare(a.readIndex, b.readIndex);
        }

        @Override
        public int hashCode() {
            // Only the sequences are hashed, matching equals, so a group can grow in size and
            // change its read while used as a map key.
            return Objects.hash(r1, r2);
        }

        @Override
        public boolean equals(Object obj) {

            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            DuplicateReadsGroup other = (DuplicateReadsGroup) obj;
            return Objects.equals(r1, other.r1) && Objects.equals(r2, other.r2);
        }

        @Override
        public String toString() {
            return readIndex + ":" + size;
        }

    }

    public interface DuplicateStatusHandler {

        /**
         * Called once per batch, with the batch's first alignment, when the comparison cap is
         * crossed.
         */
        void skippedBecauseTooManyComparisons(ScatteredLocalAlignment readBeingCompared);
    }
}
