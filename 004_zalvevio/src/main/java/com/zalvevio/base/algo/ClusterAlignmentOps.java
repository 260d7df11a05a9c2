package com.zalvevio.base.algo;

import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.RefMap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.datatypes.bioinformatics.alignment.AlignedSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Basic operations on sequences and sequence clusters.
 */
public final class ClusterAlignmentOps {

    // Utility class; not instantiable
    private ClusterAlignmentOps() {
    }

    /**
     * Extends a given alignment by adding an empty segment before its first
     * and after its last segment, leaving at most gapPadding additional
     * positions of overhang on the shorter side.
     *
     * @param alignment  the alignment to extend
     * @param sequence1  the main sequence used in the alignment
     * @param sequence2  the match sequence used in the alignment
     * @param gapPadding the size of the gaps to add, if possible
     */
    public static void extendAlignmentEnds(List<AlignedSegment> alignment, Sequence sequence1,
                                           Sequence sequence2, int gapPadding) {

        // An empty alignment is left unchanged; no padding segments are added to it.
        if (alignment.size() == 0) {
            return;
        }

        // Determine the ends.
        AlignedSegment start = alignment.get(0);
        AlignedSegment end = alignment.get(alignment.size() - 1);
        // Overhang means the unaligned positions before the first segment or after the last one,
        // on each sequence.
        int mainStartPadding = start.mainStart;
        int matchStartPadding = start.matchStart;
        int mainEndPadding = sequence1.getLength() - end.mainEnd;
        int matchEndPadding = sequence2.getLength() - end.matchEnd;

        // Add padding gaps at the start of the shortest segment
        if (mainStartPadding > matchStartPadding) {
            // Case 1: could consume the whole main beginning
            mainStartPadding -= matchStartPadding + gapPadding;
            matchStartPadding = 0;
            if (mainStartPadding < 0) mainStartPadding = 0;
        } else {
            // Case 2: could consume the whole match beginning
            matchStartPadding -= mainStartPadding + gapPadding;
            mainStartPadding = 0;
            if (matchStartPadding < 0) matchStartPadding = 0;
        }
        // The start and end of the new segment are equal, so it only marks a position and covers
        // no residues.
        alignment.add(0, new AlignedSegment(mainStartPadding, mainStartPadding,
            matchStartPadding, matchStartPadding));

        // Add new padding gaps at the end of the shortest segment
        int mainEnd = end.mainEnd;
        int matchEnd = end.matchEnd;
        // Mirror of the start rule. Example: main length 100 with mainEnd 95, match length 50 with
        // matchEnd 30, gapPadding 4 gives mainEnd 100 and matchEnd 30 + 5 + 4 = 39.
        if (mainEndPadding < matchEndPadding) {
            // Case 1: can consume the whole main remainder
            mainEnd = sequence1.getLength();
            matchEnd += mainEndPadding + gapPadding;
            if (matchEnd > sequence2.getLength()) {
                matchEnd = sequence2.getLength();
            }
        } else {
            // Case 2: can consume the whole match remainder
            matchEnd = sequence2.getLength();
            mainEnd += matchEndPadding + gapPadding;
            if (mainEnd > sequence1.getLength()) {
                mainEnd = sequence1.getLength();
            }
        }

        alignment.add(new AlignedSegment(mainEnd, mainEnd, matchEnd, matchEnd));
    }


    /**
     * Determines the overhang at the start and end of a sequence alignment.
     * This overhang is the maximum of the minima of the corresponding
     * start and end overhangs of the main and match sequences.
     *
     * @param alignment the alignment to analyse
     * @param sequence1 the main sequence used in the alignment
     * @param sequence2 the match sequence used in the alignment
     * @return the end overhang between the first and last match
     */
    public static int getListEndOverhang(List<AlignedSegment> alignment, Sequence sequence1,
                                         Sequence sequence2) {
        // An empty alignment reports the largest possible overhang.
        if (alignment.size() == 0) {
            return Integer.MAX_VALUE;
        }

        // Analyze the start and end
        AlignedSegment start = alignment.get(0);
        AlignedSegment end = alignment.get(alignment.size() - 1);
        int mainStartOverhang = start.mainStart;
        int matchStartOverhang = start.matchStart;
        int mainEndOverhang = sequence1.getLength() - end.mainEnd;
        int matchEndOverhang = sequence2.getLength() - end.matchEnd;

        // Return the result
        return maxOfMinimums(mainStartOverhang, matchStartOverhang,
            mainEndOverhang, matchEndOverhang);
    }


    /**
     * Determines the overhang at the start and end of a sequence alignment.
     * This overhang is the maximum of the minima of the corresponding
     * start and end overhangs of the main and match sequences.
     *
     * @param alignment an alignment represented by rows of
     *                  {mainPos, matchPos} pairs
     * @param sequence1 the main sequence used in the alignment
     * @param sequence2 the match sequence used in the alignment
     * @return the end overhang between the first and last match
     */
    public static int getMatrixEndOverhang(int[][] alignment, Sequence sequence1,
                                           Sequence sequence2) {

        // Needs at least one row. The last row holds inclusive positions, hence the +1. Example:
        // length 100 with last main position 89 leaves 10.
        int mainStartOverhang = alignment[0][0];
        int matchStartOverhang = alignment[0][1];
        int mainEndOverhang = sequence1.getLength() - (alignment[alignment.length - 1][0] + 1);
        int matchEndOverhang = sequence2.getLength() - (alignment[alignment.length - 1][1] + 1);

        return maxOfMinimums(mainStartOverhang, matchStartOverhang,
            mainEndOverhang, matchEndOverhang);
    }

    /*
     * Calculates the maximum of the smaller start overhang and the smaller
     * end overhang.
     */
    private static int maxOfMinimums(int mainStartOverhang, int matchStartOverhang, int mainEndOverhang, int matchEndOverhang) {
        // Example: starts (5, 2) and ends (0, 7) give min 2 and min 0, so the result is 2.
        int minStartOverhang;
        if (mainStartOverhang < matchStartOverhang) {
            minStartOverhang = mainStartOverhang;
        } else {
            minStartOverhang = matchStartOverhang;
        }
        int minEndOverhang;
        if (mainEndOverhang < matchEndOverhang) {
            minEndOverhang = mainEndOverhang;
        } else {
            minEndOverhang = matchEndOverhang;
        }
        int endOverhang;
        if (minEndOverhang > minStartOverhang) {
            endOverhang = minEndOverhang;
        } else {
            endOverhang = minStartOverhang;
        }
        return endOverhang;
    }

    /**
     * Creates a score matrix for a given alignment level.
     *
     * @param alignLevel the level of alignment strictness
     * @return an unambiguous nucleotide substitution matrix for the given level
     */
    public static int[][] createScoreMatrix(int alignLevel) {

        // Set the match and substitution scores.
        int matchScore = 2;
        int nucleotideSubstitutionScore = -6; // other nucleotide
        int nucleotideTransitionScore = -2;
        int gapScore = -2;
        // Any level other than 1 or 2 keeps the level-0 scores, and getBandWidthForLevel falls
        // back the same way.
        if (alignLevel == 1) {
            matchScore = 2;
            nucleotideSubstitutionScore = -10;  // other nucleotide
            nucleotideTransitionScore = -6;
            gapScore = -6;
        } else if (alignLevel == 2) {
            matchScore = 2;
            nucleotideSubstitutionScore = -20;  // other nucleotide
            nucleotideTransitionScore = -16;
            gapScore = -16;
        }

        // Create the score matrix; the last row and column hold the gap scores
        int[][] scoreMatrix = {
            {matchScore, nucleotideSubstitutionScore,
                nucleotideTransitionScore, nucleotideSubstitutionScore,
                gapScore},
            {nucleotideSubstitutionScore, matchScore,
                nucleotideSubstitutionScore, nucleotideTransitionScore,
                gapScore},
            {nucleotideTransitionScore, nucleotideSubstitutionScore,
                matchScore, nucleotideSubstitutionScore, gapScore},
            {nucleotideSubstitutionScore, nucleotideTransitionScore,
                nucleotideSubstitutionScore, matchScore, gapScore},
            {gapScore, gapScore, gapScore, gapScore,
                gapScore}};

        return scoreMatrix;
    }


    /**
     * Gets the banded matrix width for an alignment level.
     *
     * @param alignLevel the level of alignment strictness
     * @return the width to use with a banded matrix
     */
    public static int getBandWidthForLevel(int alignLevel) {

        int bandWidth = 8;

        if (alignLevel == 1) {
            bandWidth = 16;
        } else if (alignLevel == 2) {
            bandWidth = 36;
        }

        return bandWidth;

    }


    /**
     * Extracts a local alignment cluster from a list of matches.
     *
     * @param cluster  the cluster to extract from
     * @param clusters the list of all match indices in the cluster
     * @param start    the post-gap starting position in the main sequence
     * @param end      the end position of the subcluster in the main sequence
     * @return a cluster with one local alignment per match
     */
    public static SequenceCluster extractSubCluster(SequenceCluster cluster,
        List<Integer> clusters, int start, int end) {

        // Respect the 0-length limit of the main sequence
        if (start < 0) {
            start = 0;
        }
        int len = cluster.getMainSequence().getLength();
        if (end > len) {
            end = len;
        }

        // Create the basic cluster
        SequenceClusterFactory factory =
            FactoryManager.getInstance().getSequenceClusterFactory();
        // All edits to subCluster happen inside one no-undo block, and the start and end calls
        // must stay paired.
        SequenceCluster subCluster = factory.createSequenceCluster();

        // Calculate the new positions
        subCluster.startNoUndoBlock();
        subCluster.setMainSequence(cluster.getMainSequence().getSubsequence(
            new Region(start, end)));
        // clusters holds indices into cluster's matches. Each copy is shifted by -start so its
        // positions are relative to the extracted subsequence.
        for (int match : clusters) {
            subCluster.addMatch(factory.createLocalAlignment(
                cluster.getMatch(match), -start));
        }
        subCluster.endNoUndoBlock();

        return subCluster;
    }


    /**
     * Splits a cluster into several clusters based on the matches onto the
     * main sequence.
     *
     * @param cluster      the cluster to split
     * @param perMatchGaps the number of gaps to add to the main sequence for
     *                     each split
     * @return the list of split clusters
     */
    public static List<SequenceCluster> splitIntoClusters(SequenceCluster cluster,
        int perMatchGaps) {

        // Sort the matches according to their start positions.
        List<TripleInt> sortedMatches = new ArrayList<>();
        int matchCount = cluster.getMatchCount();
        for (int i = 0; i < matchCount; ++i) {
            ScatteredLocalAlignment match = cluster.getMatch(i);
            int mainStart = match.getMainStartPosition();
            int mainEnd = match.getMainEndPosition();
            // Each span is widened by perMatchGaps on both sides, so matches whose main spans lie
            // within 2 * perMatchGaps of each other end up in one cluster. n3 keeps the original
            // match index.
            sortedMatches.add(new TripleInt(mainStart - perMatchGaps,
                mainEnd + perMatchGaps, i));
        }
        // The sweep below needs the triples ordered by start (n1) first.
        Collections.sort(sortedMatches);

        // Create child clusters for each discrete main sequence cluster.
        List<SequenceCluster> clusters = new ArrayList<>();
        List<Integer> matchLists = null;
        int currentStart = -1;
        int currentEnd = -1;
        for (TripleInt match : sortedMatches) {
            // A span that starts exactly at currentEnd still joins the current cluster. Example
            // with perMatchGaps 2: main spans 10-20 and 23-30 widen to 8-22 and 21-32 and merge,
            // while 10-20 and 25-30 widen to 8-22 and 23-32 and split.
            if (matchLists == null || currentEnd < match.n1) {
                if (matchLists != null) {
                    // Finish the current cluster
                    clusters.add(extractSubCluster(cluster, matchLists,
                        currentStart, currentEnd));
                }
                // Start a new cluster
                currentStart = match.n1;
                currentEnd = match.n2;
                matchLists = new ArrayList<>();
            } else {
                // Extend the current cluster
                currentEnd = Math.max(currentEnd, match.n2);
            }
            matchLists.add(match.n3);
        }
        // A cluster with no matches yields an empty list.
        if (matchLists != null) {
            // Finish the last cluster
            clusters.add(extractSubCluster(cluster, matchLists,
                currentStart, currentEnd));
        }

        return clusters;
    }


    /**
     * Annotates the main sequence with conflict symbols derived from
     * a list of matches.
     *
     * @param matches   the cluster from which to annotate conflict positions
     * @param mode      the appropriate treatment of existing conflict
     *                  annotations in the sequences
     * @param algoState the current state of the calling algorithm
     * @throws InterruptedException if the calling thread is interrupted
     */
    public static void annotateConflicts(SequenceCluster matches,
        ConflictResolutionMode mode, Activity algoState)
        throws InterruptedException {

        Set<Integer> conflictPositions =
            SequenceClusterConflictTools.getConflictPositions(matches,
                algoState);

        // Create the annotations via the conflict tools
        List conflictAnnotations = new ArrayList<>();
        // One annotation is created per conflict position, in the iteration order of the returned
        // set.
        for (Integer position : conflictPositions) {
            conflictAnnotations.add(
                SequenceClusterConflictTools.getConflictAnnotation(matches,
                    position, mode)
            );
        }

        // Add the annotations to the main sequence
        matches.startNoUndoBlock();
        matches.getMainSequence().addFeatures(conflictAnnotations);
        matches.endNoUndoBlock();
    }

    /**
     * Returns the coverage of the main sequence of the cluster: the summed
     * length of the match spans on the main sequence divided by the length
     * of the main sequence.
     *
     * @param matches the set of matches to compute coverage for
     * @return the coverage of the main sequence by the matches
     */
    public static double getCoverageFraction(SequenceCluster matches) {
        // Calculate the total length
        int sum = matches.getMainSequence().getLength();

        // Calculate the sum of match segments
        double frac = 0;
        int n = matches.getMatchCount();
        // Overlapping matches are each counted in full, so the result can exceed 1. Example:
        // length 100 with spans 0-60 and 40-100 gives 1.2. With no matches the result is 0.
        for (int i = 0; i < n; ++i) {
            ScatteredLocalAlignment m = matches.getMatch(i);
            int start = m.getMainStartPosition();
            int end = m.getMainEndPosition();
            frac += (end - start) / (double) sum;
        }

        return frac;
    }

    /*
     * Pads the main sequence with gaps at the end.
     */
    private static void padMainSequence(SequenceCluster cluster, int padding) {
        // To append we use replace operation with begin == end
        cluster.getMainSequence().replaceSymbols(
            new byte[padding], cluster.getMainSequenceLength(),
            cluster.getMainSequenceLength());
    }

    /*
     * Inserts gaps at the beginning of the main sequence and shifts the cluster
     * matches, adding gapCount leading gaps. In addition, updates the begins[.]
     * array: setting the idx coordinate of all its rows to gapCount+old_value.
     */
    private static void shiftMainSequence(SequenceCluster cluster,
                                          int gapCount, int begins[][], int idx) {

        // Add the gaps in the main sequence
        cluster.getMainSequence().replaceSymbols
            (new byte[gapCount], 0, 0);

        // Add the gaps in the matches
        int nidx[] = new int[cluster.getMainSequence().getLength()];
        for (int i = 0; i < nidx.length; ++i) {
            nidx[i] = i + gapCount;
        }
        SequenceClusterTools.updateMatches(cluster, new RefMap(nidx));

        // Modify the matrix
        for (int u = 0; u < begins.length; ++u) {
            begins[u][idx] += gapCount;
        }
    }

    /*
     * Rebuilds every match of the cluster restricted to the main sequence
     * segment [begPos ; endPos] and realigns the matches with it.
     */
    private static void realignMatches(final SequenceCluster matches, int begPos, int endPos,
                                       Activity algoState) throws InterruptedException {

        final int fBeg = begPos;
        final int fEnd = endPos;
        SequenceCluster.MatchModifier handler = new SequenceCluster.MatchModifier() {
            @Override
            public void modifyMatch(SequenceCluster.MatchAccess matchAccess) {

                ScatteredLocalAlignment sla = matchAccess.getMatch();
                BasicLocalAlignment[] alignments = new BasicLocalAlignment[sla.getChildLocalAlignmentCount()];
                for (int childID = 0; childID < alignments.length; ++childID) {
                    BasicLocalAlignment child = sla.getChildLocalAlignment(childID);

                    // Extract information for the child.
                    BooleanList mainGaps = BooleanCollections.mutableListOf();
                    BooleanList matchGaps = BooleanCollections.mutableListOf();

                    MovableIntegerIterator mainIter = child.getMainSequencePositionIterator();
                    MovableIntegerIterator matchIter = child.getMatchSequencePositionIterator();
                    // Number of non-gap match positions skipped before the segment.
                    int startAdj = 0;
                    while (mainIter.hasNext()) {
                        int mainPos = mainIter.next();
                        // Negative main positions are gaps encoded as bitwise complements, and ~
                        // recovers the neighbouring position. matchIter is advanced without its
                        // own check, so it must yield at least as many entries as mainIter.
                        int mainMin = mainPos >= 0 ? mainPos : ~mainPos;
                        int matchPos = matchIter.next();
                        // Non-gap match positions before fBeg are dropped but counted, so the new
                        // child's match start moves past them.
                        if (mainMin < fBeg) {
                            if (matchPos >= 0) {
                                startAdj++;
                            }
                        } else if (mainMin <= fEnd) {
                            mainGaps.add(mainPos >= 0);
                            matchGaps.add(matchPos >= 0);
                        }
                    }

                    // Create the subsequences for the child.
                    BasicLocalAlignment newChild =
                        FactoryManager.getInstance().getSequenceClusterFactory().createBasicLocalAlignment(
                            Math.max(fBeg, child.getMainStartPosition()),
                            (boolean[]) mainGaps.toArray(),
                            child.getMatchStartPosition() + startAdj,
                            (boolean[]) matchGaps.toArray());
                    alignments[childID] = newChild;
                }
                // The child count is unchanged, so the original separators still fit.
                matchAccess.realign(alignments, sla.getChildLocalAlignmentSeparators());
            }
        };

        matches.modifyMatches(handler, 0, matches.getMatchCount(), algoState);

    }


    /**
     * Merges two clusters by a list of aligned position pairs.
     * The result is a new sequence cluster that contains the matches of
     * both input clusters and whose main sequence is the consensus of
     * these matches (using the VOTE_UNAMBIGUOUS mode). The input clusters
     * are modified: their main sequences are padded and their matches are
     * remapped to the merged positions.
     *
     * @param positions an array of rows of containing the positions of the
     *                  cluster's main sequences, arranged so as to represent
     *                  aligned bases on the same row. The rows should be ordered
     *                  with respect both to positions in cluster 1 and to
     *                  positions in cluster 2.
     * @param cluster1  the first cluster to merge
     * @param cluster2  the second cluster to merge
     * @param state     the state of the calling algorithm
     * @return a sequence cluster that is a merge of the two input clusters
     * @throws InterruptedException if the calling thread is interrupted
     */
    public static SequenceCluster mergeClusters(int[][] positions,
                                                SequenceCluster cluster1, SequenceCluster cluster2, Activity state)
        throws InterruptedException {
        // Make a deep copy of the ordered positions
        int[][] copyPosArray = new int[positions.length][2];
        for (int i = 0; i < positions.length; ++i) {
            copyPosArray[i][0] = positions[i][0];
            copyPosArray[i][1] = positions[i][1];
        }

        // Start the no-undo block and initialise variables
        cluster1.startNoUndoBlock();
        cluster2.startNoUndoBlock();
        int put1 = cluster1.getMainSequence().getLength(),
            put2 = cluster2.getMainSequence().getLength();
        int beg1 = copyPosArray[0][0], beg2 = copyPosArray[0][1];
        // Only the cluster whose first aligned position is smaller gets leading gaps, so both
        // first aligned rows sit at beg. Example: beg1 3, beg2 7 gives cluster1 4 leading gaps and
        // a first row of (7, 7). If beg1 equals beg2, neither cluster is shifted.
        int beg = Math.max(beg1, beg2); // New common beginning

        // Pad up to the start of the new beginning
        if (beg1 < beg) {
            int e = beg - beg1;
            shiftMainSequence(cluster1, e, copyPosArray, 0);
            put1 += e;
        } else if (beg2 < beg) {
            int e = beg - beg2;
            shiftMainSequence(cluster2, e, copyPosArray, 1);
            put2 += e;
        }

        // Extend sequences after their ends so they match the other end
        int end1 = copyPosArray[positions.length - 1][0];
        int endMargin1 = put1 - (end1 + 1);
        int end2 = copyPosArray[positions.length - 1][1];
        int endMargin2 = put2 - (end2 + 1);

        // Calculate the total positions after the merge
        int putN = beg + copyPosArray.length + Math.max(endMargin1, endMargin2);

        if (put1 < putN) {
            padMainSequence(cluster1, putN - put1);
        }

        if (put2 < putN) {
            padMainSequence(cluster2, putN - put2);
        }

        /*
         * Build the position maps of both main sequences into the merged
         * coordinates. Aligned rows map to beg + row index, positions before
         * beg map to themselves and positions after the last aligned row
         * follow on consecutively. Positions without a mapping stay -1.
         */

        int p1[] = new int[putN], p2[] = new int[putN];
        Arrays.fill(p1, -1);
        Arrays.fill(p2, -1);
        // Row entries below 0 have no base in that cluster, so no position is mapped for them.
        for (int i = 0; i < positions.length; ++i) {
            int coord1 = copyPosArray[i][0];
            if (coord1 >= 0) {
                p1[coord1] = i + beg;
            }
            int coord2 = copyPosArray[i][1];
            if (coord2 >= 0) {
                p2[coord2] = i + beg;
            }
        }
        // Aligned coordinates are at least beg after the shift, so this fill does not overwrite
        // them.
        for (int i = 0; i < beg; ++i) {
            p1[i] = p2[i] = i;
        }

        // Map unaligned positions in order.
        for (int i = copyPosArray[positions.length - 1][0] + 1; i < p1.length; ++i) {
            p1[i] = p1[i - 1] + 1;
        }
        for (int i = copyPosArray[positions.length - 1][1] + 1; i < p2.length; ++i) {
            p2[i] = p2[i - 1] + 1;
        }
        encodeGapPositions(p1);
        encodeGapPositions(p2);

        SequenceClusterTools.updateMatches(cluster1, new RefMap(p1));
        SequenceClusterTools.updateMatches(cluster2, new RefMap(p2));

        // Realign unless both the start and the end already lie at a sequence end
        boolean leadAlignment = beg1 == 0 || beg2 == 0;
        boolean trailAlignment = end1 == p1.length - 1 || end2 == p2.length - 1;
        if (!leadAlignment || !trailAlignment) {

            // Determine realigment section.
            int realignBeg = beg1 < beg2 ? beg2 : 0;
            int realignBeg2 = beg2 <= beg1 ? beg1 : 0;
            int realignEnd1 = end1 < p1.length - 1 && endMargin1 < endMargin2 ? end1 : p1.length - 1;
            int realignEnd2 = end2 < p2.length - 1 && endMargin2 <= endMargin1 ? end2 : p2.length - 1;

            // Realign only if the section does not cover the whole sequence.
            if (realignBeg > 0 || realignEnd1 < p1.length - 1) {
                realignMatches(cluster1, realignBeg, realignEnd1, state);
            }
            if (realignBeg2 > 0 || realignEnd2 < p2.length - 1) {
                realignMatches(cluster2, realignBeg2, realignEnd2, state);
            }
        }

        // Collect the matches of both clusters in a new cluster.
        SequenceCluster mcl = FactoryManager.getInstance().getSequenceClusterFactory().createSequenceCluster();
        mcl.startNoUndoBlock();
        int count = cluster1.getMatchCount();
        for (int i = 0; i < count; ++i) {
            ScatteredLocalAlignment sla = cluster1.getMatch(i);
            // Detach the match sequence from its previous container.
            sla.getSequence().setContainerObject(null);
            mcl.addMatch(sla);
        }
        count = cluster2.getMatchCount();
        for (int i = 0; i < count; ++i) {
            ScatteredLocalAlignment sla = cluster2.getMatch(i);
            // Detach the match sequence from its previous container.
            sla.getSequence().setContainerObject(null);
            mcl.addMatch(sla);
        }

        // Fill up mcl's values.
        byte[] mainSeq = new byte[p1.length];
        Sequence mainSeqData = FactoryManager.getInstance().getSequenceFactory().createSequence("", "", AlphabetTools.DNATYPE);
        mainSeqData.startNoUndoBlock();
        mainSeqData.appendSymbols(mainSeq);
        mainSeqData.endNoUndoBlock();
        mcl.setMainSequence(mainSeqData);

        mcl.startNoUndoBlock();
        // Compute the consensus main sequence from the matches.
        SequenceClusterConflictTools.updateMainSequence(mcl, ConflictResolutionMode.VOTE_UNAMBIGUOUS, state);
        mcl.endNoUndoBlock();

        // Closed only after mcl is complete, matching the two start calls at the top.
        cluster1.endNoUndoBlock();
        cluster2.endNoUndoBlock();

        return mcl;
    }

    /**
     * Encodes gap positions as bitwise complements. Each negative entry is
     * replaced by the bitwise complement of the position following the last
     * non-negative entry before it; non-negative entries are kept.
     * <p/>
     * Examples: ~0 = -1 is a gap before the first position, ~2 = -3 is a gap
     * after position 1.
     *
     * @param mutRowSet row set to encode
     */
    static void encodeGapPositions(int[] mutRowSet) {
        // Holds the last non-negative entry seen, so consecutive gaps share one code. Example:
        // [-1, 5, -1, -1, 6] becomes [-1, 5, -7, -7, 6].
        int expectedNextPosition = -1; // At sequence start
        for (int i = 0; i < mutRowSet.length; ++i) {
            if (mutRowSet[i] < 0) {
                mutRowSet[i] = ~(expectedNextPosition + 1);
            } else {
                expectedNextPosition = mutRowSet[i];
            }
        }
    }

}
