package com.zalvevio.api.base.algo.structuralvariation;

/**
 * Stateless helpers that score how repetitive a 2-bit coded base sequence is; a ratio of 1.0 means
 * no repeated words.
 */
public final class SequenceComplexityRatio {
	/**
	 * calculates the complexity ratio of the sequence as the product of the
	 * word complexity ratios for all word sizes from 1 to maxWordSize
	 * 
	 * @param sequence
	 * @param maxWordSize
	 * @return
	 */
	public static double getComplexityRatio(byte[] sequence, int maxWordSize)
	{
		double result=1.0;
		// Capping at the sequence length ensures each word size has at least one full word. An
		// empty sequence skips the loop and returns 1.0. Sizes above 7 are capped in
		// getComplexityRatioForWord, so each repeats the size-7 factor.
		maxWordSize=Math.min(
				sequence.length, maxWordSize);
		// Each factor is at most 1, so the product never rises as word sizes are added.
		for(int n=1;n<=maxWordSize;n++){
			result*=getComplexityRatioForWord(sequence, n);
		}
		return result;
	}
	
	/**
	 * calculates number of distinct words / number of possible words
	 * @param sequence
	 * @param wordSize	wordsize
	 * @return
	 */
	public static double getComplexityRatioForWord(byte[] sequence, int wordSize)
	{
		// word size is capped at 7
		wordSize=Math.min(7, wordSize);
		
		// mask is wordsize 1's
		int mask=(int)Math.pow(4, wordSize)-1;
		// One flag per possible word: 4^wordSize entries, at most 16384 at the cap of 7.
		boolean[] wordExists=new boolean[mask+1];
		int word = 0;
		int uniqueSeen=0;
		int countTestedPositions=0; // the number of positions we checked.
		// The word holds the last wordSize bases at 2 bits each, e.g. for wordSize 2, bases 1 then
		// 3 give 0b0111.
		for(int aPos=0;aPos<sequence.length;aPos++){
			byte aByte=sequence[aPos]; 
			// shift left 2
			word=word<<2;
			// keep only the bits of the current word
			word=word&mask;
			// set least sig 2 bits to current value
			word=word|aByte;
			
			// Bases must be coded 0..3. Any other code returns 0.0 before word is used as an array
			// index, and that zeroes the whole product in getComplexityRatio.
			if (aByte>3){
				// n or unknown
				return 0.0;
			}
			
			// the first word is formed after k iterations.
			if(aPos>=wordSize-1){
				// check word exist 
				if(!wordExists[word]){
					wordExists[word]=true;
					uniqueSeen++;
				}
				countTestedPositions++;
			}
		}

		// divide by the smaller of the number of tested positions
		// and 4 to the power of wordSize
		double complexity=(double)uniqueSeen/
			(double)Math.min(
					(mask+1)
					, countTestedPositions);
		// Example: length 10 and wordSize 2 give 9 tested positions against 16 possible words, so
		// the result is distinct words / 9.
		return complexity;
	}
}
