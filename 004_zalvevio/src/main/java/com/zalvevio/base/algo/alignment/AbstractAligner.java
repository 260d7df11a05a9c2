/*
 * Scores two sequences held in an AlignmentGrid with a column-by-column dynamic program, leaving
 * the per-cell recurrence, the state count and the traceback step to subclasses. findBestRow runs
 * a forward pass from the start cell up to column rd and a backward pass from the stop cell back
 * to rd, each keeping only two columns. It then picks the row and state whose summed scores are
 * largest. align keeps every column of one backward pass, then walks from (i1,j1) to (i2,j2)
 * through nextTraceStep, storing the path for getPathI and getPathJ. Optional bounds from
 * setBounds limit each column's rows and which moves are allowed, and each column reports progress
 * and checks shouldStop.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointPair;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAligner extends AbstractProgressMeasurable implements Aligner2
{

     /**
      * The best* fields hold the result of the last findBestRow; align also sets bestScore.
      */
     protected AlignmentGrid data;
     protected int bestI;
     protected int bestJ;
     protected int bestScore;
     protected int bestState;
   
     
     /**
      * Row and column of each traced cell, filled by align.
      */
     private int[] alignedI;
     private int[] alignedJ;
     
     /**
      * Per-column row band, indexed 0..secondLength; null means every row is allowed.
      */
     private int[] lowerBounds = null;
     private int[] upperBounds = null;
     
     protected static final int DIAGONAL = 0;
     protected static final int VERTICAL = 1;
     protected static final int HORIZONTAL = 2;

     /**
      * Equals -2^29, far below real scores but far above Integer.MIN_VALUE, so adding two such
      * values (-2^30) still fits in an int.
      */
     protected static final int NEG_INFINITY = -0x20000000;
        
    public AbstractAligner(AlignmentGrid data)
    {
        this.data = data;
    }
    
    @Override
    public AlignmentGrid getScoring() {
    	return data;
    }
    
    @Override
    public void prepare(Object sequenceA) {
    	data.setFirstSequence(sequenceA);
    }
    
    @Override
    public void setSecondSequence(Object sequenceB) {
    	data.setSecondSequence(sequenceB);
    }
    
    // Limits, per column, the rows that may be visited to the band between consecutive fix points.
    public void setBounds(java.util.List<FixPointPair> fixPoints) {
    	if (fixPoints == null) {
    		lowerBounds = null;
    		upperBounds = null;
    		return;
    	}
    	
    	// Call after both sequences are set, since the arrays are sized from the second sequence's
    	// length.
    	int lastCol = data.getSecondLength();
    	lowerBounds = new int[lastCol+1];
    	upperBounds = new int[lastCol+1];
    	
    	
    	// A sentinel at the origin opens the first segment, and the one at the end corner closes
    	// the last, so every column gets an upper bound.
    	FixPointPair last = new FixPointPair(0, 0, 0, 0);
    	for (FixPointPair next : fixPoints) {
    		updateBounds(last, next);
    		last = next;
    	}
    	updateBounds(last, new FixPointPair(data.getFirstLength(), data.getFirstLength(), data.getSecondLength(), data.getSecondLength()));
    }
    
    /**
     * Columns last.secondStart..next.secondEnd get upper bound next.firstEnd, and those past
     * last.secondEnd get lower bound last.firstStart; with last.secondStart=0, last.secondEnd=0,
     * last.firstStart=0 and next.firstEnd=5, next.secondEnd=6, columns 0..6 get upper 5 and
     * columns 1..6 lower 0. Later segments overwrite overlapping columns.
     */
    private void updateBounds(FixPointPair last, FixPointPair next) {
    	for (int col = last.secondStart; col <= next.secondEnd; col++) {
    		if (col > last.secondEnd)
    			lowerBounds[col] = last.firstStart;
    		upperBounds[col] = next.firstEnd;
    	}
    }
    
    /**
     * Indexed [state][row].
     */
    private int[][] allocateMatrix(int rows) {
    	int[][] scores = new int[getStateCount()][];
		for (int state = 0; state < getStateCount(); state++)
			scores[state] = new int[rows];
		return scores;
    }

	protected abstract void fillForwardCell(int i, int j, int[][] prevCol, int scores[][], int base,
			boolean hasDiagonal, boolean hasLeft, boolean hasUp);
	protected abstract void fillBackwardCell(int i, int j, int[][] nextCol, int scores[][], int base,
			boolean hasDiagonal, boolean hasLeft, boolean hasUp);
    @Override
    public abstract int getStateCount();

    @Override
    public int findBestRow(int startI, int startJ, int startState, int stopI, int stopJ, int stopState, int rd) {
        bestScore = Integer.MIN_VALUE;
        
        // The forward pass reports progress 0 to 0.5 and the backward pass 0.5 to 1, both ending
        // at column rd.
        int[][] fScores = forwardPass(startI, startJ, startState, stopI, rd, 0.0, .5);
        if (shouldStop()) return Integer.MIN_VALUE;
        int[][] bScores = backwardPass(startI, rd, stopI, stopJ, stopState, .5, 1.0);
        if (shouldStop()) return Integer.MIN_VALUE;
        
        int max = Integer.MIN_VALUE;
        int argmax = 0;
        int argmaxState = 0;
        
        // The candidate rows are clipped to the band of column rd.
        if (this.lowerBounds != null) {
        	if (startI < lowerBounds[rd])
        		startI = lowerBounds[rd];
        	if (stopI > upperBounds[rd])
        		stopI = upperBounds[rd];
        }
        	
        
        for (int i = startI; i <= stopI; i++)
            for (int state = 0; state < fScores.length; state++) {
                // Forward plus backward score is the best path score through cell (i, rd) in this
                // state.
                int v = fScores[state][i] + bScores[state][i];
                if (v > max) {
                    max = v;
                    argmax = i;
                    argmaxState = state;
                }
            }
        // If the clipped range is empty, max stays Integer.MIN_VALUE and still passes, so bestI
        // becomes 0.
        if (max >= bestScore) {
        	this.bestScore = max;
        	this.bestState = argmaxState;
        	this.bestI = argmax;
        	this.bestJ = rd;
        }
        return bestI;
    }

    
    // Two columns are used alternately; the one filled last is returned.
    private int[][] forwardPass(int i, int j1, int state1, int i2, int j2, double p0, double p1) {
       
        // Columns span the whole first sequence, so rows are absolute and base is 0.
        int[][] nextCol = allocateMatrix(data.getFirstLength()+1);
        
        
        int[][] currCol = allocateMatrix(data.getFirstLength()+1);
        
        initColumn(state1, currCol, i);
        
        int progress = 0;
        // top=true leaves the start cell with the value initColumn gave it.
        fillForwardColumn(i, i2, j1, null, currCol, 0, true);
        progress++;
        if (shouldStop()) return null;
        // With j1=2 and j2=5 there are four columns, so after the first one progress is 0 +
        // 0.5*1/4 = 0.125.
        setProgress(p0+(p1-p0)*progress/(j2-j1+1));
        
        for (int j = j1+1; j <= j2; j++) {
        	
        	fillForwardColumn(i, i2, j, currCol, nextCol, 0, false);
        	progress++;
            setProgress(p0+(p1-p0)*progress/(j2-j1+1));
            if (shouldStop()) return null;
            // j advances twice per iteration so the two arrays swap roles without copying.
            j++;
        	if (j > j2)
        		break;

        	fillForwardColumn(i, i2, j, nextCol, currCol, 0, false);
    		progress++;
            setProgress(p0+(p1-p0)*progress/(j2-j1+1));
            if (shouldStop()) return null;
        }
        
        // Odd progress means the last column written was currCol (the first and every second one).
        return progress % 2 == 0 ? nextCol : currCol;
    }
    
    protected void fillForwardColumn(int startRow, int stopRow, int col, int prevCol[][], int currCol[][], int base, boolean top) {
    	// realStart keeps the unclipped start so the start-row test ignores clipping.
    	int realStart = startRow;

		if (lowerBounds != null && startRow < lowerBounds[col])
			startRow = lowerBounds[col];
		if (upperBounds != null && upperBounds[col] < stopRow)
			stopRow = upperBounds[col];
    	
        for (int i = startRow; i <= stopRow; i++) {
        	if (i == realStart && top)
        		continue;

        	boolean hasUp = false;
        	boolean hasLeft = false;
        	boolean hasDiag = false;

        	// A diagonal or left move needs a row above the start, and under bounds that row must
        	// lie in this column's band; moves from the previous column need it and, under bounds,
        	// i within its upper bound.
        	if (i > realStart && prevCol != null && (lowerBounds == null || (i <= upperBounds[col-1] && lowerBounds[col] <= i-1)))
        		hasDiag = true;
        	if (prevCol != null && (lowerBounds == null || i <= upperBounds[col-1]))
        		hasUp = true;
        	if (i > realStart && (lowerBounds == null || lowerBounds[col] <= i-1))
        		hasLeft = true;

        	
        	fillForwardCell(i, col, prevCol, currCol, base, hasDiag, hasUp, hasLeft);
        }
    }
    
    /**
     * Mirrors forwardPass, filling columns from j2 down to j1 starting at the stop cell.
     */
    private int[][] backwardPass(int i1, int j1, int i2, int j2, int state2, double p0, double p1) {

        int[][] nextCol = allocateMatrix(data.getFirstLength()+1);
        
        int[][] currCol = allocateMatrix(data.getFirstLength()+1);
        
        initColumn(state2, currCol, i2);
        
        
        int progress = 0;
        fillBackwardColumn(i1, i2, j2, null, currCol, 0, true);
        progress++;
        setProgress(p0+(p1-p0)*progress/(j2-j1+1));
        if (shouldStop()) return null;
        
        for (int j = j2-1; j >= j1; j--) {
        	fillBackwardColumn(i1, i2, j, currCol, nextCol, 0, false);
        	progress++;
        	 setProgress(p0+(p1-p0)*progress/(j2-j1+1));
             if (shouldStop()) return null;
            j--;
        	if (j < j1)
        		break;
        	
        	fillBackwardColumn(i1, i2, j, nextCol, currCol, 0, false);	
        	progress++;
            setProgress(p0+(p1-p0)*progress/(j2-j1+1));
            if (shouldStop()) return null;
        }
        
        return progress % 2 == 0 ? nextCol : currCol;
    }


    protected void fillBackwardColumn(int startRow, int stopRow, int col, int prevCol[][], int currCol[][], int base, boolean bottomRow) {
    	// In the backward direction moves lead to row i+1 and column col+1, so the bound checks
    	// look there.
    	int realStop = stopRow;
    	
		if (lowerBounds != null && startRow < lowerBounds[col])
			startRow = lowerBounds[col];
		if (upperBounds != null && upperBounds[col] < stopRow)
			stopRow = upperBounds[col];
    	
        for (int i = stopRow; i >= startRow; i--) {
        	if (i == realStop && bottomRow)
        		continue;

        	boolean hasUp = false;
        	boolean hasLeft = false;
        	boolean hasDiag = false;

        	if (i < realStop && prevCol != null && (lowerBounds == null || (i+1 <= upperBounds[col] && lowerBounds[col+1] <= i)))
        		hasDiag = true;
        	if (prevCol != null && (lowerBounds == null || lowerBounds[col+1] <= i))
        		hasUp = true;
        	if (i < realStop && (lowerBounds == null || i+1 <= upperBounds[col]))
        		hasLeft = true;

        	fillBackwardCell(i, col, prevCol, currCol, base, hasDiag, hasUp, hasLeft);
        }
    }


    @Override
    public void align(int i1, int j1, int state1, int i2, int j2, int state2) {

        // Every column is kept, each sized i2-i1+1 rows, so row i sits at index i-i1 and base is
        // i1.
        int[][][] scores = new int[j2-j1+1][][];
        
        for (int j = j1; j <= j2; j++)
        	scores[j-j1] = allocateMatrix(i2-i1+1);
        
        initColumn(state2, scores[j2-j1], i2-i1);
        
        fillBackwardColumn(i1, i2, j2, null, scores[j2-j1], i1, true);
        setProgress(1.0/(j2-j1+1));
        if (shouldStop()) return;
        for (int j = j2-1; j >= j1; j--) {
        	fillBackwardColumn(i1, i2, j, scores[j-j1+1], scores[j-j1], i1, false);
             // With j1=0 and j2=3, column j=1 gives (3-1+1)/4 = 0.75.
             setProgress((j2-j+1.0)/(j2-j1+1));
             if (shouldStop()) return;
        }
        
        this.bestScore = Integer.MIN_VALUE;
        int startState = state1;
        // state1 of -1 leaves the start state free: the state with the highest backward score at
        // (i1,j1) is taken.
        if (state1 == -1) {
        	for (int state = 0; state < getStateCount(); state++) {
        		int v = scores[0][state][0];
        		if (v > this.bestScore) {
        			this.bestScore = v;
        			startState = state;
        		}
        	}
        } else {
        	this.bestScore = scores[0][startState][0];
        }

        
        
        List<Position2> trace = new ArrayList<Position2>();
        // Because the scores are backward-pass values, the trace runs forward from the start cell
        // to the stop cell.
        Position2 pos = new Position2(i1, j1, startState);
        
        while (true) {
            
            int i = pos.row;
            int j = pos.column;
            
            trace.add(pos);
            
            if (i == i2 && j == j2)
                break;
            
            boolean hasDiagonal = false;
            boolean hasLeft = false;
            boolean hasUp = false;
            
           
            int righty[][] = null;
            int currey[][] = scores[j-j1];
        
            // These move tests match the ones fillBackwardColumn used, so the trace only takes
            // moves that were scored.
            if (i < i2 && j < j2 && (lowerBounds == null || (lowerBounds[j+1] <= i && i+1 <= upperBounds[j])))
                hasDiagonal = true;
            if (j < j2 && (lowerBounds == null || lowerBounds[j+1] <= i))
                hasUp = true;
            if (i < i2 && (lowerBounds == null || i+1 <= upperBounds[j]))
                hasLeft = true;
            
            
            // The next column is needed only for moves that advance the column.
            if (hasUp || hasDiagonal)
                righty = scores[j-j1+1];
            
            pos = nextTraceStep(pos, righty, currey, i1, hasDiagonal, hasUp, hasLeft);
        }
        
        this.alignedI = new int[trace.size()];
        this.alignedJ = new int[trace.size()];
        int count = 0;
        for (Position2 p2: trace) {
            this.alignedI[count] = p2.row;
            this.alignedJ[count] = p2.column;
            count++;
        }
        
    }
    
    /**
     * o is the row offset (i1) for indexing the stored columns.
     */
    protected abstract Position2 nextTraceStep(Position2 pos, int[][] scores, int currentScores[][], int o, boolean hasLetters, boolean hasLeft, boolean hasUp);

    /**
     * With -1 every state starts at 0; otherwise only state1 does and the others get NEG_INFINITY,
     * forcing paths to start in it.
     */
    protected void initColumn(int state1, int[][] currCol, int offset) {
		if (state1 == -1) {
			for (int state = 0; state < currCol.length; state++)
				currCol[state][offset] = 0;
		} else {
			for (int state = 0; state < currCol.length; state++)
				currCol[state][offset] = NEG_INFINITY;
			currCol[state1][offset] = 0;
		}
	}

	/**
	 * Mutable cell plus state used as a traceback step.
	 */
	protected class Position2
    {
        public int row;
        public int column;
        public int state;
        public Position2(int i, int j, int state) {
            this.row = i;
            this.column = j;
            this.state = state;
        }
        @Override
        public String toString() {
            return row + " " + column + " " + state;
        }
    }
    
	@Override
	public int[] getPathI() {
		return alignedI;
	}
	
	@Override
	public int[] getPathJ() {
		return alignedJ;
	}
	
	@Override
	public int getBestState() {return bestState;}
	
	@Override
	public int getBestScore() {return bestScore;}
}
