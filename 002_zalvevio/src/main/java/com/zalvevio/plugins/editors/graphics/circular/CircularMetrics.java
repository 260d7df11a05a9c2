/*
 * Holds the fixed spacing constants of the circular sequence view and derives ring radii from an
 * editor's feature layout settings. A radius grows by the width of the feature band and by the
 * width of a name band. The feature band depends on whether features are shown, on their spread
 * and on their position mode. The name band depends on the feature name mode. All methods are
 * static and read the layout model on each call, so results follow its current state.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;

public final class CircularMetrics {

  public static final double baseRadius = 30 * 1;

  public static final double innerRadius = baseRadius;

  public static final double outerRadius = innerRadius + 70 * 1;

  public static final double featureBandBase = 15 * 1;

  public static final double featureGap = 5 * 1;

  public static final double stackGap = 15 * 1;

  public static final double featureSpreadUnit = 1.5 * 1;

  public static final double ringGap = 17 * 1;

  public static final double tickLength = 8 * 1;

  public static final double tickGap = 5 * 1;

  public static final double featureBandHeight = 8 * 1;

  public static final double radialLabelWidth = 50 * 1;

  public static final double stackedLabelWidth = 25 * 1;

  public static final double radialNameWidth = 15 * 1;

  /**
   * Base radius plus feature band plus whichever name band is active; with no editor it is just
   * 30. Example: features hidden and stacked names give 30 + 7.5 + 25 = 62.5.
   */
  public static double innerRadius(SequenceTypeEditor sequenceEditor) {
    double rin = baseRadius;
    if (sequenceEditor != null) {
      rin += featureBandWidth(sequenceEditor.getFeatureLayoutModel())
          + nameBandWidth(sequenceEditor.getFeatureLayoutModel());
    }
    return rin;
  }

  /**
   * Starts from the constant innerRadius (30), not from innerRadius(editor), and adds only the
   * radial name band, so stacked names widen the inner radius but not this one.
   */
  public static double outerRadius(SequenceTypeEditor sequenceEditor) {
    double rout = innerRadius;
    if (sequenceEditor != null) {
      rout += featureBandWidth(sequenceEditor.getFeatureLayoutModel())
          + radialNameBandWidth(sequenceEditor.getFeatureLayoutModel());
    }
    return rout;
  }

  /**
   * Half the base band, plus spread and gap when features are shown, plus a stack gap for position
   * modes declared after ON_SEQUENCE in the enum. Example: spread offset 2 and a later mode give
   * 7.5 + 3 + 5 + 15 = 30.5.
   */
  public static double featureBandWidth(FeatureLayoutModel featureLayoutModel) {
    double width = featureBandBase / 2;
    if (featureLayoutModel.showFeatures()) {
      width += featureSpreadUnit
          * featureLayoutModel.getFeatureSpread().getOffset() + featureGap;
      if (FeaturePositionMode.ON_SEQUENCE.compareTo(
            featureLayoutModel.getFeaturePositionMode()) < 0) {
        width += stackGap;
      }
    }
    return width;
  }

  /**
   * Both stacked modes take the stacked width, RADIAL takes the radial width, and any other mode
   * takes no room.
   */
  public static double nameBandWidth(FeatureLayoutModel featureLayoutModel) {
    if (featureLayoutModel.getFeatureNameMode() == FeatureNameMode.RADIAL) {
      return radialNameWidth;
    } else if (featureLayoutModel.getFeatureNameMode()
               == FeatureNameMode.STACKED) {
      return stackedLabelWidth;
    }
    else if (featureLayoutModel.getFeatureNameMode()
             == FeatureNameMode.STACKED_SEQUENCE_ORDER) {
      return stackedLabelWidth;
    }
    else {
      return 0;
    }
  }

  public static double radialNameBandWidth(FeatureLayoutModel featureLayoutModel) {
    if (featureLayoutModel.getFeatureNameMode() == FeatureNameMode.RADIAL) {
      return radialNameWidth;
    } else {
      return 0;
    }
  }

  private CircularMetrics() {
  }
}
