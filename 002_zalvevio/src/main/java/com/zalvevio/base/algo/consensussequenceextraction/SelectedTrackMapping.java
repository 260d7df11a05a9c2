/*
 * Presents one chromosome of a MatchTrack as a SequenceMapping with a single entry. The
 * constructor resolves the selection's chromosome to its index in the track's genome and keeps the
 * track's full mapping. Each indexed accessor accepts only index 0 and forwards to that mapping at
 * the chromosome index. Only the chromosome is narrowed here; the selected region is applied
 * separately by the caller.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;

/**
 * Adapts a selected part of a MatchTrack to the {@link SequenceMapping}
 * interface.
 */
final class SelectedTrackMapping implements SequenceMapping
{
  final MatchTrack original;
  final TrackSelection selection;
  private SequenceMapping mapping;
  /**
   * Position of the selected chromosome in the track's genome, fixed at construction and used for
   * every forwarded lookup.
   */
  private int chromosomeIndex;


  SelectedTrackMapping(MatchTrack original, TrackSelection selection)
  {
    this.original = original;
    this.selection = selection;
    this.mapping = original.asSequenceMapping();
    chromosomeIndex = original.getGenome().indexOf(selection.getChromosome());
  }


  /**
   * Reports the whole track as the owning object, not a per-chromosome one.
   */
  public SequenceMappingObject getObject()
  {
    return original;
  }


  public int size()
  {
    // Always one entry, so 0 is the only index the accessors accept.
    return 1;
  }


  public MatchList getMatchList(int index)
  {
    // Any index other than 0 is rejected by checkIndex before the lookup; index 0 is translated to
    // the chromosome index.
    IndexOutOfBoundsExceptions.checkIndex(index, size());
    return mapping.getMatchList(chromosomeIndex);
  }


  public SymbolSource getMainSequence(int index)
  {
    IndexOutOfBoundsExceptions.checkIndex(index, size());
    return mapping.getMainSequence(chromosomeIndex);
  }


  @Override
  public ClcObject getObject(int index) {
    IndexOutOfBoundsExceptions.checkIndex(index, size());
    return mapping.getObject(chromosomeIndex);
  }

}
