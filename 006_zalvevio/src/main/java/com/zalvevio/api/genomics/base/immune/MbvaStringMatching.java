/*
 * Approximate matching of a short DNA query against a target, using a bit-parallel edit-distance
 * scan in the style of Myers, with one int bit per query position. A Query holds up to 31 symbols
 * and precomputes per-symbol bit masks with createQueryTable. findMatches then walks the target
 * once, updating the vertical delta vectors pv and mv and the score of the last query row. It
 * reports end positions where that score is a local minimum no higher than maxErrors.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.collections.api.map.primitive.ByteIntMap;
import org.eclipse.collections.impl.map.mutable.primitive.ByteIntHashMap;

public class MbvaStringMatching {
	
	/**
	 * The cap of 31 keeps mthBit at most 1 << 30, so it stays positive and the "> 0" tests in
	 * findMatches hold; at 32 the sign bit would be used.
	 */
	public static final int MAX_QUERY_LENGTH = 31;
	
    private static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

    /**
     * Masks are built only for these four symbol indices, so any other query byte never sets a
     * bit.
     */
    private static final byte[] DNA_SYMBOLS = new byte[] {
    	DNA_ALPHABET.getSymbolIndex('A'),
    	DNA_ALPHABET.getSymbolIndex('C'),
    	DNA_ALPHABET.getSymbolIndex('G'),
    	DNA_ALPHABET.getSymbolIndex('T')
    };
	
	public static Collection<Match> findMatches(
	    Query query, 
	    BasicSequence target,
	    int maxErrors
    ) {
		return findMatches(query, target.getSymbols(), maxErrors);
	}
	
    public static Collection<Match> findMatches(
    	Query query, 
    	byte[] target,
    	int maxErrors
    ) {
    	return findMatches(query, target, 0, target.length, maxErrors);
    }
	
    /**
     * Scans target from targetStart up to but not including targetEnd. Each Match end position is
     * relative to targetStart, and an empty range yields no matches.
     */
    public static Collection<Match> findMatches(
        Query query, 
    	byte[] target,
    	int targetStart,
    	int targetEnd,
    	int maxErrors
    ) {
    	
    	final int m = query.getLength();
		final ByteIntMap queryTable = query.getQueryTable();

		final int mthBit = 1 << (m - 1);
		// All m vertical deltas start at +1 and errors at m, since row i costs i against an empty
		// target prefix; for m = 3, pv = 0b111.
		int pv = initPv(m);
		int mv = 0;
		int errors = m;
		
		final List<Match> matches = new ArrayList<>();
		// MAX_VALUE makes the first column always a local-minimum candidate.
		int prevErrors = Integer.MAX_VALUE;
		boolean prevIsLocalMinimumCandidate = false;
		
		final int targetLength = targetEnd - targetStart;
		// Iteration through the target sequence
		for (int j = 0; j < targetLength; j++) {
			
	        // Step 1: Computing D0
	        byte tj = target[targetStart + j];
	        // Indices of 4 and above get an empty mask and mismatch every query position; a byte
	        // with no entry in the table also reads as 0.
	        int eq = (tj < 4) ? queryTable.get(tj) : 0;
	        final int xv = eq | mv;
	        // The addition's carry runs along stretches of +1 vertical deltas, giving the
	        // diagonal-match bits for the whole column at once.
	        final int xh = (((eq & pv) + pv) ^ pv) | eq;
	
	        // Steps 2 and 3: Computing horizontal deltas Hp and Hn
	        int ph = mv | ~(xh | pv);
	        // Only the bits of ph and mh at mthBit change the last-row score, which is tested just
	        // below.
	        int mh = pv & xh;
	
	        // Step 4: Computing errors on the last element
	        if ((ph & mthBit) > 0) {
	        	errors++;
	        } else if ((mh & mthBit) > 0) {
	        	errors--;
	        }
	
	        // Step 5: Computing Vp and Vn for the next step
	        ph <<= 1;
	        // The shift brings in 0 at bit 0, so the top row costs nothing and a match may start
	        // at any target position.
	        pv  = (mh << 1) | ~(xv | ph);
	        mv  = ph & xv;
	
	        // Step 6: Save the matches found. Save only local minima with at most maxErrors errors.
	        if (prevIsLocalMinimumCandidate && prevErrors < errors) {
	        	// we may have found a match!
	        	
	        	if (prevErrors <= maxErrors) {
	        		// The minimum was at the previous column, hence j-1.
	        		matches.add(new Match(j-1, prevErrors));
	        	}
	
	        }
	        // Using <= keeps ties as candidates, so equal scores are reported once, at their last
	        // position: scores 3, 2, 2, 3 at j = 0..3 record Match(2, 2) when j = 3 rises.
	        prevIsLocalMinimumCandidate = errors <= prevErrors;
	        prevErrors = errors;
		}
		
		// add the last position as a result.
		if (prevIsLocalMinimumCandidate && prevErrors <= maxErrors) {
    		// A score still falling or level at the last column has no later rise to trigger it,
    		// so it is recorded here.
    		matches.add(new Match(targetLength-1, prevErrors));
		}
		
		return matches;
    }

	/**
	 * Returns the low m bits set, for example 7 for m = 3.
	 */
	private static int initPv(final int m) {
		int ret = 0;
		for (int i = 0; i < m; i++) {
		  ret <<= 1;
		  ret++;
		}
		
		return ret;
	}
    
	public static ByteIntMap createQueryTable(
    		byte[] query
    ) {
    	return createQueryTable(query, 0, query.length);
	}
    
	/**
	 * Bit i of each symbol's mask is set when query[start + i] holds that symbol. The loop runs
	 * backwards so each shift moves earlier positions up; for A C A the A mask is 0b101 = 5.
	 * Length is checked only in Query, and the returned map is unmodifiable.
	 */
	public static ByteIntMap createQueryTable(
    		byte[] query,
    		int start,
    		int end
    ) {

		final int queryLength = end - start;
		final ByteIntHashMap eqMap = new ByteIntHashMap();
		
		// iterate through all DNA symbols
		for (byte s: DNA_SYMBOLS) {
			
			// bit mask of the query positions holding this symbol
            int peq = 0;
            
            // iterate through query string and record matches of symbol
            for (int i = queryLength - 1; i >= 0; i--) {
            	peq <<= 1;
                byte querySymbol = query[start + i];
            	if (s == querySymbol) {
            	  peq += 1;
            	}
            }
            
            // collect generated matches
            eqMap.put(s, peq);
        }
		
		ByteIntMap ret = eqMap.asUnmodifiable();
		
		return ret;
	}

    /**
     * Built once and reusable across findMatches calls.
     */
    public static class Query {
    	private final ByteIntMap queryTable;
    	private final int length;
		
		public Query(byte[] symbols) {
			this(symbols,0, symbols.length);
		}
		
		public Query(byte[] symbols, int start, int end) {
			
			// The length is set before checkLength, which reads this field, so too long a query
			// throws before any table is built.
			this.length = end - start;
			checkLength(symbols);
			
			this.queryTable = MbvaStringMatching.createQueryTable(symbols, start, end);
		}
    	
		public ByteIntMap getQueryTable() {
			return queryTable;
		}
		
		public int getLength() {
			return length;
		}
		
		private void checkLength(byte[] symbols) {
			if (this.length > MAX_QUERY_LENGTH) {
				throw new IllegalArgumentException(
					"Too long query sequence. Query sequence " + 
					Arrays.toString(symbols) + " has length: " + length + 
					". Maximal length allowed: " + MAX_QUERY_LENGTH
				);
			}
		}    	
    }
    
    /**
     * A hit: the last target position of the match, relative to the scanned range start, and its
     * edit distance.
     */
    public static class Match {
		private final int targetEndPos;
		private final int errors;
		
		private Match(int targetEndPos, int errors) {
			this.targetEndPos = targetEndPos;
			this.errors = errors;
		}
		
		public int getTargetEndPos() {
			return targetEndPos;
		}
		
		public int getErrors() {
			return errors;
		}

		@Override
		public String toString() {
			// The error count is printed under the name score.
			return "Match [pos=" + targetEndPos + ", score=" + errors + "]"; 
		}
		
	}
}
