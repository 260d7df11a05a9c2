/*
 * Base for feature providers: subclasses supply getFeatures, and shouldShow gives them a shared
 * strand test against a FeatureStrandMode.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * Base implementation for the {@link FeatureInfoProvider} interface.
 */
public abstract class AbstractFeatureInfoProvider implements FeatureInfoProvider {
  @Override
  public abstract List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double scale);

  /**
   * True only when the strand is one of the strands the mode lists, so a feature on a strand the
   * mode leaves out is hidden.
   */
  protected final boolean shouldShow(Region.Strand strand, FeatureStrandMode mode) {
    return mode.strands.contains(strand);
  }
}
