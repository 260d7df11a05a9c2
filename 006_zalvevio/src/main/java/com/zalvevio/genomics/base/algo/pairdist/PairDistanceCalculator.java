package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

/**
 * Calculates the distance between the reads in a pair.
 * <p/>
 * <h3>Definition</h3>
 * <p/>
 * Calculated as the distance on the reference between the two edges that are the first and last read in the direction
 * of the genome. Using the orientation of this edge of the two reads we can view this as the distance between the two
 * reads where the reads are oriented to point towards each other, i.e. the typical picture of a paired read:
 * <p/>
 * -------&gt;        &lt;--------<br>
 * |          |<br>
 * &lt;--------------------&gt;<br>
 * distance
 */
public final class PairDistanceCalculator {

    private PairDistanceCalculator() { }

    /**
     * Calculates the insert size for a match with two alignments.
     *
     * @param match the match with the two reads aligned
     * @return the distance between the two reads
     */
    public static int calculatePairDist(final CasMatchResult match) {
        // Uses children 0 and 1 only, so the match must hold exactly two reads with non-null match
        // info. The orientation comes from the read group, not from the reads.
        return calculatePairDist(
                match.getReadSource().group.getReadOrientation(),
                match.getReadClone(0).getLength(),
                match.getMatchInfo(0),
                match.getReadClone(1).getLength(),
                match.getMatchInfo(1));
    }

    /**
     * Calculates the paired read distance. Normally we think of this distance between opposite ends of the reads, but
     * here we want to get the distance from one edge of the fragment to the other and compensate for the orientation
     * being e.g. pointing away from each other.
     * <p/>
     * <h3>Invariants</h3>
     * <p/>
     * Note that the input is always sorted from lesser to greater so whatever happens we have to sort it out. Because
     * the distance is always needed we use the edges of the alignment as follows
     * <p/>
     * <pre>
     * xxxxxxxxx
     * ---------&gt;   (Reverse read) 3'-5'
     * ------&gt;      (Forward read) 5'-3'
     * xxxxxxxxxxxxxx
     * </pre>
     * <p/>
     * Calculating from the 5' end of each read and noticing that the 5' end of the reverse read is on the 3' strand.
     *
     * @param orient     the relative orientation of the two reads
     * @param length1    the length of the first read
     * @param match1     the match of the first read
     * @param length2    the length of the second read
     * @param match2     the match of the second read
     * @return the distance
     */
    public static int calculatePairDist(
            final PairedSequenceListTools.ReadOrientation orient,
            final int length1,
            final CasBuilder.MatchInfo match1,
            final int length2,
            final CasBuilder.MatchInfo match2) {
        // Choose which read is leftmost on the reference from the pair orientation and the strand
        // each read matched. The private overload always takes the leftmost read first.
        final boolean firstIsFirst = firstIsFirst(orient, match1.isReversed(), match2.isReversed());
        return firstIsFirst
                ? calculatePairDist(length1, match1, length2, match2)
                : calculatePairDist(length2, match2, length1, match1);
    }

    /**
     * Returns true when read 1 lies first along the forward strand of the reference. Throws
     * IllegalArgumentException when the two strands contradict the declared orientation. For
     * example, FORWARD_REVERSE with both reads reversed is rejected.
     */
    private static boolean firstIsFirst(
            final PairedSequenceListTools.ReadOrientation orient,
            final boolean match1IsReversed, final boolean match2IsReversed) {
        boolean result;
        switch (orient) {

            case FORWARD_FORWARD:
                // Same-direction pairs must match on the same strand. If unreversed, read 1 comes
                // first; if both are reversed, read 2 comes first.
                if (match1IsReversed != match2IsReversed) {
                    throw new IllegalArgumentException("Both reads in a Forward-Forward paired read must be matched in the same direction.");
                }
                result = !match1IsReversed;
                break;
            // FORWARD_REVERSE falls through, so UNKNOWN is handled exactly like forward-reverse.
            case FORWARD_REVERSE:
                // !!! note these order do _not_ matter because we are _only_ using the sequences, so the first will
                // just be the first read.
            case UNKNOWN:
                if (match1IsReversed == match2IsReversed) {
                    throw new IllegalArgumentException("One read in a Forward-Reverse paired read must be matched forward and the other reverse.");
                }
                // Opposite strands are required. The read matched forward is the leftmost one.
                result = !match1IsReversed;
                break;
            case REVERSE_FORWARD:
                if (match1IsReversed == match2IsReversed) {
                    throw new IllegalArgumentException("One read in a Reverse-Forward paired read must be matched forward and the other reverse.");
                }
                // Mirror of forward-reverse: the reversed read is the leftmost one.
                result = match1IsReversed;
                break;
            case REVERSE_REVERSE:
                if (match1IsReversed != match2IsReversed) {
                    throw new IllegalArgumentException("Both reads in a Reverse-Reverse paired read must be matched in the same direction.");
                }
                // Both reads are reversed, so read 1 is first exactly when the pair is reversed.
                result = match1IsReversed;
                break;
            // Reached only by orientation values not listed above. A null orientation fails
            // earlier, at the switch.
            default:
                throw new IllegalArgumentException("Unknown read orientation: " + orient);

        }
        return result;
    }

    /*
Three situations, including FORWARD/REVERSE, REVERSE/FORWARD with either one being in a different order here
We are however assured that the arguments are always sorted so we know that just like the 6 different possible
situations here the following hold:

(1) FORWARD/REVERSE:
        xxxxxxxxx
        ------->   (Reverse read) 3'-5'
        ------>      (Forward read) 5'-3'
        xxxxxxxxxxxxxx
        Or
-----------------------------------------

(2) REVERSE/FORWARD (torn is irrelevant)
    xxxxxxxxx
- - - - - - - - - >    (Forward, torn) 5'---.---3'
---------               (Forward, torn)     '  5'---3'
--------------->            (Reverse) 3'-5'
xxxxxxxxxxxxxxxxxx

(1) and (2) can be reversed (e.g. when the reverse reads comes first) with symmetric argument so the result is the same,
i.e. this is what we should do:
(i)  (5' end of reverse read) - 3' end of forward read

     Or

(ii) (5' end of forward read) - 3' end of reverse read

     The later version is the _only_ that can cope with the torn alignment (the torn introduces z = first or last
     position differently arranged than x so that this is the surviving correspondence:

      z
xxxxxxxxx  Reverse read end
          Forward read start
          xxxxxxxxxxxxxxxxxx


-----------------------------------------
(3) In a FORWARD/FORWARD situation we have to consider two cases: with or without tear:
    xxxxxxxxx
- - - - - - - >
+++++++++++++> (Forward read) 5'-3'
        Track ok, alignment annoying (*)
  or
          xxxxxxxxxx
- - - - - - - - - >
+++++++++++++> (Forward read) 5'-3'
            OK

    Here we have two forward reads, i.e. the first read that is first on the forward strand (no matter its absolute
    index) is also the first in the pairing. So in all cases this amounts to a calculation as (3') - (5')

-----------------------------------------
(4) Rare case: REVERSE/REVERSE
(a)        xxxxxxxxx
<--------- - - - - - - - (Reverse, aln messed up, second defines)
              xxxxx              OK
  or
(b) xxxxxxxxx
<--------------------------- (Reverse read) 3'-5' (OK)
                <----- - - - (Reverse read, aln annoying, first one defines)

  Here, the fragment size is defined by the second read.
xxxxxxxxxxxxxxxxxxxxxxxxxxxx

The correct calculation is (3') - (5') for both reads but only for the second one is there a tail to be used.
     */

    /**
     * Returns the paired read distance using the rule
     * <p/>
     * <pre>
     *     (second 5' end)  - first(3' end)
     * </pre>
     * <p/>
     * where the first sequence is the (Forward/Forward|Reverse|Unknown|Forward/Reverse)
     * and the second sequence is the (Forward/Forward|Reverse|Unknown|Reverse/Forward) (In the last case the sequences
     * are not reversed)
     * in the paired read. If the first sequence forward it is not clipped (therefore the 3' end is unchanged). If the
     * first sequence is reverse then the 5' end with respect to the reference is the last one in its direction because
     * we found the reverse complement.
     * <p/>
     * What is examined from the second read is the 5' so if this does not start at the beginning of the read then we
     * must compensate with the end on the across the master sequence. We know that if there are no gaps then the
     * matchInfo info is the same for all the alignment reads
     * <p/>
     * xxxxxxxxx
     * ---------&gt;   (Reverse read) 3'-5'
     * ------&gt;      (Forward read) 5'-3'
     * xxxxxxxxxxxxxx
     * <p/>
     * In the case where they are separated by gaps we must subtract the master sequence length of all those gaps
     * including all clipping between them.
     * <p/>
     *
     * @param length1 the length of the first clone
     * @param match1  the match info for the first sequence (Forward/Forward|Reverse|Unknown)
     * @param length2 the length of the second clone
     * @param match2  the match info for the second sequence (Forward/Forward|Reverse|Unknown|Forward/Reverse)
     * @return the paired read distance using the rule described
     */
    private static int calculatePairDist(
            final int length1, final CasBuilder.MatchInfo match1,
            final int length2, final CasBuilder.MatchInfo match2
    ) {
        // the start pos of the main match
        final int mainStart = match1.getReferencePosition() - CasTools.getMatchStartPosition(match1.getMatchData(), 0);
        // the end pos of the main match, in the case where the second pos is torn this is the end pos on the
        // forward strand of the fragment if the fragment was long enough. Otherwise it is just the end of the clone.
        final int mainEnd = getEndPos(length2, match2);
        // the insert length in this case is just
        final int distance = mainEnd - mainStart + 1;
        // Inclusive span from the extended start of the first read to the extended end of the
        // second. Example: reference position 100 with match start 2 gives mainStart 98. Reference
        // end position 350, read length 50 and match end 48 give mainEnd 349 + 2 = 351. The
        // distance is 351 - 98 + 1 = 254.
        return distance;
    }

    /**
     * Last reference position covered by the read. Trailing read bases that did not align are
     * counted as if they continued along the reference. This stretches the end outward by length -
     * matchEnd bases.
     */
    private static int getEndPos(final int length, final CasBuilder.MatchInfo match2) {
        final int matchEnd = CasTools.getMatchEndPosition(match2.getMatchData(), 0);
        final int unalignedEndNucs = length - matchEnd;
        // since these nucleotides are unmatched we just look at them as if they matches the reference and are
        // therefore on the 5' of the fragment.
        final int endPos = match2.getReferenceEndPosition() - 1 + unalignedEndNucs;
        return endPos;
    }

}
