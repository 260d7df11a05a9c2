package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Represents a mapping between {@link Sequence}s and {@link SequenceCluster}s.
 * Contains a number of {@link SymbolSource}s, some of which can be {@link SequenceCluster}s with {@link MatchList}s.
 * 
 */
public interface SequenceMapping {
    
    int size();
    
    /**
     * Returns null for an entry that is a plain sequence, as in
     * SequenceMappingTools.asSequenceMapping(Sequence).
     */
    MatchList getMatchList(int i);
    
    SymbolSource getMainSequence(int i);
    
    ClcObject getObject(int i);

    SequenceMappingObject getObject();
}
