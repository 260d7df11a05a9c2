/*
 * Places a non-modal dialog at one of twelve spots around its owner window, then keeps it on
 * screen. Each constant picks one x and one y from a LocationCalculator, which is built fresh on
 * every setLocation call from the dialog's current size and the owner's bounds. The chosen point
 * is then clamped so the whole dialog fits between (0,0) and the default toolkit's screen size.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.floaters;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;

public enum FloaterLocation
{
  /**
   * The first word names the side of the owner the dialog sits outside of, and the second names
   * the owner edge it lines up with. For example, TOP_LEFT sits above the owner with the left
   * edges aligned.
   */
  TOP_LEFT { Point getLocation(LocationCalculator calc) { return new Point(calc.leftAlignX, calc.topY); } },
  TOP      { Point getLocation(LocationCalculator calc) { return new Point(calc.centerX, calc.topY); } },
  TOP_RIGHT{ Point getLocation(LocationCalculator calc) { return new Point(calc.rightAlignX, calc.topY); } },
 
  RIGHT_TOP { Point getLocation(LocationCalculator calc) { return new Point(calc.rightX, calc.topAlignY); } },
  RIGHT     { Point getLocation(LocationCalculator calc) { return new Point(calc.rightX, calc.centerY); } },
  RIGHT_BOT { Point getLocation(LocationCalculator calc) { return new Point(calc.rightX, calc.botAlignY); } },

  BOT_RIGHT{ Point getLocation(LocationCalculator calc) { return new Point(calc.rightAlignX, calc.botY); } },
  BOT      { Point getLocation(LocationCalculator calc) { return new Point(calc.centerX, calc.botY); } },
  BOT_LEFT { Point getLocation(LocationCalculator calc) { return new Point(calc.leftAlignX, calc.botY); } },

  LEFT_BOT { Point getLocation(LocationCalculator calc) { return new Point(calc.leftX, calc.botAlignY); } },
  LEFT     { Point getLocation(LocationCalculator calc) { return new Point(calc.leftX, calc.centerY); } },
  LEFT_TOP { Point getLocation(LocationCalculator calc) { return new Point(calc.leftX, calc.topAlignY); } },
  ;

  abstract Point getLocation(final LocationCalculator calc);
  
  public final void setLocation(JDialog frame)
  {
    LocationCalculator locationCalculator = new LocationCalculator(this, frame);
    locationCalculator.setLocation();
  }

  /**
   * This class computes the candidate x,y coordinates around the dialog's owner and keeps the dialog on screen.
   */
  private static final class LocationCalculator
  {
    private final FloaterLocation location;
    private final JDialog dialog;
    
    private final int screenWidth;
    private final int screenHeight;
    
    /**
     * leftX and rightX put the dialog fully outside the owner's left or right edge. The Align
     * values line the dialog's edge up with the same owner edge, so the dialog stays within the
     * owner's span.
     */
    private final int leftX, rightX, leftAlignX, rightAlignX;
    private final int topY, botY, topAlignY, botAlignY;
    private final int centerX, centerY;
    
    public LocationCalculator(FloaterLocation location, JDialog dialog)
    {
      // The dialog should already have its size. With zero width and height, the outside and
      // aligned positions coincide on the owner's edges.
      final int w = dialog.getWidth(), h = dialog.getHeight();
      final Rectangle size = dialog.getOwner().getBounds();
      screenWidth = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth();
      screenHeight = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight();

      this.location = location;
      this.dialog = dialog;
      this.leftX = size.x - w;
      this.rightX = size.x + size.width;
      this.topY = size.y - h;
      this.botY = size.y + size.height;
      
      this.leftAlignX = size.x;
      this.rightAlignX = size.x + size.width - w;
      this.topAlignY = size.y;
      this.botAlignY = size.y + size.height - h;
      
      // With owner x=100 and width 800 and dialog width 200, centerX = 100 + 300 = 400. The dialog
      // then spans 400..600, centred on 500. A dialog wider than its owner gets a negative offset.
      this.centerX = size.x + (size.width - w) / 2;
      this.centerY = size.y + (size.height - h) / 2;
    }
    
    
    void setLocation()
    {
      Point p = location.getLocation(this);
      int x = p.x, y = p.y;
      // Negative coordinates are clamped first, then overflow past the screen edge. With
      // screenWidth 1920, x=1800 and width 300, x becomes 1620. A dialog wider than the screen
      // stays at x=0, so its left edge wins.
      if (x < 0) x = 0;
      if (y < 0) y = 0;
      if (screenWidth < x + dialog.getWidth()) x = Math.max(0, screenWidth - dialog.getWidth());
      if (screenHeight < y + dialog.getHeight()) y = Math.max(0, screenHeight - dialog.getHeight());
      dialog.setLocation(x, y);
    }
  }
}
