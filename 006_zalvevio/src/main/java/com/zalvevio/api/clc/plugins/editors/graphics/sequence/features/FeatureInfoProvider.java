package com.zalvevio.api.clc.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;

import java.util.List;

/** Interface for providing a list of {@link FeatureInfo} objects when drawing features.
 *
 */
public interface FeatureInfoProvider {
  /**
   * Implementations here take positions in alignment coordinates and the view's scale factor, and
   * return what to draw in that range.
   */
  List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double scale);
}
