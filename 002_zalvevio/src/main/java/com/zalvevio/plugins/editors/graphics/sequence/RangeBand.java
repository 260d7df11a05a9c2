/*
 * Abstract base for sequence children that paint a band across a range of positions. Its
 * constructors pass the positions, with optional fixed Y bounds, to the parent, and fillBand is
 * there for subclasses to call.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public abstract class RangeBand extends SequentialChildNode
{

  public RangeBand(PositionProvider startPosition, PositionProvider endPosition, double minY, double maxY)
  {
    super(startPosition, endPosition, minY, maxY);
  }

  public RangeBand(PositionProvider startPosition, PositionProvider endPosition)
  {
    super(startPosition, endPosition);
  }

  protected void fillBand(Graphics2D g, int start, int end, double shift)
  {
    // Fills a light gray rectangle from the coordinate of start to that of end, shifted left by
    // shift, spanning the node's vertical range from getMinY to getMaxY.
    GeneralPath gp = new GeneralPath();
    float x1_n = (float)(currentPositionProvider.getCoordinate(start, scaleX) - shift);
    float x2_n = (float)(currentPositionProvider.getCoordinate(end, scaleX) - shift);
    gp.moveTo(x1_n, (float)getMinY());
    gp.lineTo(x1_n, (float)getMaxY());
    gp.lineTo(x2_n, (float)getMaxY());
    gp.lineTo(x2_n, (float)getMinY());
    g.setColor(Color.LIGHT_GRAY);
    g.fill(gp);
  }
}
