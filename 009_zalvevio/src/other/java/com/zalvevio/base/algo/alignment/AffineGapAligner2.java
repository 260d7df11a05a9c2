/*
 * Scores an affine-gap alignment between the scorer's two sequences, keeping three states per
 * cell: 0 for the best score at the cell, 1 for a gap that advances along x (the A length) and 2
 * for a gap that advances along y (the B length). computeBounds turns anchor points into a column
 * band per row, which every pass clamps to; null bounds mean the whole matrix. findBestEnd runs a
 * forward pass down to a target row and a backward pass up to it, each keeping only two rows in
 * reused buffers, then sums them to pick the best column and state. traceback fills a full
 * backward table for a box and walks it into pathX and pathY. initialize must run before
 * findBestEnd, since it sizes the row buffers.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.datatypes.bioinformatics.alignment.AnchorPoint;

import java.util.ArrayList;
import java.util.List;

public class AffineGapAligner2 implements Aligner, AlignmentResultInfo {

	public AffineGapAligner2(final AlignmentMatrix _scorer, final int _gapOpenCost, final int _gapExtendCost){
		this.scorer = _scorer;
		this.gapOpenCost = _gapOpenCost;
		this.gapExtendCost = _gapExtendCost;
	}
	
	@Override
	public AlignmentMatrix getScorer() {
		return scorer;
	}

	@Override
	public void initialize(Object _control){
		this.scorer.initialize(_control);

		int maxLength = scorer.getLengthA();
				
		// Each buffer is one DP row, with one entry per column 0..lengthA and three state scores
		// each; a third buffer lets the forward result survive the backward pass in findBestEnd.
		this.rowScores = new int[maxLength + 1][3];
		this.rowScoresAlt = new int[maxLength + 1][3];
		this.rowScoresTmp = new int[maxLength + 1][3];		
	}
	
	@Override
	public void reset(Object _control){
		this.scorer.reset(_control);
	}

	public void computeBounds(List<AnchorPoint> anchorPoints) {
		
	    // With no anchors the bounds stay null, which every pass reads as no band.
	    if(guard == 0){
	    	boolean empty = Null.isEmpty(anchorPoints);
	    	
		    if(empty){
		    	lowerBounds = null;
		    	upperBounds = null;
		    	return;
		    }
	    }
	    
		//Compute bounds
		lowerBounds = new int[scorer.getLengthB()+1]; //First coloumn is for row '0'
		upperBounds = new int[scorer.getLengthB()+1];
	
		// A synthetic anchor at the origin opens the first band and a closing anchor built from
		// both full lengths closes the last.
		AnchorPoint lastAP = new AnchorPoint(0,0,0,0);
		
		for(AnchorPoint ap : anchorPoints){
		
			this.fillBounds(lastAP, ap);
			
			lastAP = ap;
			
			if(guard != 0) return;
		}
		
		//Edge case
		AnchorPoint ap = new AnchorPoint(scorer.getLengthA(), scorer.getLengthA(), scorer.getLengthB(), scorer.getLengthB());
		
		this.fillBounds(lastAP, ap);
	}

	/**
	 * Example: going from the origin anchor to one with startA 5, endA 8, startB 10 and endB 12
	 * gives rows 0..12 an upper bound of 8 and rows 1..12 a lower bound of 0. The next call starts
	 * again at row 10, so rows 10..12 take the next anchor's endA as their upper bound while rows
	 * after 12 get a lower bound of 5.
	 */
	private void fillBounds(AnchorPoint lastAP, AnchorPoint ap) {
		
		for(int i = lastAP.startB; i <= ap.endB; i++){
		
			if(guard == 0) {
				
				if(i > lastAP.endB){
					
					lowerBounds[i] = lastAP.startA; //If outside anchor points the result is assumed to always been equal to the boundary
				
				}else if(ap.endB == 0){
					
					// Only when the next anchor ends at row 0 does a row inside the previous
					// anchor's span get a lower bound.
					lowerBounds[i] = lastAP.startA;
				}						
			}
			
			// Rows shared with the previous anchor are rewritten here, so the upper bound comes
			// from the latest anchor that reaches the row.
			upperBounds[i] = ap.endA;
			
			if(guard != 0) break;
		}
	}
	
	protected int maxScore;
	/**
	 * Holds the winning state index (0..2) from findBestEnd.
	 */
	protected int bestColumn;
	/**
	 * Absolute x and y of each traceback step, in walking order.
	 */
	protected int[] pathX;
	protected int[] pathY;
	protected AlignmentMatrix scorer;
	protected int gapOpenCost;
	protected int gapExtendCost;

	protected int[][] rowScores;
	protected int[][] rowScoresAlt;
	protected int[][] rowScoresTmp;
	
	protected int[] lowerBounds = null; //Not including edges, each row (seq. b) has values [0, seq. a length] 
	protected int[] upperBounds = null;
	
	/**
	 * A quarter of MIN_VALUE leaves room to add gap costs, or to sum two blocked entries
	 * (MIN_VALUE/2), without wrapping around.
	 */
	protected static final int NEG_INF = Integer.MIN_VALUE/4;
	
	/**
	 * The corner (maxBX, maxBY) is left at 0 in all states, so each cell ends up holding the best
	 * score from there to the corner. The walk then starts at (startBX, startBY) and prefers a
	 * diagonal step, then a horizontal step, then a vertical one.
	 */
	@Override
	public void traceback(int startBX, int startBY, int startState, int maxBX, int maxBY, int offset) {		
		
	  if(guard == 0)
	  {
		// Indexed relative to the box as scores[y-startBY][x-startBX]; initBackRow and fillBackRow
		// get startBX as their offset for this.
		int[][][] scores = new int[maxBY-startBY+1][maxBX-startBX+1][3];
		
		initBackRow(startBX, maxBX, maxBY, scores[maxBY-startBY], startBX);
		
		for(int y = maxBY-1; y >= startBY; y--){			
			fillBackRow(startBX, maxBX, y, scores[y+1-startBY], scores[y-startBY], startBX);
		}		

		int state = startState;
		maxScore = Integer.MIN_VALUE;

		if(guard == 0)
		{		
			// -1 asks for whichever state scores highest at the start cell.
			if(startState != -1){
			
				state = startState;
				maxScore = scores[0][0][state];
		
			}else{			
		
				for(int i = 0; i < 3; i++){
			
					int m = scores[0][0][i];
				
					if(m > maxScore){
					
						maxScore = m;
				
						state = i;
					}
				}			
			}
		}
		
		List<Integer> xList = new ArrayList<Integer>();
		
		List<Integer> yList = new ArrayList<Integer>();
		
		int relX = 0;
		int relY = 0;
		
		while(true){
			
			xList.add(relX+startBX);
			yList.add(relY+startBY);
			
		  if(guard == 0)
		  {
			if(relX == maxBX - startBX && relY == maxBY - startBY){					
						break;
		    }
		    else if(guard == 0)
		    {
			    if(relX < maxBX - startBX){		    	
			    	if(relY < maxBY - startBY){
	
			    		// A diagonal step is taken only if it reproduces the stored score exactly,
			    		// meaning this cell's score came from that move.
			    		if(scores[relY][relX][state] == scores[relY+1][relX+1][0] + scorer.getScore(relX+startBX, relY+startBY)){
			    
			    			// The diagonal target must lie inside both the next row's lower bound
			    			// and this row's upper bound.
			    			if(lowerBounds == null || (lowerBounds[relY+1+startBY] <= relX+startBX && upperBounds[relY+startBY] >= relX+1+startBX)){
			    		    	
			    				relX+=1;
			    				relY+=1;
			    				state = 0;
			    				continue;
			    			}
			    		}		
			    	}
		    	
			    	if(lowerBounds == null || relX+1+startBX <= upperBounds[relY + startBY]){
			    	
			    		if(state == 0){
			    
			    			// Leaving the match state opens a gap, so the open cost must explain
			    			// the score.
			    			if(scores[relY][relX][state] == scores[relY][relX+1][1] + gapOpenCost){
			    		
			    				state = 1;
			    				relX++;
			    				continue;
			    			}		    	
			    		}
			    	
			    		if(state == 1){
			    		    
			    			// Staying in state 1 costs only the extend cost.
			    			if(scores[relY][relX][state] == scores[relY][relX+1][1] + gapExtendCost){
			    		
			    				relX++;
			    				continue;
			    			}
			    		}
			    	}
			    }
			
			    // When neither the diagonal nor a horizontal step fits, the walk moves down in the
			    // vertical-gap state.
			    relY++;
			    state = 2;
		    }
		  }
		  
		  if(guard != 0) break;
		}
		
		pathX = new int[xList.size()];
		
		int i = 0;
		for(Integer a : xList) pathX[i++] = a;

		pathY = new int[yList.size()];
		
		i = 0;
		for(Integer a : yList) pathY[i++] = a;
	  } // if guard == 0	
	}
	
	@Override
	public int[] getPathX(){
		return pathX;
	}

	@Override
	public int[] getPathY(){
		return pathY;
	}
	
	/**
	 * Returns the column in row updateY where forward plus backward score peaks, or -1 if the
	 * clamped range is empty. It sets maxScore and bestColumn as side effects.
	 */
	@Override
	public int findBestEnd(int startX, int startY, int endX, int endY, int beginX, int beginY, int updateY) {

		int[][] scoresA = this.forwardMatrix(startX, startY, endX, endY, updateY);
		
		// Keep the forward result in rowScoresTmp and hand the freed buffer back for reuse
		if(scoresA != this.rowScores)
		{
			// forwardMatrix returned rowScoresAlt, so the old tmp buffer takes its place. Either
			// way scoresA ends up in rowScoresTmp, and backwardMatrix can overwrite rowScores and
			// rowScoresAlt.
			this.rowScoresAlt = this.rowScoresTmp; 
		}
		else
		{
			this.rowScores = this.rowScoresTmp;
		}

		this.rowScoresTmp = scoresA;
		
		// The backward pass starts at row beginX with state beginY and climbs up to row updateY,
		// over columns startX..endY.
		int[][] scoresB = this.backwardMatrix(startX, updateY, endY, beginX, beginY);
		
		int r = -1;
	    
		this.maxScore = Integer.MIN_VALUE;
	    
		int x = startX;
		int xRealEnd = endY;
		    
		if(lowerBounds != null)
		{
			if(x < lowerBounds[updateY]) x = lowerBounds[updateY];
		
			if(xRealEnd > upperBounds[updateY]) xRealEnd = upperBounds[updateY];
		}
		    
		for(; x <= xRealEnd; x++)
	    {
		  for(int s = 0; s < scoresA[x].length; s++)
		  {
		  	if(guard == 0)
		    {
			    int score = scoresA[x][s] + scoresB[x][s];
			      
			    if(score > this.maxScore)
			    {
				  this.maxScore = score;
			  	  r = x;
			  	  this.bestColumn = s;
			    }
		    }
		      
		    if(guard != 0) break;
		  }
	      
		  if(guard != 0) return 0;
	    }
	    
	    return r;
	}
	
	/**
	 * Here endX is the first row, startY the start state for column startX, endY the last column,
	 * and updateY the last row. Example: from row 0 to row 3, rows 1 and 3 land in rowScoresAlt
	 * and row 2 in rowScores, so rowScoresAlt is returned.
	 */
	protected int[][] forwardMatrix(int startX, int endX, int startY, int endY, int updateY) {
		
		this.initRow(startY, this.rowScores[startX]);
				
		this.initBoundaryRow(startX, endY, endX, this.rowScores);		
		
		for(int y = endX+1; y <= updateY; y++){
			
			if(guard != 0) break;
			
			this.fillRow(startX, endY, y, this.rowScores, this.rowScoresAlt);
			
			y++;
			
			if(y > updateY) return this.rowScoresAlt;
			
			this.fillRow(startX, endY, y, this.rowScoresAlt, this.rowScores);
		}
			
		return this.rowScores;
	}
	
	/**
	 * Only state startY starts at 0 and the other states are unreachable; -1 lets all three start
	 * at 0.
	 */
	protected void initRow(int startY, int[] row) {
		
		if(guard == 0)
		{
		  if(startY == -1)
		  {
	      	row[0] = 0;
	      	row[1] = 0;
	      	row[2] = 0;
	      	
	      	return;
		  }
		}
		
		row[0] = NEG_INF;
      	row[1] = NEG_INF;
      	row[2] = NEG_INF;
      	
      	row[startY] = 0;
	}
	
	/**
	 * The first row can only be reached by horizontal moves. Its first step takes the better of
	 * opening from state 0 or extending state 1, and every later column extends state 1 again.
	 */
	protected void initBoundaryRow(int startX, int endX, int y, int[][] rows){
		int begin = startX;
		int end = endX;
		
		if(guard == 0)
		{
	        if(lowerBounds != null)
	        {
		        if(begin < lowerBounds[y]) begin = lowerBounds[y];
	        }
	        
	        if(upperBounds != null){		        
		        if(end > upperBounds[y]) end = upperBounds[y];
	        }			
		
		    int score = rows[begin][0] + gapOpenCost;
		    int yScore = rows[begin][1] + gapExtendCost;

		    if(yScore > score) score = yScore;
        
	      	rows[begin+1][1] = score;
	      	rows[begin+1][0] = score;
	      	rows[begin+1][2] = NEG_INF;
	      	begin++;
	    }

		for(int x = begin+1; x <= end; x++){
			
			int[] row = rows[x];
      	
			row[1] = rows[x-1][1] + gapExtendCost;
			row[0] = row[1];
			row[2] = NEG_INF;
			
			if(guard != 0) break;
		}
	}
		
	/**
	 * The first cell in the band can only be entered vertically, from the same column of the
	 * previous row.
	 */
	protected void fillRow(int startX, int endX, int y, int[][] rows, int[][] newRows){
		int begin = startX;
		int end = endX;
				
        if(guard == 0)
        {
            if(lowerBounds != null){
            
            	if(begin < lowerBounds[y]) begin = lowerBounds[y];
            }
        
            if(upperBounds != null){
        
		        if(end > upperBounds[y]) end = upperBounds[y];
            }
        
	        int score = rows[begin][0] + gapOpenCost;
	        int yScore = rows[begin][2] + gapExtendCost;
        
	        if(yScore > score) score = yScore;
        
	        newRows[begin][2] = score;
	        newRows[begin][0] = score;
	        newRows[begin][1] = NEG_INF;
	        begin++;
	    }
       
        for(int x = begin; x <= end; x++){       	
		
       		// Update X matrix
       		int[] row = newRows[x];

      	    // No horizontal gap left of this row's lower bound
			
			if(guard == 0)
			{
	      	    // Left of the lower bound the cell to the left is outside the band, so no
	      	    // horizontal gap can reach here.
	      	    if(lowerBounds != null && (lowerBounds[y] > x-1)){
	      		
	      		  row[1] = Integer.MIN_VALUE/4;
	      	    }else{
			
			      int score = newRows[x-1][0] + gapOpenCost;
			      int xScore = newRows[x-1][1] + gapExtendCost;
				
			      if(xScore > score) score = xScore;
      			   		     		      
			      row[1] = score;
	      	    }
			}
			
      	    // A column past the previous row's upper bound had no cell above it, so no vertical
      	    // gap can reach here.
      	    if(guard != 0 || (lowerBounds != null && (x > upperBounds[y-1]))){
      		  
        	  row[2] = Integer.MIN_VALUE/4;
      	    }else{

      		  int score = rows[x][0] + gapOpenCost;
      		  int yScore = rows[x][2] + gapExtendCost;
			      
      		  if(yScore > score) score = yScore;
			
      	      row[2] = score;
      	    }

	      // State 0 takes the best of a diagonal step (scored at x-1, y-1) and the two gap states,
	      // with the diagonal blocked outside the band.
	      int score = lowerBounds != null && (lowerBounds[y] > x-1 || x > upperBounds[y-1]) ? Integer.MIN_VALUE/4 : (rows[x-1][0] + scorer.getScore(x-1,y-1));
		      
		  int xScore = row[1];
      	      	    
      	  if(guard == 0)
      	  {
      	  	if(xScore > score) score = xScore;

      	    xScore = row[2];
      	  }
		  
		  if(xScore > score) score = xScore;
		  
		  row[0] = score;

		  if(guard != 0) break;

      } // for x
	} // fillRow
	
	/**
	 * Here startY is the last column, endY the bottom row, endX the top row reached, and startYAbs
	 * the state for initRow. The two buffers alternate as in forwardMatrix.
	 */
	protected int[][] backwardMatrix(int startX, int endX, int startY, int endY, int startYAbs){

		this.initRow(startYAbs, this.rowScores[startY]);
				
		this.initBackRow(startX, startY, endY, this.rowScores, 0);
		
		for(int y = endY-1; y >= endX; y--) {
			
			this.fillBackRow(startX, startY, y, this.rowScores, this.rowScoresAlt, 0);
			
			y--;
			
			if(y < endX) return this.rowScoresAlt;
			
			this.fillBackRow(startX, startY, y, this.rowScoresAlt, this.rowScores, 0);
		}
			
		return this.rowScores;
	}
	
	/**
	 * Fills a bottom row from right to left using horizontal gaps only. Cell end is left
	 * untouched, so it keeps whatever initRow or a new array put there.
	 */
	protected void initBackRow(int startX, int endX, int y, int[][] rows, int idxOffset) {
		int begin = startX;
		int end = endX;
		
		if(guard == 0)
		{
	      	if(lowerBounds!=null){
	      		
	      		if(begin < lowerBounds[y]) begin = lowerBounds[y];
	      	}
	      	
	      	if(upperBounds!=null){
	      		
	      		if(end > upperBounds[y]) end = upperBounds[y];
	      	}
        }
		
		for(int x = end-1; x >= begin; x--){
			
			int[] row = rows[x - idxOffset];
      	
			row[0] = rows[x + 1 - idxOffset][1] + gapOpenCost;
			row[1] = rows[x + 1 - idxOffset][1] + gapExtendCost;
			row[2] = Integer.MIN_VALUE/4;
			
			if(guard != 0) break;
		}
	}
	
	/**
	 * Mirrors fillRow from the far end: each state holds the best score still reachable from its
	 * cell. State 0 pays the open cost to enter a gap, while states 1 and 2 pay only the extend
	 * cost to continue theirs.
	 */
	protected void fillBackRow(int startX, int endX, int y, int[][] lastRows, int[][] newRows, int idxOffset) {
		int begin = startX;
		int end = endX;
		
		if(guard == 0)
		{
	      	if(lowerBounds!=null){
	      		
	      		if(begin < lowerBounds[y]) begin = lowerBounds[y];
	      	}
	      	
	      	if(upperBounds!=null){
	      		
	      		if(end > upperBounds[y]) end = upperBounds[y];
	      	}
	  	}
	    
		int i = end;
		int o = i - idxOffset;
		
		// The rightmost cell can only move down.
		newRows[o][0] = lastRows[o][2] + gapOpenCost;
		newRows[o][2] = lastRows[o][2] + gapExtendCost;
		newRows[o][1] = Integer.MIN_VALUE/4;
		
		i--;
		
		for(int x = i; x >= begin; x--){      	

			int[] row = newRows[x - idxOffset];
      	    
			// Diagonal step; it is also the starting value of every state
			int score = Integer.MIN_VALUE/4;
      	    
			// The diagonal target (x+1, y+1) must lie inside this row's upper bound and the next
			// row's lower bound.
			if(lowerBounds != null && (x+1 > upperBounds[y] || lowerBounds[y+1] > x)){
			
				score = Integer.MIN_VALUE/4;
			}else{
			
				score = lastRows[x+1-idxOffset][0] + scorer.getScore(x,y);
			}
			
			int diagScore = score;

			if(guard == 0)
			{
				if(!(lowerBounds != null && x+1 > upperBounds[y])){
					
					int xScore = newRows[x+1-idxOffset][1] + gapOpenCost;
					if(xScore > score) score = xScore; 
				}
		      
				if(!(lowerBounds != null && lowerBounds[y+1] > x)){		      
		      
					int yScore = lastRows[x-idxOffset][2] + gapOpenCost;      
					if(yScore > score) score = yScore;
				}
				
				row[0] = score;
				
				score = diagScore;
		      
				if(!(lowerBounds != null && x+1 > upperBounds[y])){
					
					int xScore = newRows[x+1-idxOffset][1] + gapExtendCost;
					if(xScore > score) score = xScore;
				}
		      
				row[1] = score;
				
				score = diagScore;
				
				if(!(lowerBounds != null && lowerBounds[y+1] > x)){
					
					int yScore = lastRows[x-idxOffset][2] + gapExtendCost;
					if(yScore > score) score = yScore;
				}
				
				row[2] = score;
			}
			
			if(guard != 0) break;
		}
	}
	
	@Override
	public int getBestColumn() {
		return this.bestColumn;
	}

	@Override
	public int getMaxScore() {
		return maxScore;
	}

	/**
	 * The three states: match or best (0), gap along x (1), and gap along y (2).
	 */
	@Override
	public int getStateCount() {
		return 3;
	}

	/**
	 * Static, so it is shared by every instance; any nonzero value skips the band and edge-cell
	 * blocks and makes the loops stop after their current step.
	 */
	public static int guard;
}
