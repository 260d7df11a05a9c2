package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.util.List;

/**
 * Represents an object that has something that is mapped to it.
 */
public interface MappedSource {
  /**
   * Implementations may return null from getMatchList, so callers must check it.
   */
  public String getName3();
  public MatchList getMatchList();
  public int getLength2();
  public SymbolSource getSymbolSource();
  List<ReadGroup> getReadGroups();
}
