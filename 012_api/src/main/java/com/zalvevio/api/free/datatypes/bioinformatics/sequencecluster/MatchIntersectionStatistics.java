package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray.Session;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

/**
 * Per-position residue counts, quality sums, totals and coverage flags over a match intersection,
 * all indexed by alignPos - alignStart. The statistics are gathered during construction. The
 * backing IoArrays are released only by cleanup().
 */
public class MatchIntersectionStatistics implements Cleanupable {

    private final MatchIntersection intersection;

    private final Session.Boolean matchCoverage;  // intersection length

    private Session.Int[] matchResidueCounts = null;
    private Session.Int[] matchQualityScoreSums = null;
    private Session.Int matchTotals = null;

    private final boolean useQualityScores;
    private final boolean weighted;

    private final Activity activity;
    private final int coverageThreshold;
    private final int intersectionLength;


    /**
     * Creates a new <tt>MatchIntersectionStatistics</tt>.
     * 
     * @param intersection the intersection between matches to be counted
     * @param alphabet the alphabet of the sequences
     * @param activity an activity designated to keep track of progress.
     * @param weighted if true, the weights of sequences will be incorporated into the 
     *                 statistics
     * @param useQualityScores if true the quality score information of any contained traces will 
     *                         be incorporated into the statistics.
     * 
     * @throws InterruptedException 
     */                                                                      
    private MatchIntersectionStatistics(final MatchIntersection intersection, 
                                        final Alphabet alphabet,
                                        final Activity activity, 
                                        final boolean weighted, 
                                        final boolean useQualityScores, 
                                        final int coverageThreshold) throws InterruptedException {

        // A negative threshold is treated as 0.
        this.coverageThreshold = Math.max(coverageThreshold, 0);
        this.intersection = intersection;

        this.intersectionLength = intersection.alignEnd() - intersection.alignStart();
        this.matchCoverage = IoArrayFactory.createBooleanArray(intersectionLength).createSession();
        this.activity = activity;


        final int alphabetSizeWithAmbig = alphabet.sizeWithAmbiguous();
        // Index 0 holds gaps; index i holds residue value i - 1.
        this.matchResidueCounts = new Session.Int[alphabetSizeWithAmbig + 1]; // match residue counts

        this.useQualityScores = useQualityScores;
        this.weighted = weighted;

        // Even when quality scores are off, the array is still created at the first included read,
        // because gathering always fills it.
        this.matchQualityScoreSums = useQualityScores
                ? new Session.Int[alphabetSizeWithAmbig + 1]
                : null;

        this.matchTotals = IoArrayFactory.createIntArray(intersectionLength).createSession();

        // The constructor returns fully populated statistics; there is no separate gather step.
        gatherStatistics(StrandedSequenceInclusion.BOTH);
    }

    /**
     * Creates a new <tt>MatchIntersectionStatistics</tt>.
     * 
     * @param intersection the intersection between matches to be counted
     * @param activity an activity designated to keep track of progress.
     * @param weighted if true, the weights of sequences will be incorporated into the 
     *                 statistics
     * @param useQualityScores if true the quality score information of any contained traces will 
     *                         be incorporated into the statistics.
     * @param readsInclusion determines which reads should be included when generating the 
     *                       statistics of the intersection
     * 
     * @throws InterruptedException 
     */    
    private MatchIntersectionStatistics(final MatchIntersection intersection, 
                                        final Activity activity, 
                                        final boolean weighted, 
                                        final boolean useQualityScores, 
                                        final int coverageThreshold,
                                        final StrandedSequenceInclusion readsInclusion) throws InterruptedException {
        this.coverageThreshold = Math.max(coverageThreshold, 0);
        this.intersection = intersection;

        // This constructor leaves the residue and quality arrays null until a read passes the
        // strand filter. If no read passes, the getters return null.
        this.intersectionLength = intersection.alignEnd() - intersection.alignStart();
        this.matchCoverage = IoArrayFactory.createBooleanArray(intersectionLength).createSession();
        this.activity = activity;

        this.useQualityScores = useQualityScores;
        this.weighted = weighted;

        this.matchTotals = IoArrayFactory.createIntArray(intersectionLength).createSession();

        gatherStatistics(readsInclusion);
    }
    /**
     * Returns a frequency distribution of residues at each position in the intersection. The vector
     * contains alphabet.sizeWithAmbiguous()+1 sessions of frequency distributions where the index
     * i corresponds to residue value i-1 in the alphabet. If this is null, the data has not been
     * gathered yet.
     *
     * @return frequency distributions of residues.
     */
    public Session.Int[] getMatchResidueCounts(){
        return matchResidueCounts;
    }

    /**
     * Returns, for each position in the intersection, whether the number of matches covering it
     * exceeds the coverage threshold.
     *
     * @return coverage flags of positions.
     */
    public Session.Boolean getMatchCoverage(){
        return matchCoverage;
    }
    /**
     * Returns a vector for each symbol in the alphabet and a x position in the intersection, which
     * which contains the sum of the quality scores of this specific symbol x position.
     *
     * @return sums of quality scores of symbols in positions.
     */
    public Session.Int[] getMatchQualityScoreSums(){
        return matchQualityScoreSums;
    }

    public Session.Int getMatchTotals(){
        return matchTotals;
    }


    /**
     * This indicates whether quality scores are included in the statistics.
     *
     * @return if true, quality scores are considered. Otherwise, not.
     */
    public boolean useQualityScores(){
        return useQualityScores;
    }

    public static final MatchIntersectionStatistics forIntersection(MatchIntersection intersection, Activity activity, boolean weighted, boolean useQualityScores, int coverageThreshold) throws InterruptedException {

        return new MatchIntersectionStatistics(
                intersection,
                activity, 
                weighted, 
                useQualityScores, 
                coverageThreshold, 
                StrandedSequenceInclusion.BOTH
        );
    }
    
    public static final MatchIntersectionStatistics forIntersection(
            final MatchIntersection intersection,
            final Activity activity, 
            final StrandedSequenceInclusion readsToInclude) throws InterruptedException {

        // Threshold 0 flags every position covered by at least one read.
        return new MatchIntersectionStatistics(intersection, activity, true, true, 0, readsToInclude);
    }    
    
    private void gatherStatistics(final StrandedSequenceInclusion readInclusion) throws InterruptedException {

        while (intersection.findMatch(UnalignedEnds.EXCLUDE)){
            // Cancellation and progress are checked once per match, not once per position.
            activity.checkStop();
            activity.setProgress(intersection.progress());
            if (intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)){
                do {
                    CircularRange range = intersection.currentChildAlignCoverage(UnalignedEnds.EXCLUDE);
                    // A wrapped coverage range is gathered as two linear pieces.
                    if (range.isWrapped()){
                        gatherStatisticsFromCurrentChild(range.start(), range.upperBound(), readInclusion);
                        gatherStatisticsFromCurrentChild(range.lowerBound(), range.end(), readInclusion);
                    } else {
                        gatherStatisticsFromCurrentChild(range.start(), range.end(), readInclusion);
                    }
                } while (intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE));
            }
        }
    }
    
    public static enum StrandedSequenceInclusion {
        BOTH{
            @Override boolean isIncluded(final BasicSequence bs){
                return true;
            }
        },
        FORWARD_ONLY{
            @Override boolean isIncluded(final BasicSequence bs){
                return !ReverseTools.isReversed(bs);
            }
        },
        REVERSE_ONLY{
            @Override boolean isIncluded(final BasicSequence bs){
                return ReverseTools.isReversed(bs);
            }
        };
        
        /**
         * Determines whether the sequence <tt>bs</tt> needs to be included based on
         * whether the inspected sequence is on the reverse or forward strand.
         */
        abstract boolean isIncluded(final BasicSequence bs);
    }
    
    
    private void gatherStatisticsFromCurrentChild(final int start, int end, final StrandedSequenceInclusion strand) {
        final BasicSequence bs = intersection.currentMatch().getBasicSequence();

        //is the sequence included based on the stranded sequence inclusion privided - i.e. is the
        //element currently being considered a forward read and should the sequence be included if
        //only forward reads are selected or visa versa.
        if (!strand.isIncluded(bs)) {
            return;
        }
        final byte[] residues = bs.getSymbols();
        final Alphabet alphabet = bs.getAlphabet();
        alphabet.resolveSynonyms(residues);

        byte[] quality = TraceDataTools.getAllQualityScores(bs);
        if (quality == null) {
            // Reads without trace quality fall back to default quality values.
            quality = SequenceClusterConsensusTools.getDefaultQualityForRead(bs);
        }

        if (matchQualityScoreSums == null) {
            matchQualityScoreSums = new Session.Int[alphabet.sizeWithAmbiguous() + 1];
        }
        if (matchResidueCounts == null) {
            matchResidueCounts = new Session.Int[alphabet.sizeWithAmbiguous() + 1];
        }

        // Unweighted statistics count each read once.
        final int weight = !weighted ? 1 : MatchWeightAnnotation.getWeight(bs);
        int matchPos;

        final int alignStart = intersection.alignStart();
        final int alignEnd = intersection.alignEnd();
        // Child coverage is clipped to the intersection, so the offsets stay in [0,
        // intersectionLength).
        end = Math.min(end,alignEnd);
        for (int alignPos = Math.max(start,alignStart); alignPos < end; alignPos++) {
            matchPos = intersection.currentChildSequencePos(UnalignedEnds.EXCLUDE, alignPos);

            final int countIndex;
            if (0 <= matchPos) {
                // Resolved residue values are shifted by one, because index 0 is reserved for
                // gaps.
                countIndex = residues[matchPos] + 1;
            } else {
                countIndex = 0;
            }

            // Sessions are created per symbol on first use. Residue counts and quality sums are
            // always created together, so only one of them needs checking.
            if (matchResidueCounts[countIndex] == null) {
                matchResidueCounts[countIndex] = IoArrayFactory.createIntArray(intersectionLength).createSession();
                matchQualityScoreSums[countIndex] =  IoArrayFactory.createIntArray(intersectionLength).createSession();
            }

            matchResidueCounts[countIndex].add(alignPos - alignStart, weight);
            // Gaps add zero quality.
            matchQualityScoreSums[countIndex].add(alignPos - alignStart, matchPos < 0 ? 0 : quality[matchPos]);
            // Totals count reads without weights. Coverage is re-evaluated after each add, so with
            // threshold 2 a position is flagged once a third read covers it.
            matchTotals.add(alignPos - alignStart, 1);
            matchCoverage.set(alignPos - alignStart, matchTotals.get(alignPos - alignStart) > coverageThreshold);
        }
    }

    /**
     * Both the outer arrays and their entries can be null, depending on the constructor and on
     * which symbols occurred.
     */
    @Override
    public void cleanup() {
        if (matchResidueCounts != null){
            for (Session.Int i : matchResidueCounts){
                if (i != null){
                    i.getIoArray().cleanup();
                }
            }
        }
        if (matchQualityScoreSums != null){
            for (Session.Int i : matchQualityScoreSums){
                if (i != null){
                    i.getIoArray().cleanup();
                }
            }
        }
        if (matchCoverage != null){
            matchCoverage.getIoArray().cleanup();
        }
        if (matchTotals != null){
            matchTotals.getIoArray().cleanup();
        }
    }

    public int getIntersectionAlignmentLength(){
        return intersectionLength;
    }

    public int getIntersectionStart(){
        return intersection.alignStart();
    }

    public int getIntersectionEnd(){
        return intersection.alignEnd();
    }

    public static MatchIntersectionStatistics forIntersection( 
            final MatchIntersection intersection,
            final Alphabet alphabet,
            final Activity activity,
            final boolean weighted,
            final boolean useQualityScores, 
            final int coverageThreshold) throws InterruptedException {
                                                                        
        return new MatchIntersectionStatistics(intersection, alphabet, activity, weighted, useQualityScores, coverageThreshold);
    }

    public static MatchIntersectionStatistics forIntersection( 
            final MatchIntersection matchIntersection,
            final Activity statsActivity) throws InterruptedException {
                                                                        
        return forIntersection(matchIntersection, statsActivity, StrandedSequenceInclusion.BOTH);
    }
    
}
