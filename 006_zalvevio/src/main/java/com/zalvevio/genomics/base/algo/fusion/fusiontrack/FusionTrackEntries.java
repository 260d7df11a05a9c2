/*
 * Wraps fusion track entries as a read-only collection that can be iterated or streamed. It also
 * gives the ByChromosomeSupport base the chromosome of each entry's base breakpoint and of its
 * unaligned breakpoint.
 */
package com.zalvevio.genomics.base.algo.fusion.fusiontrack;

import com.zalvevio.genomics.base.algo.fusion.util.ByChromosomeSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

public class FusionTrackEntries extends ByChromosomeSupport<FusionTrackEntry>{
  
  private final Collection<FusionTrackEntry> entries;

  public FusionTrackEntries(Collection<FusionTrackEntry> entries) {
    // This is a read-only view, not a copy, so later changes to the caller's collection still show
    // through here.
    this.entries = Collections.unmodifiableCollection(entries);
  }

  @Override
  public Iterator<FusionTrackEntry> iterator() {    
    return entries.iterator();
  }
  
  public Stream<FusionTrackEntry> stream() {
    return entries.stream();
  }

  @Override
  protected String getBaseChromosome(FusionTrackEntry o) {
    return o.getFusion().getBaseBreakPoint().getChromosome();
  }


  @Override
  protected String getUnalignedEndChromosome(FusionTrackEntry o) {
    return o.getFusion().getUnalignedBreakPoint().getChromosome();
  }

}
