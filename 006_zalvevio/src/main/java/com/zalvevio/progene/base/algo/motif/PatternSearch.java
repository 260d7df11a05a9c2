/*
 * Finds approximate occurrences of a fixed pattern by sliding a window of the pattern's length
 * along a sequence. Each offset is scored by the fraction of positions where the alphabet says the
 * pattern symbol and the sequence symbol could be identical. The constructor converts the pattern
 * string to symbol indices once. getMatches then scans the given sequence and, for nucleotide
 * alphabets when enabled, its reverse complement. It reports windows whose fraction reaches the
 * accuracy threshold, giving reverse-complement hits in forward-strand coordinates.
 */
package com.zalvevio.progene.base.algo.motif;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.List;

public class PatternSearch{

    private static final SequenceFactory SEQ_FACTORY = FactoryManager.getInstance().getSequenceFactory();
    
    /**
     * Minimum fraction of matching positions, in [0.0, 1.0], that a window needs to be reported;
     * 1.0 demands that every position matches.
     */
    private double accuracy;
    
    /**
     * Pattern as symbol indices, searchLength entries, compared position by position with each
     * window.
     */
    private byte[] symbolArray;
    
    private Alphabet alphabet;
    
    private int searchLength;
    
    private BasicSequence searchSequence;
    
    /**
     * Both strand options are only assigned for DNA and RNA alphabets; for proteins they keep
     * their default false.
     */
    private boolean includeNegativeStrand;
    private boolean excludeNMatches;
    
    private List<SequenceWrapper> matches;
    
    
    public PatternSearch(Alphabet alphabet , String searchString, double accuracy, boolean includeNegativeStrand, boolean excludeNMAtches) throws PersistenceException, AlgoException{

        if(accuracy < 0.0 || accuracy > 1.0){
            throw new IllegalArgumentException("Accuracy must be in [0.0d,1.0d] range");
        }
        this.searchLength = searchString.length();
        
        this.accuracy = accuracy;
        
        this.alphabet = alphabet;
        
        if(alphabet.getType() == "Protein"){
            this.searchSequence = SEQ_FACTORY.createBasicSequence("search", searchString, AlphabetTools.PROTEINTYPE);
        }else if (alphabet.getType() == "DNA"){
            this.searchSequence = SEQ_FACTORY.createBasicSequence("search", searchString, "DNA");
            this.includeNegativeStrand = includeNegativeStrand;
            this.excludeNMatches = excludeNMAtches;
        }else if (alphabet.getType() == "RNA"){
            this.searchSequence = SEQ_FACTORY.createBasicSequence("search", searchString, "RNA");
            this.includeNegativeStrand = includeNegativeStrand;
            this.excludeNMatches = excludeNMAtches;
        }
        // Reads all searchLength pattern symbols from position 0 once, so the scan loop works on
        // plain bytes.
        symbolArray = searchSequence.getSymbols(0, searchLength);

    }

    /**
     * Window starts run from 0 to length minus searchLength, e.g. length 10 and pattern 4 give
     * starts 0..6, seven windows per strand; a sequence shorter than the pattern yields no windows
     * and an empty list.
     */
    public List<SequenceWrapper> getMatches(Sequence seq, Activity measurer) throws PersistenceException, InterruptedException{
        //for nucleotides, the most ambiguous symbol may be excluded from counting as a match
        boolean shouldExclude = !AlphabetTools.PROTEINTYPE.equals(alphabet.getType()) && excludeNMatches;
        
        byte mostAmbiguousSymbolIndex = alphabet.getMostAmbiguousSymbolIndex();
        
        int mostAmbiguousSymbolCount;
        
        int counts;
        
        byte searchSymbol;
        byte sequenceSymbol;
        int norm;
        double iter;
        
        // A new list is created on every call, so a list returned earlier is not changed by later
        // searches.
        matches = new ArrayList<SequenceWrapper>();
        List<Sequence> sequences = new ArrayList<Sequence>();
        sequences.add(seq);
        Sequence reverseSeq = null;
        if(includeNegativeStrand && !AlphabetTools.PROTEINTYPE.equals(alphabet.getType())){
            
            reverseSeq = SequenceTools.getReverseComplement(seq);
            sequences.add(reverseSeq);
        }
        // Total number of windows over all strands; progress is windows scanned so far divided by
        // this, reaching 1.0 after the last window.
        norm =  sequences.size() * (seq.getLength() - searchLength + 1);
        iter = 0;
        for(int m=0;m<sequences.size();m++){
            Sequence sequence = sequences.get(m);
            MovableByteIterator residues = sequence.getResidueIterator();
            for(int j=0; j < seq.getLength() - searchLength + 1; j++){
                measurer.checkStop();
                counts = 0;
                mostAmbiguousSymbolCount = 0;
                // Positions the iterator at the window start so the following next() calls return
                // the window's symbols in order.
                residues.moveTo(j);
                boolean sequenceSymbolIsMostAmbiguousSymbol;
                for(int k=j; k < j+searchLength; k++){
                    searchSymbol = symbolArray[k-j];
                    sequenceSymbol = residues.next();
                    sequenceSymbolIsMostAmbiguousSymbol = sequenceSymbol == mostAmbiguousSymbolIndex;
                    if(sequenceSymbolIsMostAmbiguousSymbol){
                        mostAmbiguousSymbolCount++;
                    }
                    // With exclusion on, a most ambiguous sequence symbol never adds to counts but
                    // still divides by searchLength, so a 4-symbol window holding one such symbol
                    // scores at most 0.75.
                    if(!shouldExclude || !sequenceSymbolIsMostAmbiguousSymbol){
                        if(alphabet.couldBeIdentical(searchSymbol,sequenceSymbol)){
                            counts++;
                        }
                    }
                }
                iter++;
                measurer.setProgress(iter/(double)( norm));
                double acc = (double)counts / (double)searchLength;
                // Windows made entirely of the most ambiguous symbol are never reported;
                // forward-strand hits cover [j, j + searchLength).
                if(acc >= this.accuracy && mostAmbiguousSymbolCount != searchLength && m == 0){                   
                    matches.add(new SequenceWrapper(acc, j, j + searchLength, seq, false));
                }
                // Start j on the reverse complement maps to forward positions length - j -
                // searchLength to length - j, e.g. length 10, pattern 4, j = 0 gives 6..10, and
                // the match is flagged as reverse.
                if(acc >= this.accuracy && mostAmbiguousSymbolCount != searchLength && m == 1){
                    matches.add(new SequenceWrapper(acc, seq.getLength()-j-searchLength, seq.getLength()-j, seq, true));
                }
            }
        }
        if (reverseSeq != null) {
            reverseSeq.increaseUsage();
            reverseSeq.decreaseUsage();
        }
        return matches;
    }
    
}
