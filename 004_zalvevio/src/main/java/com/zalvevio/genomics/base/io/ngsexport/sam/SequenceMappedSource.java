/*
 * Presents a plain sequence with nothing mapped to it as a mapped source. Name, length and symbols
 * all come from the sequence, while the match list is null and the read groups are empty.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.util.Collections;
import java.util.List;

public class SequenceMappedSource implements MappedSource{
  private final Sequence sequence;

  public SequenceMappedSource(Sequence sequence) {
    this.sequence = sequence;
  }

  @Override
  public String getName3() {
    return sequence.getName();
  }

  @Override
  public MatchList getMatchList() {
    // Null here means no reads are mapped, so callers must handle null rather than expect an empty
    // match list.
    return null;
  }

  @Override
  public SymbolSource getSymbolSource() {
    return sequence;
  }

  @Override
  public int getLength2() {
    return sequence.getLength();
  }

  @Override
  public List<ReadGroup> getReadGroups() {
    // Returns the shared immutable empty list, so callers cannot add read groups to it.
    return Collections.emptyList();
  }
}
