/*
 * Gives read access to one reference used in assembly reporting: its index, name, symbol source
 * and match list.
 */
package com.zalvevio.api.genomics.base.algo.assembly.report;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

public interface ReferenceMatchList {
    public int getReferenceIndex();
    public String getName();
    public SymbolSource getSymbolSource();
    public MatchList getMatchList();
}
