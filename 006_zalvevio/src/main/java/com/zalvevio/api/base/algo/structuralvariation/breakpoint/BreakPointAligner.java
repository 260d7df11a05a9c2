package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.StructuralVariantConstants;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUtil;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Local alignment of one fixed query against targets, with rows for target positions and columns
 * for query positions. Scores never drop below zero. The last target and breakpoint are cached, so
 * several queries on the same input share one alignment.
 */
public final class BreakPointAligner {

    /**
     * Padding symbol for windows that run past their source.
     */
    private static final byte N = AlphabetTools.getDnaAlphabet().getSymbolIndex('N');
    private final   byte[]  query;
    private         byte[]  target;
    private Integer breakpointMainLocation = null;    


    private final List<Integer> unalignedBreakPointPos;
    private final List<DoubleInt> mainPos;
    private final List<DoubleInt> unalginedPos;
    private int maxScore;
    /**
     * Reused between targets and only ever grown. Row 0 and column 0 are never written, so they
     * stay zero and form the local-alignment border.
     */
    private int[][]     columns;
    private final int gapCost;
    private final int mismatchCost;
    private final MinScoreCalculation minScoreCalculation;
    private final double scoreFraction;
    
    private enum MinScoreCalculation{
        SIMPLE_RATIO{
        
            @Override
            boolean isMatch(final BreakPointAligner aligner) {
                final int len = aligner.query.length;
                // Rounds up unless the product is within 0.01 of a whole number: 0.8 of 26 is
                // 20.8, so 21 is needed.
                final int minScore = (int)(aligner.scoreFraction * len * MatchScore + .99);// min hits specifies the entire query has to fit or it fails the test
                return aligner.maxScore >= minScore;
            }
            },
        LEFT_BREAKPOINT{
        
            @Override
            boolean isMatch(final BreakPointAligner aligner) {
            
                // A best score below 9 always fails, whatever the fraction.
                if(aligner.maxScore < 9){
               
                    return false;
                }
            
                final DoubleInt mainCoordinates = aligner.mainPos.get(0);
                final DoubleInt unalignedCoordinates = aligner.unalginedPos.get(0);
                
                // Span from where the query's start would fall on the target to the alignment end:
                // main (100,130) with query span (5,35) gives 130-95 = 35.
                final int lenMatch = mainCoordinates.n2 - (mainCoordinates.n1 - unalignedCoordinates.n1);
                final int minScore = (int)(aligner.scoreFraction * lenMatch * MatchScore + .99);// min hits specifies the entire query has to fit or it fails the test
                
                
                return aligner.maxScore >= minScore;
            }
            },
        RIGHT_BREAKPOINT{
        
            @Override
            boolean isMatch(final BreakPointAligner aligner) {
            
                if(aligner.maxScore < 9){
               
                    return false;
                }
            
                final DoubleInt mainCoordinates = aligner.mainPos.get(0);
                final DoubleInt unalignedCoordinates = aligner.unalginedPos.get(0);
                
                // Span from the alignment start to where the query's end would fall: main
                // (100,130), query span (5,35), query length 40 gives 130+5-100 = 35.
                final int lenMatch = mainCoordinates.n2 +( aligner.query.length - unalignedCoordinates.n2) - mainCoordinates.n1;
                final int minScore = (int)(aligner.scoreFraction * lenMatch * MatchScore + .99);// min hits specifies the entire query has to fit or it fails the test
                
                
                return aligner.maxScore >= minScore;
            }
            };
        
        
        abstract boolean isMatch(final BreakPointAligner aligner);
    }
    
    private static final int MatchScore = 1;

    public BreakPointAligner(final byte[] query, final double scoreFraction) {
        // Match +1, mismatch -1, gap -2, plain ratio threshold.
        this(query, scoreFraction, MinScoreCalculation.SIMPLE_RATIO, 2, -1);
    }
    
    public BreakPointAligner(final byte[] query, final StructuralVariantFeatureTypes type, final double scoreFraction) {
        // Any type other than LEFT_BREAKPOINT gets the right-breakpoint threshold.
        this(query, scoreFraction, (type == StructuralVariantFeatureTypes.LEFT_BREAKPOINT)? 
                MinScoreCalculation.LEFT_BREAKPOINT:
                MinScoreCalculation.RIGHT_BREAKPOINT, 2, -1);
    }

    BreakPointAligner(final byte[] query, final double scoreFraction, final MinScoreCalculation minScoreCalculation, final int gapCost, final int mismatchcost) {

        if (Null.isEmpty(query)) {
            throw new IllegalArgumentException("Symbols can't be empty or null");
        }
        this.query = query;
        
        //init
        this.columns = null;
        this.gapCost = gapCost;
        this.mismatchCost = mismatchcost;
        this.mainPos = CreateList.of();
        this.unalginedPos = CreateList.of();
        this.unalignedBreakPointPos = CreateList.of();
        this.scoreFraction = scoreFraction;
        this.minScoreCalculation = minScoreCalculation;
    

    }

    public boolean isUniqueMatch(final byte[] target, final Integer breakpointMainLocation) {
        align(target,breakpointMainLocation);
        // The size check runs first, so isMatch always sees exactly one hit here.
        return mainPos.size() == 1 && minScoreCalculation.isMatch(this);
    }

    /**
     * 
     * @param target the target to be matched
     * @param breakpointMainLocation the location of the breakpoint in the main chromosome not the substring the aligner is mapping to
     * @return whether there are multiple matches above the minimum score
     */
    public boolean isMultiMatch(final byte[] target, final int breakpointMainLocation){
        align(target, breakpointMainLocation);
        // With several tied hits, the threshold is judged on the first one in row-major order.
        return mainPos.size() > 1 && minScoreCalculation.isMatch(this);
    }

    public int getScore(final byte[] target) {
        // A null breakpoint also counts as new input for the cache.
        align(target, null);
        return maxScore;
    }

    public DoubleInt getAlignmentPositionMain(final byte[] target) {
        if (!isUniqueMatch(target,null)) {
            return null;
        }
        return mainPos.get(0);


    }
    
    public DoubleInt getUniqueAlignmentPositionMainIncludeUnalignedEnds(final byte[] target, final Integer breakpointMainLocation){
        
        if (!isUniqueMatch(target, breakpointMainLocation)) {
            return null;
        }
        
        final DoubleInt mainCoordinates = mainPos.get(0);
        final DoubleInt unalignedCoordinates = unalginedPos.get(0);
        
        // Extends the hit by the unaligned query ends: main (100,130), query span (5,35), length
        // 40 gives (95,135). The start can fall below zero.
        return new DoubleInt(mainCoordinates.n1-unalignedCoordinates.n1, mainCoordinates.n2 + (query.length - unalignedCoordinates.n2));
                     
    }
    
    public Integer getUniqueUnalignedBreakPointPosition(final byte[] target, final int breakpointMainLocation){
        if (!isUniqueMatch(target, breakpointMainLocation)) {
            return null;
        }
        return unalignedBreakPointPos.get(0);
    }

    /**
     *
     * @param i position row
     * @param j poistion columns
     */
    private DoubleInt backTrack(int i, int j) {
        int largestInsertion = 0;
        int currentInsertion = 0;
        Integer queryBreakpointPosition = null;

        // Walks back from an end cell until it reaches a zero score or the border. The returned
        // cell is the 0-based start in target and query.
        while (i > 0 && j > 0 && columns[i][j] != 0) {

            final int currentScore = columns[i][j],
                    matchScore =
                    (query[j-1] == target[i-1] && target[i-1]<4 && query[j-1]<4)? // Illumina sequences has code 4 for N that still match that is why we have the target not N restriction
                            MatchScore :
                            mismatchCost;
            
            // Diagonal, then vertical, then horizontal: this order chooses among equal-scoring
            // paths. The match test must stay identical to the one in align, or no predecessor
            // fits and the walk throws.
            if (currentScore == columns[i-1][j-1]+ matchScore) {
                i--;
                j--;

                // i drops by at most one per step, so the breakpoint row is reached at most once
                // and the query column there is kept.
                if(breakpointMainLocation != null && i == breakpointMainLocation){
                    queryBreakpointPosition = j;                    
                }             
                
                currentInsertion = 0;
                
            } else {
                if (currentScore == columns[i-1][j]-gapCost) {
                    i--;
                    currentInsertion++;
                    
                    if(breakpointMainLocation != null && i == breakpointMainLocation){
                        queryBreakpointPosition = j;
                    }

                    if(currentInsertion > largestInsertion){
                        largestInsertion = currentInsertion;

                    }
                } else {
                    if (currentScore == columns[i][j-1]-gapCost) {
                        j--;
                        currentInsertion = 0;
                    }else{
                        throw new IllegalStateException("Back track error");
                    }
                }
            }
        }

        // One entry per hit, added in hit order, so indices line up with mainPos. The entry is
        // null if the path never reached the breakpoint row.
        unalignedBreakPointPos.add(queryBreakpointPosition);

        return new DoubleInt(i, j);
    }

    private void align(final byte[] target, final Integer breakpointMainLocation) {

        // The target is compared by identity, so an array changed in place after a call is not
        // realigned.
        if (this.target == target && Objects.equals(this.breakpointMainLocation, breakpointMainLocation)) {
            return;
        }
        this.target = target;
        this.breakpointMainLocation = breakpointMainLocation;

        final int len = target.length;
        
        final int rowCount = len + 1; // +1 because we add padded zeroes
        // Rows left over from a longer earlier target stay allocated and are never read.
        if (columns==null || rowCount > columns.length) {
            columns = new int[rowCount][];
            final int columnCount = query.length + 1;
            for (int i = 0; i <= len; i++) {
                columns[i] = new int[columnCount];
                
            }
        }


        maxScore = 0;

        final int targetLen = target.length;

        mainPos.clear();
        unalginedPos.clear();
        unalignedBreakPointPos.clear();
        maxScore = 0;
        for (int i=1;i<=targetLen;i++) {
            for (int j=1;j<=query.length;j++) {


                final int matchScore =
                    (query[j-1] == target[i-1] && target[i-1]<4 && query[j-1]<4)? // Illumina sequences has code 4 for N that still match that is why we have the target not N restriction
                            MatchScore :
                            mismatchCost;
                int score = columns[i-1][j-1] + matchScore,
                tmp = columns[i-1][j];
                if (columns[i][j-1] > tmp) {
                    // larger score lane + gap
                    tmp = columns[i][j-1];

                }

                if (tmp-gapCost > score) {
                    score = tmp-gapCost;

                }
                // The floor at zero lets an alignment start afresh at any cell.
                if (0 > score) {
                    score = 0;

                }

                columns[i][j] = score;


                // A higher score discards all earlier hits, and equal scores pile up in row-major
                // order. When nothing scores above zero, every cell counts as a tied hit.
                if (score > maxScore) {
                    mainPos.clear();
                    unalginedPos.clear();
                    unalignedBreakPointPos.clear();
                    maxScore = score;

                }
                if (score == maxScore) {
                    // n1 stays -1 until backTrack sets the start. n2 is the 1-based end, which is
                    // the exclusive end in 0-based terms.
                    mainPos.add(new DoubleInt(-1, i));
                    unalginedPos.add(new DoubleInt(-1, j));
                }

            }
        }
        // Only an empty target leaves no hits.
        if (mainPos.isEmpty()) {
            maxScore = 0;
        }


        for (int i=0;i<mainPos.size();i++) {

            final DoubleInt startPos = backTrack(mainPos.get(i).n2, unalginedPos.get(i).n2);
            mainPos.get(i).n1 = startPos.n1;
            unalginedPos.get(i).n1 = startPos.n2;

            if(breakpointMainLocation != null && unalignedBreakPointPos.get(i) == null){

                if(mainPos.get(i).n1 > breakpointMainLocation){//Then we are on top of the breakpoint so we know for sure you can subtract to get the breakpoint in unaligned
                    // Extrapolates back from the start: query start 10, main start 105, breakpoint
                    // 100 gives 5. A negative result means the breakpoint lies before the query
                    // and becomes null.
                    Integer offSet = unalginedPos.get(i).n1 - (mainPos.get(i).n1-breakpointMainLocation);
                    offSet = (offSet >= 0)? offSet : null; 
                    unalignedBreakPointPos.set(i, offSet);
                }else if(mainPos.get(i).n2 <= breakpointMainLocation){//then we may be above the breakpoint location
                    //Here we chekc is the left side the backtrack never loci on the breakpoint so we have to guess what part is above the breakpoint
                    //simple heuristic is that if mainPos.n2 is less than the position then it is above the breakpoint
                    //but it is uncertain if it falls on the other side
                    Integer offSet = unalginedPos.get(i).n2 + (breakpointMainLocation-mainPos.get(i).n2);
                    // Extrapolates forward from the end: query end 30, main end 95, breakpoint 100
                    // gives 35, which becomes null for a query shorter than 35.
                    offSet = (offSet <= query.length)? offSet:null;
                    unalignedBreakPointPos.set(i, offSet);
                }
                
            }
        }

    }

    public double convertScoreToFraction(final int bestHitScore) {
        // Rounded to two decimals: a score of 17 on a 30-long query is 0.5667, reported as 0.57.
        final double fraction = bestHitScore / (double) (query.length * MatchScore);
        final long rounded = Math.round(fraction * 100);
        return rounded / 100d;

    }
    
    static boolean isValidSelfmappedInsertionOrDeletionLeftBreakpoint(final DoubleInt mainCoordinates, final byte[] mainSequence,final int breakpointMainIndex, final byte[] unalignedSequence ){
        
        final boolean isInsertion = SignatureUtil.isLeftBreakpointInsertion(mainCoordinates);
        final boolean isDeletion = SignatureUtil.isLeftBreakpointDeletion(mainCoordinates); 
        
        if(!isInsertion && !isDeletion){
               
            return false;
        }

        //if it is a deletion it is fairly easy assume lens(main) - deletionlen = 0 and unaligned 0 to x -deletionlen
        //where x is the length part should match
        //however if it is an insertion the first part may be unaligned and the second part main
        //however as I am writing this i realise that maybe we should allow up to 20 bp overlap as this is possible since most read that contains the deletion will be broken in two assemblies?
        
        if(isInsertion){
            
            final int matchingLength = -mainCoordinates.n1; // is negative for insertions
            // With n1 = -20 and breakpoint 500, main 480..500 is matched against read 0..20.
            final int matchingMainStart = breakpointMainIndex - matchingLength;
            final int matchingReadStart = 0;            
            
            return isSelfMappedSubarraysUniqueMatch(unalignedSequence, matchingReadStart, mainSequence, matchingMainStart, matchingLength);
        }
        
        if(isDeletion){
            
            // The window starts -n1 before the breakpoint, as for an insertion, but its length is
            // |n2-n1|.
            final int matchingLength = Math.abs(mainCoordinates.n2 - mainCoordinates.n1);
            final int matchingMainStart = breakpointMainIndex - (-mainCoordinates.n1); // substract diff
            final int matchingReadStart = 0;
            
            return isSelfMappedSubarraysUniqueMatch(unalignedSequence, matchingReadStart, mainSequence, matchingMainStart, matchingLength);
        }
        
        return false;
        
    }
    
    static boolean isValidSelfmappedInsertionOrDeletionRightBreakpoint(final DoubleInt mainCoordinates, final byte[] mainSequence,final int breakpointMainIndex, final byte[] unalignedSequence ){
        
        final boolean isInsertion = SignatureUtil.isRightBreakpointInsertion(mainCoordinates);
        final boolean isDeletion = SignatureUtil.isRightBreakpointDeletion(mainCoordinates); 
        
        if(!isInsertion && !isDeletion){
               
            return false;
        }

        //if it is a deletion it is fairly easy assume lens(main) - deletionlen = 0 and unaligned 0 to x -deletionlen
        //where x is the length part should match
        //however if it is an insertion the first part may be unaligned and the second part main
        //however as I am writing this i realise that maybe we should allow up to 20 bp overlap as this is possible since most read that contains the deletion will be broken in two assemblies?
        
        if(isInsertion){
            
            final int matchingLength = mainCoordinates.n2;
            final int matchingMainStart = breakpointMainIndex;
            // The read window starts at -n1 and runs n2 symbols, against main from the breakpoint
            // onward.
            final int matchingReadStart = -mainCoordinates.n1;            
            
            return isSelfMappedSubarraysUniqueMatch(unalignedSequence, matchingReadStart, mainSequence, matchingMainStart, matchingLength);
        }
        
        if(isDeletion){
            
            final int matchingLength = Math.abs(mainCoordinates.n2 - mainCoordinates.n1);
            // n1 is added here, so a negative n1 moves the window left of the breakpoint.
            final int matchingMainStart = breakpointMainIndex + mainCoordinates.n1; 
            final int matchingReadStart = 0;
            
            return isSelfMappedSubarraysUniqueMatch(unalignedSequence, matchingReadStart, mainSequence, matchingMainStart, matchingLength);
        }
        
        return false;
        
    }
    
   
    
   private static boolean isSelfMappedSubarraysUniqueMatch(final byte[] read, final int readStart, final byte[] main, final int mainStart, final int length){
       
       // Rejects a read window that starts past the read or ends before index 0. Other overruns
       // are padded with N below.
       if(readStart >= read.length || readStart + length < 0){
           
           return false;
       }
       
       final byte[] subMain = makeSubArrayNPadded(main, mainStart, length);
       final byte[] subRead = makeSubArrayNPadded(read, readStart, length);

       // The read window is the query and the main window the target, both of the same length.
       final BreakPointAligner matchingAligner = new BreakPointAligner(subRead, StructuralVariantConstants.getScoreFractionBreakPoints(length));


       return matchingAligner.isUniqueMatch(subMain, null); 
       
   }
   
   /**
    * Returns exactly length symbols and fills anything past the end of src with N. A negative
    * start is moved to 0 rather than padded, so the window shifts right. For example, src length
    * 10, start 7, length 5 copies 3 and pads 2. A negative length fails when the array is created.
    */
   static byte[] makeSubArrayNPadded(final byte[] src, int start, final int length){
       
        final byte[] subArray = new byte[length];
        if(start<0){
            
            start=0;
        }
        
        if(start >= src.length){
            
           Arrays.fill(subArray, N);
           return subArray;
        }
        
        if(start+length>src.length){
            
            Arrays.fill(subArray, N);
            
            
            System.arraycopy(src, start, subArray, 0, src.length - start);
        }else{
            
            System.arraycopy(src, start, subArray, 0, length);
        }
        return subArray;        
        
   }
   
   
}
