package com.zalvevio.api.gene.base.algo.primer.structureprediction;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;

import java.util.Stack;

/**
 * This class implements secondary structure prediction (in RNA) using
 * the Nussinov algorithm. The class was written for use in PrimerDesign,
 * and may not work well in other applications due to a few ad-hoc simplifications
 * made.
 */
public class NussinovPrediction 
{
	private int[][] b; /* Matrix for truncated suc. Nuss prediction */
	private int[][] d; /* Matrix for not truncated suc. Nuss prediction */
	private int bestPos = -1; /* Position giving the best kept structure */
	private int bestLen = -1; /* Length of the best kept structure */
	private String sequence; /* Sequence for which this structure is evaluated */
	private int n;           /* Sequence length */
	private int primerlen;   /* Primer length */
	private int stackingBonus; /* Bonus given when nested base pairs are formed */
	private ScoreMatrix score; /* ScoreMatrix used */
	
	private int max3(int a, int b, int c)
	{
		int m = Math.max(a,b);
		return Math.max(m, c);
	}
	private int max4(int a, int b, int c, int d)
	{
		int m = max3(a,b,c);
		return Math.max(m,d);
	}
	
	/**
	 * Make the structure prediction which results in the best kept structure
	 * @return the best kept secondary structure, or an empty structure if none was found
	 */
	public RnaSecondaryStructure backtrack()
	{
		if (bestPos == -1 || bestLen == -1)
		{
			return new RnaSecondaryStructure(sequence);
		}
		
		return backtrack(bestPos, bestLen);
	}
	
	/**
	 * Backtrack a secondary structure of the specified length
	 * @param len the length of the RNA structure
	 * @return The best secondary structure of the specificed length found in the
	 * backtrack matrices, NULL if no structure is found.
	 */
	public RnaSecondaryStructure backtrack(int len)
	{
		int hiscore;
		int bestpos;
		
		hiscore = Integer.MIN_VALUE; bestpos = -1;

		// Lengths above primerlen have no column in b and d.
		if (len > primerlen)
			return null;
		
		// When len exceeds n no start position is tried, so bestpos stays -1 and the call below
		// returns null.
		for (int p = 0; p < n-len+1; p++)
		{
			if (d[p][len] > hiscore)
			{
				hiscore = d[p][len];
				bestpos = p;
			}
			
			if (b[p][len] > hiscore)
			{
				hiscore = b[p][len];
				bestpos = p;
			}	
		}
		
		return backtrack(bestpos,len);
	}
	
	/**
	 * Backtrack the secondary structure of the highest score of the specified lengths
	 * @param min Minimal length
	 * @param max Maximal length
	 * @return the best secondary structure of the specified length
	 */
	
	public RnaSecondaryStructure backtrack_interval(int min, int max)
	{
		int hiscore;
		int bestpos;
		int bestlen;
		
		hiscore = Integer.MIN_VALUE; bestpos = -1; bestlen = -1;

		if (max > primerlen)
			return null;
		
		for (int p = 0; p < n-min+1; p++)
		{
			for (int i = min; i <= max; i++)
			{
				if (p+i < n)
				{
									
					if (d[p][i] > hiscore)
					{
						hiscore = d[p][i];
						bestpos = p;
						bestlen = i;
					}
					
					if (b[p][i] > hiscore)
					{
						hiscore = b[p][i];
						bestpos = p;
						bestlen = i;
					}
				}
			}
		}
		
		return backtrack(bestpos,bestlen);
	}
	
	/**
	 * Get the score of the highest kept hairpin and the score of the highest kept structure
	 * @return the score
	 */
	public int getScore()
	{
		return getScore(0,primerlen);
	}
	
	/**
	 * Get the score of the hairpin starting at position sp and of lenght si
	 * @param sp starting position
	 * @param si length
	 * @return score of the hairpin, or the highest scoring structure, if there is no hairpin.
	 */
	public int getScore(int sp, int si)
	{
		int startScore = b[sp][si];
		if (startScore < d[sp][si])
			startScore = d[sp][si];
		return startScore;
	}
	
	/**
	 * Backtrack the secondary structure starting at position sp of length si
	 * @param sp starting position
	 * @param si length
	 * @return the secondary structure that gets the highest score starting
	 * at position sp and of length si. Returns null if sp < 0 or si < 0 or
	 * si > primerlen constraints are not satisfied.
	 * 
	 */
	public RnaSecondaryStructure backtrack(int sp, int si)
	{
		int minval = Integer.MIN_VALUE;
				
		// Creation of the possible "pulled out of the stack" scenarios:
		// 1: scenario = b (truncated Suc Nuss)
		// 2: scenario = d (not truncated Suc Nuss)		
		
		int step=1;
		
		RnaSecondaryStructure s = new RnaSecondaryStructure();
		s.setSequence(sequence);
				
		if (sp < 0 || si < 0 || si > primerlen)
			return null;
		
		int startScore = b[sp][si];
		Stack<IntPair> stack = new Stack<IntPair>();

		// On a tie the paired scenario (b) is kept.
		if (startScore < d[sp][si])
		{
			step = 2;
			startScore = d[sp][si];
		}
		
		s.setScore(startScore);

		// Step 1 retraces a b entry and step 2 retraces a d entry.
		stack.push(new IntPair(sp,si,step));
		
		while (!stack.isEmpty())
		{
			IntPair pair = stack.pop();
			int p        = pair.pos;
			int i        = pair.len;
			step         = pair.step;
									
			if (step == 1 && i > 0) {		
				
				int delta = score.getScore(sequence.charAt(p), sequence.charAt(p+i-1)); 
				int val2 = minval;
				int val3 = minval;
				
				if (delta > 0)
				{
					val2 = d[p+1][i-2] + delta;
					val3 = b[p+1][i-2] + delta + stackingBonus;
				}
				
				// This retraces whichever recurrence produced b[p][i]. When neither matches
				// because the ends cannot pair, nothing is pushed.
				if (b[p][i] == val2)
				{
					s.addPair(p, p+i-1);
					stack.push(new IntPair(p+1,i-2,2));
				} else if (b[p][i] == val3)
				{
					s.addPair(p, p+i-1);
					stack.push(new IntPair(p+1,i-2,1));
				}
				
				continue;
			}
			
			if (i > 0) {
				// The checks mirror the options in the constructor. Any option that reproduces the
				// stored score gives a structure with that score, so the first match is followed.
				if (d[p][i] == d[p+1][i-1])
				{
					stack.push(new IntPair(p+1,i-1,2));
					continue;
				}

				if (d[p][i] == d[p][i-1])
				{
					stack.push(new IntPair(p,i-1,2));
					continue;
				}

				if (d[p][i] == b[p][i])
				{
					stack.push(new IntPair(p,i,1));
					continue;
				}
				
				/* check all intermediate joins */

				boolean goOn = true;
								
				// Only the first split k that reproduces the score is followed.
				for (int k = 1; k < i && goOn; k++)
				{
					int val = d[p][k] + d[p+k][i-k];

					if (val == d[p][i])
					{
						stack.push(new IntPair(p,k,2));
						stack.push(new IntPair(p+k,i-k,2));
						goOn = false;
					}
				}
			}
		}
			
		s.buildBrackets();
		return s;
	}
	
	public NussinovPrediction(String seq, int len, int stackingBonus, ScoreMatrix score)
	{
		// The score matrix always receives upper-case bases.
		sequence = seq.toUpperCase();
		this.stackingBonus = stackingBonus;
		this.score = score;
		
		n = sequence.length();
		primerlen = len;

		// This starts at 0, so only a positive score sets bestPos and bestLen. With no pairable
		// ends both stay -1, and backtrack() returns an empty structure.
		int bestscore = 0;
		int maxit;
		int minval = Integer.MIN_VALUE;
		
		b = new int[n][primerlen+1];
		d = new int[n][primerlen+1];

		bestPos = -1; bestLen = -1;
		
		/* initialize */
		
		for (int p = 0; p < n; p++)
		{
			// Spans of length 4 or less cannot close a pair, so every pair encloses at least three
			// bases.
			for (int i = 0; i <= 4 && i <= primerlen; i++)
			{
				b[p][i] = minval;
				d[p][i] = 0;
			}
		}
						
		/* start Suc Nuss calculations */

		for (int i = 5; i <= primerlen; i++)
		{
			// All b entries of length i are filled before the d entries of length i, because d
			// reads b[p][i]. All shorter lengths are already complete.
			for (int p = 0; p < n-i+1; p++)
			{
				int delta = score.getScore(sequence.charAt(p), sequence.charAt(p+i-1));
				int val2 = minval;
				int val3 = minval;
				
				if (delta > 0)
				{
					val2 = d[p+1][i-2] + delta;
					// Stacking on an inner closing pair earns stackingBonus. If the inner span
					// cannot close a pair, its b is MIN_VALUE and val3 stays far below val2. For
					// example, with delta 2 and length 5 the inner span has length 3, so b[p][5] =
					// 0 + 2 = 2.
					val3 = b[p+1][i-2] + delta + stackingBonus;
				}
				
				maxit = max3(minval,val2, val3);
				
				b[p][i] = maxit;
				// The strict comparison keeps the first span found among equal scores: the shorter
				// length, then the lower start.
				if (maxit > bestscore)
				{
					bestPos = p; 
					bestLen = i;
					bestscore = maxit;
				}
			}

			for (int p = 0; p < n-i+1; p++)
			{
				int val4 = minval;
				
				for (int k = 1; k < i; k++)
				{
					int val = d[p][k] + d[p+k][i-k];
					if (val > val4)
						val4 = val;
				}
				
				// The options are: p unpaired, the last base unpaired, p paired with the last
				// base, or a split into two adjacent spans.
				maxit = max4(d[p+1][i-1], d[p][i-1],b[p][i], val4);
				
				if (maxit > bestscore)
				{
					bestPos = p; 
					bestLen = i;
					bestscore = maxit;
				}
				
				d[p][i] = maxit;
			}
		}
	}
	
	private class IntPair 
	{
		public int pos;
		public int len;
		public int step;
		@Override
		public String toString()
		{
			return "pos = "+pos+", len = "+len+", step = "+step;
		}
		IntPair(int pos, int len, int step)
		{
			this.pos = pos;
			this.len = len;
			this.step = step;
		}
	}
}
