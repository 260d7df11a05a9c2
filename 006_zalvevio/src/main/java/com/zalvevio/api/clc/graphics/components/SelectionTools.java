package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.free.gui.CLCStyles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public final class SelectionTools {

  /**
   * Initialising a field through id keeps it from being a compile-time constant. Other classes
   * then read the value at run time rather than copying it in.
   */
  private static final float id(float id) {return id;}

  /**
   * Helper class.
   */
  private SelectionTools() {}

  /**
   * Returns true if the active selection colors should be used, otherwise false.
   */
  public static boolean useActiveSelectionColors(DrawingContext drawingContext) {
    return drawingContext.getRootContext().isDrawingContextCurrentObjectsContainer();
  }

  /**
   * Gets the stroke to draw the selection with.
   *
   */
  public static final Stroke SELECTION_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.7f);

  /**
   * The alpha value used for selection.
   *
   */
  public static final float SELECTION_TRANSPARENCY = id(.7f);

  public static Color getSelectionColor(DrawingContext drawingContext, boolean withAlpha) {
    if (useActiveSelectionColors(drawingContext)) {
      return withAlpha ? SELECTION_COLOR_WITH_ALPHA : SELECTION_COLOR;
    } else {
      return withAlpha ? INACTIVE_SELECTION_COLOR_WITH_ALPHA: INACTIVE_SELECTION_COLOR;
    }
  }

  /**
   * Gets the color to draw selected objects.
   * Static to allow it to be used in contexts with no drawing context.
   */
  public static final Color SELECTION_COLOR_WITH_ALPHA =
      new Color(3 / 7f, 3 / 7f, 1f, SELECTION_TRANSPARENCY);

  public static Color getSelectionFrameColor(DrawingContext drawingContext) {
    if (useActiveSelectionColors(drawingContext)) {
      return SELECTION_FRAME_COLOR;
    } else {
      return INACTIVE_SELECTION_FRAME_COLOR;
    }
  }

  /**
   * Gets the color to draw the frame of selected objects.
   * Static to allow it to be used in contexts with no drawing context.
   */
  public static final Color SELECTION_FRAME_COLOR =
      new Color(1f, 0f, 0f, 1f);


  /**
   * 3 / 7f is float division, about 0.43; 3 / 7 would be integer 0.
   */
  public static final Color SELECTION_COLOR = new Color(3 / 7f, 3 / 7f, 1f);

  public static final Color INACTIVE_SELECTION_FRAME_COLOR;
  public static final Color INACTIVE_SELECTION_COLOR_WITH_ALPHA;
  public static final Color INACTIVE_SELECTION_COLOR;

  static {
    // Runs once at class load and reads RGB components without alpha. This block must stay below
    // SELECTION_TRANSPARENCY, since static fields initialize in textual order.
    float[] cc = CLCStyles.COLOR_TABLE_SELECTED_INACTIVE.getRGBColorComponents(null);
    INACTIVE_SELECTION_COLOR = new Color(cc[0], cc[1], cc[2]);
    // The frame color is half of each component, e.g. 0.8 becomes 0.4.
    INACTIVE_SELECTION_FRAME_COLOR = new Color(.5f * cc[0], .5f* cc[1], .5f* cc[2]);
    INACTIVE_SELECTION_COLOR_WITH_ALPHA =
        new Color(cc[0], cc[1], cc[2], SelectionTools.SELECTION_TRANSPARENCY);
  }

}
