/*
 * Draws features of circular sequences whose regions wrap past the end. The source is wrapped so
 * that FastFeatureProvider sees each wrapping feature as a head piece and a tail piece. Each
 * returned FeatureInfo is then pointed back at the original feature while keeping the piece's
 * drawn region.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.util.List;

/** Handles the split Features of circular sequences.
 *
 *
 */
public class HeadsAndTailsFeatureProvider implements FeatureInfoProvider {
  private final HeadsAndTailsFeatureSource featureSource;
  private final FastFeatureProvider delegate;

  public HeadsAndTailsFeatureProvider(FeatureShowModel showModel, BasicIndexer basicIndexer, FeatureSource source) {
    this.featureSource = new HeadsAndTailsFeatureSource(source);
    this.delegate = new FastFeatureProvider(showModel, basicIndexer, featureSource);
  }

  @Override
  public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double scale) {
    List<FeatureInfo> result = delegate.getFeatures(model, showMode, startPosition, endPosition, scale);
    // With no splits no piece can appear, so the mapping pass is skipped.
    if (featureSource.hasSplits()) {
      int n = result.size();
      for (int i=0; i<n; ++i) {
        FeatureInfo info = result.get(i);
        Feature origin = featureSource.getOriginOf(info.feature);
        if (origin != info.feature) {
          info.feature = origin;
        }
      }
    }
    return result;
  }
}
