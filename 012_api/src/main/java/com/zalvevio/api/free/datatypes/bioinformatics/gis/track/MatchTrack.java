package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface for a track containing a set of {@link ScatteredLocalAlignment} matches along a reference sequence
 *
 */
@InsertionSource(InsertionSource.Inclusion.ALWAYS_INCLUDED)
public interface MatchTrack extends Track<ScatteredLocalAlignment>, ReadMappingObject, BasicSequenceAccessible {
  /**
   * Narrows the return type so callers get a MatchTracklet without a cast.
   */
  @Override
  MatchTracklet getTracklet(Chromosome chromosome);

  /**
   * Overridden only to return List<MatchTracklet>. It builds a new list on each call, with one
   * getTracklet result per chromosome in genome order, so an empty genome gives an empty list.
   */
  @Override
  default List<MatchTracklet> getTracklets() {
    List<MatchTracklet> tracklets = new ArrayList<>();
    for (Chromosome chromosome : getGenome()) {
      tracklets.add(getTracklet(chromosome));
    }
    return tracklets;
  }

  /**
   * Returns the reference sequence of the matches on the given {@code chromosome}.
   */
  SymbolSource getReferenceSequence(Chromosome chromosome);


}
