/*
 * Shared numeric constants for the combined variant caller: symbol array layout, bin and iteration
 * counts, -1 markers for unset ploidy and alignment index, and the DNA alphabet size.
 */
package com.zalvevio.genomics.base.combinedvariantcaller;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class VariantCallerConstants {

    /**
     * Index of the gap symbol in the symbol array.
     */
    public final static int GAP_SYMBOL_INDEX = 5;
    
    /**
     * 5 nucleotides + 1 dash
     */
    public final static int SYMBOL_ARRAY_SIZE = 6;    
    
    public final static int READ_COUNT_BINS = 5;
    
    public final static int PLOIDY_UNSET = -1;
    
    public final static int ALIGNMENT_INDEX_UNSET = -1;
    
    public final static int REGION_GRAPH_FREQUENCY_ITERATION_COUNT = 10;
    
    /**
     * Read from the DNA alphabet when the class loads; VariantCallerCommons.isReferenceUnknown
     * compares symbol indices against it.
     */
    public static final byte ALPHA_SIZE = AlphabetTools.getDnaAlphabet().size();
}
