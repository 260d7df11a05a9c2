/*
 * Draws one continuous plot axis, horizontal or vertical: the axis line, minor and major ticks,
 * optional light grey grid lines and number labels. Tick positions and label texts come from a
 * ContinuousAxisLayout. redraw must run before drawing, because it lays out the ticks for the
 * current pixel length, stores the zero position and sizes the title area in findBounds.
 * internalDraw works in unit positions from 0 to 1 scaled by scaleX and scaleY, and reuses one
 * StringNode per direction for every label. The getters forward to the layout, so content nodes
 * can map data values onto the same ticks.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.components.StringNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

public class ContinuousAxisNode extends AxisNode
{
    private final static int MAJOR_TICK_LENGTH = 10; //in magic units connvenient to the algorithm and not immediately convertible to screen or other unit.
    private final static int MINOR_TICK_LENGTH = 5; //in magic units connvenient to the algorithm and not immediately convertible to screen or other unit.
    private final static int BIN_SEARCH_THRESHOLD = 30; //above this many ticks only the visible ticks are searched for and drawn

    private final ContinuousAxisLayout axisLayout;
    /**
     * This node is reused for every horizontal label: its offset and text are replaced before each
     * draw, so one node serves any number of ticks.
     */
    private final StringNode labelRubberStampX;
    private final StringNode labelRubberStampY;

    private static final Stroke TICK_LINE_STROKE = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);
    
    public ContinuousAxisNode(Plot plot, final DefaultPlotSidePanelModel model, boolean isHorizontal, AbstractPlotEditor editor, AxisRange fixedRange)
    {
        super(plot, model, isHorizontal, editor);
        this.axisLayout = new ContinuousAxisLayout(plot, isHorizontal, fixedRange);
        labelRubberStampX = new StringNode("", .5, 0.0,  getEditor().getTextLayoutModel(), getEditor());
        labelRubberStampY = new StringNode("", 1.0, .5, getEditor().getTextLayoutModel(), getEditor());
    }

    @Override
    public void doLayout()
    {
        // The layout sets its relative spacing to minTickSpacing divided by the pixel length
        // passed here.
        if (isHorizontal)
        {
            //Calculate tick distances based on the available image pixels
            axisLayout.calc(scaleX);
        }
        else
        {
            // With minimum spacing 5 and scaleY 500 the relative spacing is 0.01. For a range of 0
            // to 10 the raw step 0.1 normalises to 1 and becomes a step of 0.2.
            axisLayout.calc(scaleY);
        }
    }

    @Override
    public void redraw(double axisZeroPos)
    {
        // Layout comes first because findBounds measures the label strings it produces, and
        // axisZeroPos is stored before findBounds reads it.
        doLayout();
        this.axisZeroPos = axisZeroPos;
        findBounds();
    }

    protected void findBounds()
    {
        // Inward ticks get a negative length, so the Math.max(tickLength, 0) terms below reserve
        // no outside room for them.
        double tickLength = MAJOR_TICK_LENGTH;
        // tick type 1: ticks point inwards
        if (model.getTickType() == 1)
            tickLength*=-1.0;

        if (!isHorizontal)
        {
            double axisZeroPos = 0;
            if (model.isVerAxisAtZero())
                axisZeroPos += this.axisZeroPos;

            titleNode.setScalableOffset(axisZeroPos, 0.5);

            // Only major ticks carry labels, so only their strings are measured to find the widest
            // one.
            double ticksWidth = 0;

            for (int j = 0; j < axisLayout.getTickCount(); ++j)
            {
                if (this.axisLayout.isMajor(j))
                {
                    labelRubberStampY.setStringNoRepaint(this.axisLayout.getString(j));
                    ticksWidth = Math.max(ticksWidth, labelRubberStampY.getWidth());
                }
            }
            // The width is negative because the labels and title extend left of the axis: minor
            // gap, plus title height, plus widest label, plus any outward tick.
            width = -MINOR_TICK_LENGTH - titleNode.getHeight() - ticksWidth - Math.max(tickLength, 0.0);
            titleNode.setOffset(width, 0);
        }
        else
        {
            // Unit y grows downwards, so the horizontal axis sits at 1, the bottom, or at 1 minus
            // the stored zero position when placed at zero.
            double axisZeroPos = 1;
            if (model.isHorAxisAtZero())
                axisZeroPos -= this.axisZeroPos;

            titleNode.setScalableOffset(0.5, axisZeroPos);

            // Measuring a sample with a capital and a descender gives a label height that does not
            // depend on the actual tick texts.
            labelRubberStampX.setString("Xg");
            height = MINOR_TICK_LENGTH + labelRubberStampX.getHeight() + Math.max(tickLength, 0.0);

            titleNode.setOffset(0, height);
        }
    }

     @Override
     protected DrawingResult internalDraw(Graphics2D g2d, boolean drawFlag, DrawingLayer layer, double leftX, double rightX, double bottomY, double topY)
     {
         double tickLength = MAJOR_TICK_LENGTH;
         double tickwasteLength = MINOR_TICK_LENGTH;
         // tick type 1: ticks point inwards
         if (model.getTickType() == 1)
         {
             tickLength*=-1.0;
             tickwasteLength*=-1.0;
         }

         if (!isHorizontal)
         {
             double axisZeroPos = 0;
             if (model.isVerAxisAtZero())
                 axisZeroPos += this.axisZeroPos;

             // The axis line is limited to the overlap of the node's height, 0 to scaleY, with the
             // requested region.
             g2d.draw(new Line2D.Double(axisZeroPos * scaleX, Math.max(0.0, bottomY), axisZeroPos * scaleX, Math.min(scaleY, topY)));

             int currPix = 0;
             int i = 0;
             int tickNum = this.axisLayout.getTickCount();

             // With more than BIN_SEARCH_THRESHOLD ticks, the loop bounds come from binary
             // searches, widened by one tick before the visible area and two after it, then
             // clamped to valid indices.
             if (tickNum - currPix > BIN_SEARCH_THRESHOLD)
             {
                 i = Math.max(0, getTickIndexY(topY) - 1);
                 tickNum = Math.min(this.axisLayout.getTickCount() - 1, getTickIndexY(bottomY) + 2);
             }

             for (; i < tickNum; ++i)
             {
                 double p = this.axisLayout.getPosition(i);
                 // Positions run upward from 0 at the bottom, so they are flipped into drawing y.
                 double yDrawPos1 = 1 - p;
                 if (this.axisLayout.isMajor(i))
                 {
                     // tick lines setting 1: show tick lines
                     if (model.getTickLines() == 1)
                     {
                         // Colour and stroke are saved and restored so the tick and label drawn
                         // next keep the caller's settings.
                         Color oldColor = g2d.getColor();
                         Stroke oldStroke = g2d.getStroke();

                         g2d.setColor(Color.LIGHT_GRAY);
                         g2d.setStroke(TICK_LINE_STROKE);
                         g2d.draw(new Line2D.Double(Math.max(0.0, leftX), yDrawPos1 * scaleY, Math.min(scaleX, rightX), yDrawPos1 * scaleY));

                         g2d.setColor(oldColor);
                         g2d.setStroke(oldStroke);
                     }

                     // Subtracting tickLength draws outward ticks to the left; when tickLength is
                     // negated for inward ticks, they go to the right.
                     g2d.draw(new Line2D.Double(axisZeroPos * scaleX, yDrawPos1 * scaleY, axisZeroPos * scaleX - tickLength, yDrawPos1 * scaleY));

                     // The label sits left of the outer tick end, or of the axis for inward ticks,
                     // with a MINOR_TICK_LENGTH gap.
                     labelRubberStampY.setOffset(axisZeroPos * scaleX - Math.max(tickLength, 0.0) - MINOR_TICK_LENGTH, yDrawPos1 * scaleY);
                     labelRubberStampY.setStringNoRepaint(this.axisLayout.getString(i));

                     labelRubberStampY.draw(g2d, drawFlag, layer, (AffineTransform) g2d.getTransform().clone());
                 }
                 else
                 {
                     g2d.draw(new Line2D.Double(axisZeroPos * scaleX, yDrawPos1 * scaleY, axisZeroPos * scaleX - tickwasteLength, yDrawPos1 * scaleY));
                 }
             }
         }
         else
         {
             double axisZeroPos = 1;
             if (model.isHorAxisAtZero())
                 axisZeroPos -= this.axisZeroPos;

             g2d.draw(new Line2D.Double(Math.max(0.0,leftX), axisZeroPos * scaleY, Math.min(scaleX,rightX), axisZeroPos * scaleY));

             int currPix = 0;
             int i = 0;
             int tickNum = this.axisLayout.getTickCount();

             // The same narrowing as for the vertical axis, here by pixel x.
             if (tickNum - currPix > BIN_SEARCH_THRESHOLD)
             {
                 i = Math.max(0, getTickIndexX(leftX) - 1);
                 tickNum = Math.min(this.axisLayout.getTickCount() - 1, getTickIndexX(rightX) + 2);
             }

             for (; i < tickNum; ++i)
             {
                 double p = this.axisLayout.getPosition(i);
                 double xDrawPos = p;

                 if (this.axisLayout.isMajor(i))
                 {
                     // tick lines setting 1: show tick lines
                     if (model.getTickLines() == 1)
                     {
                         Color oldColor = g2d.getColor();
                         Stroke oldStroke = g2d.getStroke();

                         g2d.setColor(Color.LIGHT_GRAY);
                         g2d.setStroke(TICK_LINE_STROKE);
                         g2d.draw(new Line2D.Double(xDrawPos * scaleX, Math.max(0.0, bottomY), xDrawPos * scaleX, Math.min(scaleY, topY)));

                         g2d.setColor(oldColor);
                         g2d.setStroke(oldStroke);
                     }

                     // Horizontal ticks extend down from the axis by tickLength, and the label
                     // goes directly below them with no extra gap.
                     g2d.draw(new Line2D.Double(xDrawPos * scaleX, axisZeroPos * scaleY, xDrawPos * scaleX, axisZeroPos * scaleY + tickLength));
                     labelRubberStampX.setOffset(xDrawPos * scaleX, axisZeroPos * scaleY + Math.max(tickLength, 0.0));
                     labelRubberStampX.setString(this.axisLayout.getString(i));
                     labelRubberStampX.draw(g2d, drawFlag, layer, (AffineTransform) g2d.getTransform().clone());
                 }
                 else
                 {
                     g2d.draw(new Line2D.Double(xDrawPos * scaleX, axisZeroPos * scaleY, xDrawPos * scaleX, axisZeroPos * scaleY + tickwasteLength));
                 }
             }
         }
         return DrawingResult.NORMAL;
     }

    private int getTickIndexX(double x0)
    {
        // Binary search for the first tick whose pixel x is at least x0, assuming positions rise
        // with the index; it returns the tick count when there is none. With pixels 0, 100, 200,
        // 300, 400 and x0 = 150, the middle index 2 (200) moves the upper bound to 2, then index 1
        // (100) moves the lower bound to 2, giving 2.
        int i = 0, i0 = i;
        i0 = axisLayout.getTickCount();
        while (i < i0)
        {
            int i1 = (i + i0) / 2;
            double p1 = axisLayout.getPosition(i1) * scaleX;
            if (p1 < x0)
            {
                i = i1 + 1;
            }
            else
            {
                i0 = i1;
            }
        }
        return i;
    }

    private int getTickIndexY(double y0)
    {
        // The same search on flipped y returns the first tick whose pixel y, (1 - position) *
        // scaleY, is at most y0. With pixels 400, 300, 200, 100, 0 and y0 = 250 it returns 2.
        int i = 0, i0 = i;
        i0 = axisLayout.getTickCount();
        while (i < i0)
        {
            int i1 = (i + i0) / 2;
            double p1 = (1 - axisLayout.getPosition(i1)) * scaleY;
            if (p1 > y0)
            {
                i = i1 + 1;
            }
            else
            {
                i0 = i1;
            }
        }
        return i;
    }

    @Override
    public int getTickCount()
    {
        return axisLayout.getTickCount();
    }

    @Override
    public double getZeroTickPosition()
    {
        return axisLayout.getZeroTickPosition();
    }

    @Override
    public double getUnitStepSize()
    {
        return axisLayout.getUnitStepSize();
    }

    @Override
    public double getPosition(int j)
    {
        return axisLayout.getPosition(j);
    }
}
