package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.SelectionLinesOverlayNode;

import java.awt.Font;

/**
 * A class to hold settings for how to render feature things.
 */
public class FeatureRenderSettings implements Cloneable {

  /**
   * Default height of arrow.
   */
  public static final float DEFAULT_ARROW_DIST = 4;

  /**
   * Half width.
   */
  public float halfWidth = 6;

  /**
   * Topdist.
   */
  public float topDist = 5;

  /**
   * Arrow width.
   */
  public float arrowDist = DEFAULT_ARROW_DIST;

  /**
   * Is features pale or not.
   */
  public boolean pale = false;

  /**
   * The type of the first element of the connection between features.
   */
  public EndType frontEndType = ARROW_END;

  /**
   * Transparency.
   */
  public float transparency = 1;

  /**
   * A flag that indicates whether features should be connected or not.
   */
  public boolean connect = true;

  /**
   * Indicates whether to draw a frame around the features.
   */
  public boolean drawFrame = true;

  /**
   * A flag that indicates whether to draw a label on the feature.
   */
  public boolean drawLabel = false;

  /**
   * A feature that indicates whether to use gradients in feature representation.
   */
  public boolean gradient = false;

  /**
   * Indicates whether to allow sub-pixel rendering for the features.
   */
  public boolean allowSubPixelRendering = true;

  /**
   * The half size of the uncertain vertical part.
   */
  public float uncertainHalfWidth = halfWidth / 2;

  /**
   * Basic type of front/back.
   */
  public static final EndType BLUNT_END = new EndType();

  /**
   * Feature has an arrow.
   */
  public static final EndType ARROW_END = new EndType();

  /**
   * Indicates whether to use selection colors for the features.
   */
  public boolean isSelection = false;

  /**
   * The spread.
   */
  public FeatureSpreadMode spread = FeatureSpreadMode.PILED;

  /**
   * The fixed spread.
   */
  public double fixedSpread = 0;

  /**
   * The position mode.
   */
  public FeaturePositionMode position = FeaturePositionMode.ON_SEQUENCE;

  /**
   * The name mode.
   */
  public FeatureNameMode nameMode = FeatureNameMode.NONE;

  /**
   * The selection lines.
   */
  public SequenceLayoutModel.SelectionLines selectionLines = SequenceLayoutModel.SelectionLines.NONE;

  /**
   * The selection lines overlay node.
   */
  public SelectionLinesOverlayNode selectionLinesOverlayNode = null;

  /**
   * The line top.
   */
  public float lineTop = 0;

  /**
   * The line bottom.
   */
  public float lineBottom = 0;

  /**
   * The font.
   */
  public Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);

  /**
   * Generates a clone of this FeatureRenderSettings.
   */
  public Object clone() {
    // A shallow copy. Primitive fields are copied, while font, selectionLinesOverlayNode and the
    // mode values are shared with the original. The end types stay the same static instances, so
    // identity checks against BLUNT_END and ARROW_END still hold. uncertainHalfWidth, which starts
    // at 3 from halfWidth 6, is copied as it is, not recomputed from halfWidth.
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so this branch is not expected to run.
      return null;
    }
  }

  /**
   * Basic type of front/back.
   */
  public static class EndType {

  }

}
