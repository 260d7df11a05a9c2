package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.CLCStyles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * Holder of selection colors and strokes, and of the choice between active and inactive variants.
 */
public final class SelectionTools {

  private SelectionTools() {
  }

  /**
   * 2.7 is the miter limit; this stroke has no dash pattern.
   */
  public final static Stroke SELECTION_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.7f);

  /**
   * The value passes through id unchanged: alpha 0.7, i.e. 70% opaque.
   */
  public final static float SELECTION_TRANSPARENCY = id(0.7f);

  /**
   * Red and green are 150/350, about 0.43, with full blue.
   */
  public final static Color SELECTION_COLOR_WITH_ALPHA = new Color(150f / 350f, 150f / 350f, 1f, SelectionTools.SELECTION_TRANSPARENCY);

  public final static Color SELECTION_FRAME_COLOR = new Color(1f, 0f, 0f, 1f);

  public final static Color SELECTION_COLOR = new Color(150f / 350f, 150f / 350f, 1f);

  /**
   * The selection frame color used when inactive selection colors apply.
   */
  public final static Color INACTIVE_SELECTION_FRAME_COLOR;

  /**
   * The selection color with transparency used when inactive selection colors apply.
   */
  public final static Color INACTIVE_SELECTION_COLOR_WITH_ALPHA;

  /**
   * The selection color used when inactive selection colors apply.
   */
  public final static Color INACTIVE_SELECTION_COLOR;

  static {
    // The inactive colors are derived from the style's selected-inactive table color.
    final float[] components = CLCStyles.COLOR_TABLE_SELECTED_INACTIVE.getRGBColorComponents(null);
    INACTIVE_SELECTION_COLOR = new Color(components[0], components[1], components[2]);
    // The frame is the inactive color at half intensity in each channel, e.g. 0.8 becomes 0.4.
    INACTIVE_SELECTION_FRAME_COLOR = new Color(components[0] * 0.5f, components[1] * 0.5f, components[2] * 0.5f);
    INACTIVE_SELECTION_COLOR_WITH_ALPHA = new Color(components[0], components[1], components[2], SELECTION_TRANSPARENCY);
  }

  private static final float id(final float value) {
    return value;
  }

  /**
   * This method compares the root of the DrawingContext with the currently focused container according to the WorkspaceManager.
   * @return Whether selection colors in the context should be active colors (currently chosen selection colors), or inactive colors.
   */
  public static boolean useActiveSelectionColors(final DrawingContext context) {
    final DrawingContext root = context.getRootContext();
    if (root instanceof Editor) {
      // Reference comparison: an editor root is active only while it is the workspace's current
      // objects container. Any other root always gets active colors.
      return ((Editor) root).getManager().getWorkspaceManager().getCurrentObjectsContainer() == root;
    } else {
      return true;
    }
  }

  public static Color getSelectionColor(final DrawingContext context, final boolean alpha) {
    if (useActiveSelectionColors(context)) {
      return alpha ? SelectionTools.SELECTION_COLOR_WITH_ALPHA : SelectionTools.SELECTION_COLOR;
    } else {
      return alpha ? SelectionTools.INACTIVE_SELECTION_COLOR_WITH_ALPHA : SelectionTools.INACTIVE_SELECTION_COLOR;
    }
  }

  public static Color getSelectionFrameColor(final DrawingContext context) {
    return useActiveSelectionColors(context) ? SelectionTools.SELECTION_FRAME_COLOR : SelectionTools.INACTIVE_SELECTION_FRAME_COLOR;
  }
}
