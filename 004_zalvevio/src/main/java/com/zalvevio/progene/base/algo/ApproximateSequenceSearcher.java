/*
 * Finds approximate occurrences of a fixed-length pattern in a sequence, and optionally in its
 * reverse complement, by sliding a window one position at a time and scoring the fraction of
 * positions where the alphabet says the symbols could be identical. The constructor checks the
 * threshold, builds a pattern sequence for a protein, DNA or RNA alphabet and caches its symbol
 * bytes. findMatches then reuses that state on each call and returns a new match list every time.
 * Hits on the reverse strand are mapped back to forward-strand coordinates. Progress reports and
 * stop checks go through the caller's Activity.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.List;

public class ApproximateSequenceSearcher
{
    /**
     * Minimum fraction of matching positions a window needs in order to be reported, kept in
     * [0,1].
     */
    private double accuracy;
    private byte[] patternSymbols;
    private Alphabet alphabet;
    private int patternLength;
    private Sequence patternSequence;
    private boolean searchReverseStrand;
    private boolean excludeAmbiguous;
    /**
     * Replaced with a new list on every findMatches call, so a list returned earlier is not
     * cleared by later searches.
     */
    private List< SequenceWrapper > matches;
    
    public ApproximateSequenceSearcher( Alphabet alphabet, String pattern, double accuracy, boolean searchReverseStrand, boolean excludeAmbiguous )
        throws PersistenceException, AlgoException
    {
        // Written as a negated range test so that NaN, which fails both comparisons, is rejected
        // as well.
        if( !( accuracy >= 0 && accuracy <= 1 ) ) throw new IllegalArgumentException( "Accuracy must be in [0.0d,1.0d] range" );
        this.patternLength = pattern.length();
        this.accuracy = accuracy;
        this.alphabet = alphabet;
        // The protein branch never sets the reverse-strand or exclude flags, so they stay false
        // for protein searches.
        if( alphabet.getType() == "Protein" ) {
            patternSequence = FactoryManager.getInstance().getSequenceFactory().createSequence( "search", pattern, AlphabetTools.PROTEINTYPE );
        } else if( alphabet.getType() == "DNA" ) {
            patternSequence = FactoryManager.getInstance().getSequenceFactory().createSequence( "search", pattern, "DNA" );
            this.searchReverseStrand = searchReverseStrand;
            this.excludeAmbiguous = excludeAmbiguous;
        } else if( alphabet.getType() == "RNA" ) {
            patternSequence = FactoryManager.getInstance().getSequenceFactory().createSequence( "search", pattern, "RNA" );
            this.searchReverseStrand = searchReverseStrand;
            this.excludeAmbiguous = excludeAmbiguous;
        }
        // Caches the pattern as symbol indices so the inner loop compares bytes directly with the
        // sequence residues.
        this.patternSymbols = patternSequence.getSymbols( 0, patternLength );
    }

    public List< SequenceWrapper > findMatches( Sequence sequence, Activity parent )
        throws PersistenceException, InterruptedException
    {
        // Ambiguous symbols are skipped only for nucleotide alphabets, and only when exclusion was
        // requested.
        boolean checkExcludeAmbiguous = true;

        if ( AlphabetTools.PROTEINTYPE.equals(alphabet.getType())) { 
          checkExcludeAmbiguous = false;
        } else if(!excludeAmbiguous) {
          checkExcludeAmbiguous = false;
        }
        
        // A sequence symbol equal to this index counts as ambiguous in the window scoring below.
        byte mostAmbiguousIndex = alphabet.getMostAmbiguousSymbolIndex();
        
        matches = new ArrayList< SequenceWrapper >();
        List< Sequence > sequences = new ArrayList< Sequence >();
        sequences.add( sequence );
        Sequence reversed = null;
        // The reverse complement goes in second, so seqKey 1 in the loop below always means the
        // minus strand.
        if( searchReverseStrand && !AlphabetTools.PROTEINTYPE.equals(alphabet.getType()) ) 
        {
            reversed = SequenceTools.getReverseComplement( sequence );
            sequences.add( reversed );
        }
        
        // for progress we need to calculate the total number of searches we will attempt
        int totalSteps = sequences.size() * (int)( sequence.getLength() - patternLength+1 );
        double progress = 0.0;
        
        for( int seqKey = 0; seqKey < sequences.size(); seqKey++ ) {

            Sequence seq = sequences.get( seqKey );
            MovableByteIterator iter = seq.getResidueIterator();
            
            // Window starts run from 0 to length minus pattern length. For example, length 10 and
            // pattern length 3 give starts 0 to 7, which is 8 windows. If the pattern is longer
            // than the sequence, nothing is searched.
            for( int runningKey = 0; runningKey < (sequence.getLength()-patternLength+1); runningKey++ ) {

                // check for a stop
                parent.checkStop();

                int matching = 0;
                int ambiguous = 0;

                // align
                iter.moveTo( runningKey );
                for( int k = runningKey; k < (runningKey + patternLength); k++ ) {

                    byte motifSymbol = patternSymbols[k - runningKey];
                    byte sequenceSymbol = iter.next();
                    
                    boolean isAmbiguous = (sequenceSymbol == mostAmbiguousIndex);
                    
                    if( isAmbiguous )
                    {
                    	ambiguous++;
                   	}
                    
                    // Skipped ambiguous symbols still count in the denominator, so they lower the
                    // window's accuracy instead of being neutral.
                    if((checkExcludeAmbiguous && isAmbiguous ))
                    {
                    	continue;
                    }
                    
                    if( alphabet.couldBeIdentical( motifSymbol, sequenceSymbol ) ) {

                        ++matching;

                    }

                }
                               
                // send progress
                ++progress;
                parent.setProgress( progress / totalSteps );
                
                // calculate accuraccy
                double accuracy = (double)matching / (double)patternLength;
                // A window scores matching divided by pattern length. For example, 3 of 4
                // positions gives 0.75, which passes a 0.75 threshold. Windows made up entirely of
                // ambiguous symbols are dropped even when the threshold is 0.
                if( accuracy >= this.accuracy && ambiguous != patternLength ) 
                {
                	switch( seqKey )
                	{
	                	// Forward hits use the window start, and the end is the start plus the
	                	// pattern length.
	                	case 0:
	                		// FW
	                		matches.add( new SequenceWrapper( accuracy, runningKey, runningKey + patternLength, sequence, false ) );
	                		break;
	                	// A reverse-strand window at runningKey covers forward positions from
	                	// length−runningKey−patternLength to length−runningKey. For example,
	                	// length 10, pattern 3 and runningKey 0 give 7 to 10.
	                	case 1:
	                		// RV
	                		matches.add( new SequenceWrapper( accuracy, sequence.getLength() - runningKey - patternLength, sequence.getLength() - runningKey, sequence, true ) );
	                		break;	
                	}

                } 
            }
        }

        // increase and decrease the usage count of the temporary reverse complement
        if( reversed != null ) {

            reversed.increaseUsage();
            reversed.decreaseUsage();

        }

        return matches;
    }
}
