/*
 * Static helpers for pairwise assembly of sequence clusters: scoring parameters chosen by
 * stringency, fix-point padding and end-overhang measurement for an alignment, and splitting,
 * trimming and joining of clusters. joinClusters is the main path. It pads both clusters so their
 * aligned columns line up, remaps every match through a reference map, drops alignment outside the
 * shared region with unalignClusterAtEnds, and moves all matches into a new contig. Alignments are
 * int[][] rows of two positions, and negative entries are skipped when mapping. Several methods
 * change the clusters or lists they receive.
 */
package com.zalvevio.base.algo.assemblesequences.tools;

import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.RefMap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Not instantiable; every member is static.
 */
public final class AssemblyTools {

    private AssemblyTools() {
    }

    /**
     * Mutates fixPoints by inserting a start fix point at index 0 and appending an end one,
     * extending the chain toward both sequence ends. The first and last entries are taken as the
     * outermost existing fix points, and an empty list is left untouched.
     */
    public static void addEndFixPoints(List<FixPoint> fixPoints, Sequence seq1, Sequence seq2, int diagonalDistance) {
        if (fixPoints.size() == 0) {
            return;
        }
        FixPoint fpStart = fixPoints.get(0);
        FixPoint fpEnd = fixPoints.get(fixPoints.size() - 1);
        int start1 = fpStart.minPosition1;
        int start2 = fpStart.minPosition2;
        int end1 = seq1.getLength() - fpEnd.maxPosition1;
        int end2 = seq2.getLength() - fpEnd.maxPosition2;
        // The sequence with the larger lead is stepped back along the diagonal by the other's lead
        // plus diagonalDistance, clamped at 0, while the other starts at 0. For example,
        // start1=10, start2=3 and diagonalDistance=2 give (5, 0). Equal leads take the else branch
        // and end at (0, 0).
        if (start1 > start2) {
            start1 -= start2 + diagonalDistance;
            if (start1 < 0) {
                start1 = 0;
            }
            start2 = 0;
        } else {
            start2 -= start1 + diagonalDistance;
            if (start2 < 0) {
                start2 = 0;
            }
            start1 = 0;
        }
        // The new start fix point is built from start1 and start2, each passed twice.
        fixPoints.add(0, new FixPoint(start1, start1, start2, start2));

        int newEnd1 = fpEnd.maxPosition1;
        int newEnd2 = fpEnd.maxPosition2;
        // Mirror of the start: the sequence with less tail left runs to its full length, and the
        // other advances by that tail plus diagonalDistance, capped at its length. For example,
        // lengths 100 and 120 with last maxima 90 and 95 give end1=10 and end2=25, so the end
        // point is (100, 107). Ties take the else branch.
        if (end1 < end2) {
            newEnd1 = seq1.getLength();
            newEnd2 = fpEnd.maxPosition2 + end1 + diagonalDistance;
            if (newEnd2 > seq2.getLength()) {
                newEnd2 = seq2.getLength();
            }
        } else {
            newEnd2 = seq2.getLength();
            newEnd1 = fpEnd.maxPosition1 + end2 + diagonalDistance;
            if (newEnd1 > seq1.getLength()) {
                newEnd1 = seq1.getLength();
            }
        }
        // Should we allow gaps in the end?
        fixPoints.add(new FixPoint(newEnd1, newEnd1, newEnd2, newEnd2));
    }

    /**
     * Returns Integer.MAX_VALUE for an empty list. Otherwise it returns the private overload's
     * measure, with leads taken from the first fix point's minimum positions and tails from the
     * last fix point's maximum positions.
     */
    public static int getEndDistance(List<FixPoint> fixPoints, Sequence seq1, Sequence seq2) {
        if (fixPoints.size() == 0) {
            return Integer.MAX_VALUE;
        }
        FixPoint fpStart = fixPoints.get(0);
        FixPoint fpEnd = fixPoints.get(fixPoints.size() - 1);
        int start1 = fpStart.minPosition1;
        int start2 = fpStart.minPosition2;
        int end1 = seq1.getLength() - fpEnd.maxPosition1;
        int end2 = seq2.getLength() - fpEnd.maxPosition2;
        return getEndDistance(start1, start2, end1, end2);
    }

    /**
     * Same measure for an alignment given as rows of two positions. The first row gives the leads,
     * and the last row's positions plus one are subtracted from the lengths to give the tails, so
     * at least one row is required.
     */
    public static int getEndDistance(int[][] alignment, Sequence seq1, Sequence seq2) {
        int len = alignment.length;
        int start1 = alignment[0][0];
        int start2 = alignment[0][1];
        int end1 = seq1.getLength() - (alignment[len - 1][0] + 1);
        int end2 = seq2.getLength() - (alignment[len - 1][1] + 1);
        return getEndDistance(start1, start2, end1, end2);
    }

    /**
     * Takes the smaller lead and the smaller tail, i.e. how far both sequences extend unaligned at
     * each end, and returns the larger of the two. For example, leads 0 and 30 with tails 12 and 5
     * give max(0, 5) = 5.
     */
    private static int getEndDistance(int start1, int start2, int end1, int end2) {
        int startDist = start1;
        if (start2 < startDist) {
            startDist = start2;
        }
        int endDist = end1;
        if (end2 < endDist) {
            endDist = end2;
        }
        int dist = startDist;
        if (endDist > dist) {
            dist = endDist;
        }
        return dist;
    }

    /**
     * Builds a 5x5 score table. The first four indices score mt on the diagonal, ti for the pairs
     * 0/2 and 1/3, and tv for the other pairs, while every cell of the last row and column,
     * including the corner, is un. Stringency 1 and 2 lower the non-match scores; any other value
     * keeps the defaults.
     */
    public static int[][] getScoreMatrix(int stringency) {
        int mt, tv, ti, un;
        mt = 2;
        tv = -6;
        ti = -2;
        un = -2;
        if (stringency == 1) {
            mt = 2;
            tv = -10;
            ti = -6;
            un = -6;
        } else if (stringency == 2) {
            mt = 2;
            tv = -20;
            ti = -16;
            un = -16;
        }
        return new int[][]{new int[]{mt, tv, ti, tv, un}, new int[]{tv, mt, tv, ti, un}, new int[]{ti, tv, mt, tv, un}, new int[]{tv, ti, tv, mt, un},
                new int[]{un, un, un, un, un}};
    }

    /**
     * Gap cost paired with getScoreMatrix: 8 by default, 16 at stringency 1 and 36 at stringency
     * 2.
     */
    public static int getGapCost(int stringency) {
        int cost;
        cost = 8;
        if (stringency == 1) {
            cost = 16;
        } else if (stringency == 2) {
            cost = 36;
        }
        return cost;
    }

    /**
     * Builds a new cluster whose main sequence is the region of the old one between the clamped
     * positions, and copies the listed matches into it. Each match is shifted by -startPos so its
     * coordinates are relative to the new start; matchNumbers must hold valid match indexes of
     * cluster.
     */
    public static SequenceCluster getSubCluster(SequenceCluster cluster, List<Integer> matchNumbers, int startPos, int endPos) {
        // Makes sure start and end positions are within bounds
        if (startPos < 0) {
            startPos = 0;
        }
        int len = cluster.getMainSequence().getLength();
        if (endPos > len) {
            endPos = len;
        }

        SequenceClusterFactory seqClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();
        SequenceCluster newCluster = seqClusterFactory.createSequenceCluster();
        newCluster.startNoUndoBlock();
        newCluster.setMainSequence(cluster.getMainSequence().getSubsequence(new Region(startPos, endPos)));

        for (Integer i : matchNumbers) {
            newCluster.addMatch(seqClusterFactory.createLocalAlignment(cluster.getMatch(i.intValue()), -startPos));
        }
        newCluster.endNoUndoBlock();
        return newCluster;
    }

    // Splits a cluster whose matches fall into non-intersecting groups into one sub-cluster per group
    public static List<SequenceCluster> splitCluster(SequenceCluster cluster, int extraSymbols) {
        // Each match becomes a (start - extraSymbols, end + extraSymbols, index) triple, so
        // matches no more than twice extraSymbols apart land in the same group. Padded bounds may
        // leave the main sequence; getSubCluster clamps them.
        List<TripleInt> intervals = new ArrayList<TripleInt>();
        int n = cluster.getMatchCount();
        for (int i = 0; i < n; i++) {
            ScatteredLocalAlignment match = cluster.getMatch(i);
            //Need the start/end-positions in the mainsequence of the cluster!
            int start = match.getMainStartPosition();
            int end = match.getMainEndPosition();
            intervals.add(new TripleInt(start - extraSymbols, end + extraSymbols, i));
        }
        // Now sort by starting position
        Collections.sort(intervals);
        List<SequenceCluster> results = new ArrayList<SequenceCluster>();
        List<Integer> currentGroup = null;
        int currentStart = -1;
        int currentEnd = -1;
        // The sweep relies on ascending n1. An interval starting after currentEnd closes the
        // current group, and anything else extends it, so touching intervals merge. For example,
        // extraSymbols=5 and matches 10-20, 22-40 and 60-70 give 5-25, 17-45 and 55-75, yielding
        // groups {0,1} over 5-45 and {2} over 55-75.
        for (Iterator<TripleInt> i = intervals.iterator(); i.hasNext();) {
            TripleInt ti = i.next();
            if (currentGroup == null || currentEnd < ti.n1) {
                if (currentGroup != null) {
                    results.add(getSubCluster(cluster, currentGroup, currentStart, currentEnd));
                }
                currentStart = ti.n1;
                currentEnd = ti.n2;
                currentGroup = new ArrayList<Integer>();
            } else {
                currentEnd = Math.max(currentEnd, ti.n2);
            }
            currentGroup.add(ti.n3);
        }
        // Emits the last open group; a cluster without matches yields an empty list.
        if (currentGroup != null) {
            results.add(getSubCluster(cluster, currentGroup, currentStart, currentEnd));
        }
        return results;
    }

    /**
     * All conflict positions are computed first, one feature is built per position with the given
     * mode, and the features are then added to the main sequence in a single no-undo block. An
     * interruption from getConflictPositions therefore surfaces before the contig is touched.
     */
    public static void annotateConflicts(SequenceCluster contig, ConflictResolutionMode conflictMode, Activity pm) throws InterruptedException {
        Set<Integer> conflicts = SequenceClusterConflictTools.getConflictPositions(contig, pm);
        List<Feature> features = new ArrayList<Feature>();
        for (Iterator<Integer> i = conflicts.iterator(); i.hasNext();) {
            features.add(SequenceClusterConflictTools.getConflictAnnotation(contig, i.next(), conflictMode));
        }
        contig.startNoUndoBlock();
        contig.getMainSequence().addFeatures(features);
        contig.endNoUndoBlock();
    }

    /**
     * Sums each match's main-sequence span divided by the main length, i.e. total covered length
     * over length. For example, spans of 50 and 30 on a length of 100 give 0.8, and no matches
     * give 0.
     */
    public static double getAverageCoverage(SequenceCluster cluster) {
        //Checks coverage only within the cluster - not in the entire contig, which may be part of a larger cluster
        int len = cluster.getMainSequence().getLength();
        double coverage = 0;
        int n = cluster.getMatchCount();
        for (int i = 0; i < n; i++) {
            ScatteredLocalAlignment match = cluster.getMatch(i);
            int start = match.getMainStartPosition();
            int end = match.getMainEndPosition();
            coverage += (end - start) / (double) len;
        }
        return coverage;
    }

    private static void appendPositions(SequenceCluster cluster, int positionsToAppend) {
        // Affects cluster
        cluster.getMainSequence().replaceSymbols(new byte[positionsToAppend], cluster.getMainSequenceLength(), cluster.getMainSequenceLength());
    }

    /**
     * Inserts zero-valued symbols at the front, then shifts every match and the chosen column of
     * alignment by the same amount so they keep pointing at the same residues.
     */
    private static void prependPositions(SequenceCluster cluster, int positionsToPrepend, int[][] alignment, int alignmentIndex) {
        // Affects cluster and alignment
        cluster.getMainSequence().replaceSymbols(new byte[positionsToPrepend], 0, 0);
        // Maps each position i to i + positionsToPrepend; with 3 prepended, position 0 becomes 3.
        int[] ref = new int[cluster.getMainSequence().getLength()];
        for (int i = 0; i < ref.length; ++i) {
            ref[i] = i + positionsToPrepend;
        }
        SequenceClusterTools.updateMatches(cluster, new RefMap(ref));
        for (int i = 0; i < alignment.length; ++i) {
            alignment[i][alignmentIndex] += positionsToPrepend;
        }
    }

    /**
     * Rebuilds every match so that only columns whose main position lies between unalignBefore and
     * unalignAfter, both inclusive, stay aligned. Each child alignment is cut separately, and the
     * match is realigned with its original separators.
     */
    private static void unalignClusterAtEnds(SequenceCluster cluster, final int unalignBefore, final int unalignAfter, Activity pm) throws InterruptedException {
        cluster.modifyMatches(new SequenceCluster.MatchModifier() {
            @Override
            public void modifyMatch(SequenceCluster.MatchAccess matchAccess) {
                ScatteredLocalAlignment match = matchAccess.getMatch();
                BasicLocalAlignment[] childAlignments = new BasicLocalAlignment[match.getChildLocalAlignmentCount()];
                for (int i = 0; i < childAlignments.length; ++i) {
                    BasicLocalAlignment childLocalAlignment = match.getChildLocalAlignment(i);
                    BooleanList newMainResidues = BooleanCollections.mutableListOf();
                    BooleanList newMatchResidues = BooleanCollections.mutableListOf();
                    MovableIntegerIterator mainSequencePositionIterator = childLocalAlignment
                            .getMainSequencePositionIterator();
                    MovableIntegerIterator matchSequencePositionIterator = childLocalAlignment
                            .getMatchSequencePositionIterator();
                    int matchStartCorrection = 0;
                    while (mainSequencePositionIterator.hasNext()) {
                        int currentMainPos = mainSequencePositionIterator.next();
                        // Negative positions hold a position in complemented form, and ~ recovers
                        // it so range checks also work on those columns. The sign itself is kept
                        // below as the residue flag.
                        int positiveMainPos = currentMainPos >= 0 ? currentMainPos : ~currentMainPos;
                        int currentMatchPos = matchSequencePositionIterator.next();
                        // Columns before the range are dropped, but each real match residue in
                        // them moves the match start forward; for example, three such residues add
                        // 3 to the match start.
                        if (positiveMainPos < unalignBefore) {
                            if (currentMatchPos >= 0) {
                                matchStartCorrection++;
                            }
                            continue; // Not yet to the unaligned area
                        }
                        if (positiveMainPos > unalignAfter) {
                            continue; // After the unaligned area
                        }
                        newMainResidues.add(currentMainPos >= 0);
                        newMatchResidues.add(currentMatchPos >= 0);
                    }
                    // The main start moves up to unalignBefore when the child began earlier.
                    childAlignments[i] = FactoryManager.getInstance().getSequenceClusterFactory().createBasicLocalAlignment(Math.max(unalignBefore, childLocalAlignment.getMainStartPosition()), (boolean[]) newMainResidues
                            .toArray(), childLocalAlignment.getMatchStartPosition() + matchStartCorrection, (boolean[]) newMatchResidues.toArray());
                }
                matchAccess.realign(childAlignments, match.getChildLocalAlignmentSeparators());
            }
        }, 0, cluster.getMatchCount(), pm);
    }

    /**
     * Joins two clusters along alignment, whose rows pair a position of cluster1's main sequence
     * with one of cluster2's. Both clusters are changed in place (padded, remapped and trimmed),
     * and their match objects move to the returned contig. In joined coordinates, the common
     * prefix takes the first maxPL columns, each alignment row takes one column, and the longer
     * suffix follows.
     */
    public static AssemblySequenceCluster joinClusters(final int[][] alignment, SequenceCluster cluster1, SequenceCluster cluster2, Activity pm) throws InterruptedException {
        // Works on a copy because prependPositions shifts the alignment columns.
        int[][] alignmentCopy = new int[alignment.length][2];
        for (int i = 0; i < alignment.length; ++i) {
            alignmentCopy[i][0] = alignment[i][0];
            alignmentCopy[i][1] = alignment[i][1];

        }

        cluster1.startNoUndoBlock();
        cluster2.startNoUndoBlock();
        int seqLength1 = cluster1.getMainSequence().getLength();
        int seqLength2 = cluster2.getMainSequence().getLength();
        // Pad beginnings, if necessary
        int prefixLength1 = alignmentCopy[0][0];
        int prefixLength2 = alignmentCopy[0][1];
        // Only the cluster with the shorter prefix is padded, so both have maxPL positions before
        // the first row. For example, prefixes 2 and 5 prepend 3 to cluster1 and add 3 to its
        // alignment column.
        int maxPL = Math.max(prefixLength1, prefixLength2);
        if (prefixLength1 < maxPL) {
            int diff = maxPL - prefixLength1;
            prependPositions(cluster1, diff, alignmentCopy, 0);
            seqLength1 += diff;
        } else if (prefixLength2 < maxPL) {
            int diff = maxPL - prefixLength2;
            prependPositions(cluster2, diff, alignmentCopy, 1);
            seqLength2 += diff;
        }

        int suffix1Start = alignmentCopy[alignment.length - 1][0];
        int suffixLength1 = seqLength1 - (suffix1Start + 1);
        int suffix2Start = alignmentCopy[alignment.length - 1][1];
        int suffixLength2 = seqLength2 - (suffix2Start + 1);
        // For example, maxPL 5, 40 rows and suffixes 10 and 4 give alignEndAt 45 and totalEnd 55.
        // Shorter sequences are padded to totalEnd, and both lengths are taken as totalEnd from
        // then on.
        int alignEndAt = maxPL + alignmentCopy.length;
        int totalEnd = alignEndAt + Math.max(suffixLength1, suffixLength2);
        // Pad ends, if necessary

        if (seqLength1 < totalEnd) {
            appendPositions(cluster1, totalEnd - seqLength1);
        }
        if (seqLength2 < totalEnd) {
            appendPositions(cluster2, totalEnd - seqLength2);
        }
        seqLength2 = seqLength1 = totalEnd;

        // Calculate new reference mappings for the main sequences
        int[] revMap1 = new int[seqLength1];
        Arrays.fill(revMap1, -1);
        int[] revMap2 = new int[seqLength2];
        Arrays.fill(revMap2, -1);
        for (int i = 0; i < alignmentCopy.length; ++i) {
            int pos = alignmentCopy[i][0];
            if (pos >= 0) {
                revMap1[pos] = i + maxPL;
            }
            pos = alignmentCopy[i][1];
            if (pos >= 0) {
                revMap2[pos] = i + maxPL;
            }
        }
        // Prefix positions keep their index because both sides were padded to maxPL.
        for (int i = 0; i < maxPL; ++i) {
            revMap2[i] = i;
            revMap1[i] = i;
        }
        for (int i = alignmentCopy[alignmentCopy.length - 1][0] + 1; i < seqLength1; ++i) {
            revMap1[i] = revMap1[i - 1] + 1;
        }
        for (int i = alignmentCopy[alignmentCopy.length - 1][1] + 1; i < seqLength2; ++i) {
            revMap2[i] = revMap2[i - 1] + 1;
        }
        // Positions still -1 appear in no row; they become complemented insertion points before
        // the matches are remapped.
        setNegativeEntries(revMap1);
        setNegativeEntries(revMap2);
        // Update in match sequences as well
        SequenceClusterTools.updateMatches(cluster1, new RefMap(revMap1));
        SequenceClusterTools.updateMatches(cluster2, new RefMap(revMap2));
        if (prefixLength1 != 0 && prefixLength2 != 0 || suffix1Start != seqLength1 - 1 && suffix2Start != seqLength2 - 1) {
            // unalign extra positions
            int cluster1UnalignBefore = prefixLength1 < prefixLength2 ? prefixLength2 : 0;
            int cluster2UnalignBefore = prefixLength2 <= prefixLength1 ? prefixLength1 : 0;
            int cluster1UnalignAfter = suffix1Start < seqLength1 - 1 && suffixLength1 < suffixLength2 ? suffix1Start : seqLength1 - 1;
            int cluster2UnalignAfter = suffix2Start < seqLength2 - 1 && suffixLength2 <= suffixLength1 ? suffix2Start : seqLength2 - 1;
            if (cluster1UnalignBefore > 0 || cluster1UnalignAfter < seqLength1 - 1) {
                unalignClusterAtEnds(cluster1, cluster1UnalignBefore, cluster1UnalignAfter, pm);
            }
            if (cluster2UnalignBefore > 0 || cluster2UnalignAfter < seqLength2 - 1) {
                unalignClusterAtEnds(cluster2, cluster2UnalignBefore, cluster2UnalignAfter, pm);
            }
        }

        // Create contig
        SequenceClusterFactory contigFactory = FactoryManager.getInstance().getSequenceClusterFactory();
        AssemblySequenceCluster newContig = contigFactory.createSequenceCluster();
        newContig.startNoUndoBlock();
        // Matches are added in order, cluster1's before cluster2's, and each match sequence has
        // its container object cleared first.
        int n = cluster1.getMatchCount();
        for (int i = 0; i < n; i++) {
            ScatteredLocalAlignment match = cluster1.getMatch(i);
            match.getSequence().setContainerObject(null);
            newContig.addMatch(match);
        }
        n = cluster2.getMatchCount();
        for (int i = 0; i < n; i++) {
            ScatteredLocalAlignment match = cluster2.getMatch(i);
            match.getSequence().setContainerObject(null);
            newContig.addMatch(match);
        }
        // Set the main sequence
        byte[] symbols = new byte[seqLength1];
        Sequence mainSequence = FactoryManager.getInstance().getSequenceFactory().createSequence("", "", AlphabetTools.DNATYPE);
        mainSequence.startNoUndoBlock();
        mainSequence.appendSymbols(symbols);
        mainSequence.endNoUndoBlock();
        newContig.setMainSequence(mainSequence);
        newContig.startNoUndoBlock();
        SequenceClusterConflictTools.updateMainSequence(newContig, ConflictResolutionMode.VOTE_UNAMBIGUOUS, pm);
        newContig.endNoUndoBlock();
        cluster1.endNoUndoBlock();
        cluster2.endNoUndoBlock();
        return newContig;
    }

    /**
     * Replaces each negative entry with ~(p + 1), where p is the last non-negative value before
     * it, so an unmapped position records the column it would precede; leading negatives become ~0
     * = -1. For example, [-1, 3, -1, -1, 7] becomes [-1, 3, -5, -5, 7].
     */
    static void setNegativeEntries(int[] revMap) {
        int p = -1;
        for (int i = 0; i < revMap.length; ++i) {
            if (revMap[i] < 0) {
                revMap[i] = ~(p + 1);
            } else {
                p = revMap[i];
            }
        }
    }  
}
