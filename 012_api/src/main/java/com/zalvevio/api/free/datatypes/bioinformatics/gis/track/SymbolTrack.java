package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface for a track whose items are symbol sources, one per chromosome.
 *
 */
public interface SymbolTrack extends Track<SymbolSource> {
  /**
   * Returns the alphabet of this track.
   *
   * @return the alphabet
   */
  public Alphabet getAlphabet();

  /**
   * Narrows the return type to SymbolTracklet.
   */
  @Override
  SymbolTracklet getTracklet(Chromosome name);

  /**
   * Builds a new list on each call, one tracklet per chromosome in genome order; an empty genome
   * gives an empty list.
   */
  @Override
  default List<SymbolTracklet> getTracklets() {
    List<SymbolTracklet> tracklets = new ArrayList<>();
    for (Chromosome chromosome : getGenome()) {
      tracklets.add(getTracklet(chromosome));
    }
    return tracklets;
  }


}
