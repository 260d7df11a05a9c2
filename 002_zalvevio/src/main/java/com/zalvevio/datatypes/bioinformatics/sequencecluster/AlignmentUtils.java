package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

/** Utility methods for computing statistics based on alignments. */
public final class AlignmentUtils
{
	/** Non-instantiable constructor. */
	private AlignmentUtils() {}
	
	/**
	 * Count the number of mismatches in a compound alignment relative to the
	 * consensus sequence of the alignment.
	 * Ambiguous edits are counted as mismatches.
	 * 
	 * @param cupid
	 * @return the number of mismatches in a compound alignment
	 */
	public static int countDifferences( CompoundLocalAlignment cupid )
	{
		int differences = 0 ;
		int n = cupid.getChildLocalAlignmentCount() ;
		for (int i = 0; i < n; i++)
		{
			BasicLocalAlignment lcup = cupid.getChildLocalAlignment(i) ;
			// Each child is measured against the separators on either side of it, so its unmatched
			// ends count as differences.
			differences += countDifferences(
					lcup, 
					cupid.getChildLocalAlignmentSeparator(i),
					cupid.getChildLocalAlignmentSeparator(i+1) ) ;
		}
		return differences ;
	}
	
	/**
	 * Count the number of mismatches in a compound alignment.
	 * Mismatches are defined as differences to some long sequence from 
	 * which the alignment can be derived.
	 * Ambiguous edits are counted as mismatches.
	 * 
	 * @param cupid
	 * @return the number of mismatches in a compound alignment
	 */
	public static int countDifferences( CompoundLocalAlignment cupid,
	                                    BasicSequence mainSequence,
	                                    BulkByteIterator mainByteIterator )
	{
		int differences = 0 ;
		int n = cupid.getChildLocalAlignmentCount() ;
		for (int i = 0; i < n; i++)
		{
			BasicLocalAlignment lcup = cupid.getChildLocalAlignment(i) ;
			differences += countDifferences(
			        lcup, mainSequence, mainByteIterator );
		}
		return differences ;
	}
	
	/**
	 * Count the number of mismatches in an alignment relative to the
	 * consensus sequence of the alignment.
	 * Ambiguous edits are counted as mismatches.
	 * 
	 * @param startPos The position of the padding at the start of the sequence
	 * @param endPos The padding at the end of the sequence
	 * @param lcup
	 * @return the number of mismatches in an alignment
	 */
	public static int countDifferences( BasicLocalAlignment lcup, int startPos, int endPos )
	{
		// The padding before and after the match counts as differences. For example, startPos 10,
		// match 12..50 and endPos 53 give 2+3 = 5.
		int d = (lcup.getMatchStartPosition() - startPos)
					+ (endPos - lcup.getMatchEndPosition()) ;
		
		int n = lcup.getMatchLength() ;
		boolean mr[] = lcup.getMainResidues(0, n) ;
		boolean rm[] = lcup.getMatchResidues(0, n) ;
		for (int m=0; m < n; m++)
		{
			// Only columns with a residue on one side and a gap on the other are counted. The
			// symbol values themselves are not compared.
			if (mr[m] != rm[m]) d++ ;
		}
		return d ;
	}
	
	public static int countDifferences( BasicLocalAlignment lcup,
	                                    BasicSequence mainSequence,
	                                    BulkByteIterator mainByteIterator )
	{        
		// The main symbols are read as a block of length main end minus main start, starting at
		// mainStart in the iterator.
		int mainStart = lcup.getMainStartPosition() ;
		byte mainSymbols[] = new byte[
		          lcup.getMainEndPosition() - mainStart ] ;
		mainByteIterator.moveTo( mainStart ) ;
		mainByteIterator.fill( mainSymbols ) ;
		
		byte matchSymbols[] = mainSequence.getSymbols(
		        lcup.getMatchStartPosition(),
		        lcup.getMatchEndPosition() ) ;
		// Synonymous codes in the match symbols are mapped to a single value so they can equal the
		// main symbols. The main symbols are not normalised here.
		mainSequence.getAlphabet().resolveSynonyms( matchSymbols ) ;
		
		int n = lcup.getMatchLength() ;
		boolean mainResidues[] = lcup.getMainResidues( 0, n ) ;
		boolean matchResidues[] = lcup.getMatchResidues( 0, n ) ;
		
		int differences = 0 ;
		// These cursors index the ungapped symbol arrays and advance only on residue columns.
		int mainPos = 0 ;
		int matchPos = 0 ;
		for ( int i = 0; i < n; i++ )
		{
			// A value of -1 marks a gap in this column. The test below skips any column with a gap
			// on either side, so, unlike the padded overload, gaps are not counted.
			byte ms = -1 ;
			if ( mainResidues[i] )
			{
				ms = mainSymbols[mainPos++] ;
			}
			byte rs = -1 ;
			if ( matchResidues[i] )
			{
				rs = matchSymbols[matchPos++] ;
			}
			if ( 0 <= ms && 0 <= rs && ms != rs )
			{
				differences++ ;
			}
		}
		return differences ;
	}
	
	/** Append a sequence of integers to a string buffer as 
	 * a '/' separated list.
	 * 
	 * @param sb
	 * @param is
	 */
	static void appendValues( StringBuffer sb, IntegerIterator is )
	{
		while ( is.hasNext() )
		{
			int i = is.next() ;
			sb.append( i ) ;
			// The separator goes only between values. Values 3,5,2 give "3/5/2", and an empty
			// iterator appends nothing.
			if ( is.hasNext() ) sb.append('/') ;
		}
	}
	
	/** Convert a list of numbers indicating aligned residues
	 * or gaps to a string. Positive numbers indicate the number
	 * of aligned residues to copy from the symbol byte array
	 * of the sequence. Negative numbers indicate the number
	 * of gaps. A null sequence is simulated with 'X' residues.
	 * 
	 * @param sb
	 * @param position start position in symbol array
	 * @param is iterator over lengths of ungapped and gapped
	 *    segments
	 * @param sequence
	 */
	static void appendAlignedSymbols( StringBuffer sb,
			int position,
			IntegerIterator is, BasicSequence sequence )
	{
		Alphabet a = ( sequence == null ? null : sequence.getAlphabet());
		byte s[] = ( sequence == null ? null : sequence.getSymbols()) ;
		while ( is.hasNext() )
		{
			int m = is.next() ;
			// A zero length falls through to the gap branch and appends nothing.
			if ( 0 < m )
			{
				for ( int j = 0; j < m; j++ )
				{
					if ( sequence == null )
					{
						sb.append('X') ;
					}
					else if ( position < sequence.getLength() )
					{
						sb.append(
								a.getSymbol(s[position++]).getCharName() ) ;
					}
					else
					{
						sb.append('?') ;
					}
				}
			}
			else
			{
				for ( int j = 0; j < -m; j++ )
				{
					sb.append('-') ;
				}
			}
		}
	}
}
