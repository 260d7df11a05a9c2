/*
 * Caches, per chromosome, a map from transcript id to its CDS features, so a map built once for a
 * chromosome can be looked up again later.
 */
package com.zalvevio.genomics.base.algo.fusion.fusionref;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FusionReferenceContext {
  
  private final Map<Chromosome, Map<String, Collection<Feature>>> cdsCache = new HashMap<>();
  
  /**
   * Returns null when no map has been put for this chromosome.
   */
  public Map<String, Collection<Feature>> getTranscriptIdToCds(Chromosome chromosome) {
    return cdsCache.get(chromosome);
  }
  
  /**
   * Replaces any map already stored for the chromosome.
   */
  public void putTranscriptIdToCds(Chromosome chromosome, Map<String, Collection<Feature>> transcriptIdToCds) {
    cdsCache.put(chromosome, transcriptIdToCds);
  }

}
