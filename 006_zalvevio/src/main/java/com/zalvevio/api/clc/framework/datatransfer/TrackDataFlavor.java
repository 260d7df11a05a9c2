/*
 * Defines a data-transfer flavor for Track objects that also carries a genome. Two such flavors
 * are equal only when the base flavor matches and their genomes are compatible, so drops are
 * accepted only between compatible genomes.
 */
package com.zalvevio.api.clc.framework.datatransfer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.awt.datatransfer.DataFlavor;

public class TrackDataFlavor extends DataFlavor {

  private final Genome genome;

  public TrackDataFlavor(Genome genome) {
    super(Track.class, "Track");
    // The genome is required because equals and hashCode dereference it.
    if (genome == null)
      throw new IllegalArgumentException("TrackDataFlavor requires a genome");
    this.genome = genome;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The copy shares the same genome reference.
    return new TrackDataFlavor(genome);
  }

  public boolean equals(DataFlavor other) {
    if (!(other instanceof TrackDataFlavor)) return false;
    return super.equals(other) && genome.isCompatible(((TrackDataFlavor) other).genome);
  }
  
  @Override
  public boolean equals(Object other) {
    if(!(other instanceof TrackDataFlavor))
      return false;
    // This hands off to the DataFlavor overload above.
    return equals((TrackDataFlavor) other);
  }
  
  @Override
  public int hashCode() {
    int result = 31;
    result += super.hashCode();
    result += genome.hashCode();
    return result;
  }

}
