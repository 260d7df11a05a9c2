/*
 * Draws an axis from the discrete layout. redraw recomputes the layout, stores where the other
 * axis crosses zero and rebuilds all volatile children from scratch. A vertical or a horizontal
 * branch draws the axis line, the ticks, the labels and optional dashed grid lines. The same
 * branch records the space the labels need, in width or height, to place the title. The getters
 * only delegate to the layout and reflect the last doLayout.
 */
package com.zalvevio.api.clc.editors.graph;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.sin;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.components.StringNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.awt.Color;
import java.awt.Stroke;
import java.util.LinkedList;

/** Axis node for associative data, with one tick per data point. */
public class DiscreteAxisNode extends AxisNode
{

    protected DiscreteAxisLayout axisLayout;

    public DiscreteAxisNode(final Plot plot,final DefaultPlotSidePanelModel model,
                            final boolean horizontal, final AbstractPlotEditor panel,
                            final AxisRange range)
    {
        super(plot, model, horizontal, panel);
        axisLayout=new DiscreteAxisLayout(plot,range);
    }

    public void doLayout()
    {
        axisLayout.calc();
    }

    @Override
    public void redraw(final double axisZeroPos)
    {
        doLayout();
        this.axisZeroPos=axisZeroPos;
        drawAxis();
    }

    protected void drawAxis()
    {
        volatileChildrenContainer.removeAllChildren();
        LinkedList<StringNode> axisStringNodes=new LinkedList<StringNode>();
        
        final ChildDrawingNode tickLines = new ChildDrawingNode();
        final PathNode axis = new PathNode();
        double tickLength=10.;
        // Tick type 1 flips the sign so ticks point the other way, and labels then keep only their
        // fixed gap because max(tickLength,0) becomes 0.
        if (model.getTickType()==1){
            tickLength*=-1.;
        } 
        if (!isHorizontal){
            double y=0;
            if(model.isVerAxisAtZero()){
                y+=axisZeroPos;
            }
            titleNode.setScalableOffset(y,0.5);
            axis.moveTo(y,0);
            axis.lineTo(y,1);
            double maxWidth=0;
            // Tick marks use unit positions multiplied by scaleX and scaleY, while tickLength is
            // added as is, not multiplied by any scale.
            axis.setCanScale(false);
            for(int i=0;i<axisLayout.getTickCount();++i){
                // Layout fractions are mirrored by 1 - position, so index 0 lands nearest
                // coordinate 1, where the horizontal branch draws its axis when that axis is not
                // at zero.
                final double internY = 1-axisLayout.getPosition(i);
                axis.moveTo(y*scaleX,internY*scaleY);
                final double tickCoordinate=y*scaleX-tickLength;
                axis.lineTo(tickCoordinate,internY*scaleY);
                final StringNode node = new StringNode(axisLayout.getString(i),1,0.5,getEditor().getTextLayoutModel(),getEditor());
                maxWidth=max(maxWidth,node.getWidth());
                node.setScalableOffset(y,internY);
                node.setOffset(-max(tickLength,0)-5,0);
                axisStringNodes.add(node);

                if (model.getTickLines() == 1) {
                    final PathNode tickLine = addTickLine(tickLines);
                    tickLine.moveTo(0, internY);
                    tickLine.lineTo(1, internY);
                }
            }
            axis.setCanScale(true);
            // Width is negative because labels extend left of the axis: 10 units of padding, the
            // widest label and any outward tick length.
            width=-10-maxWidth-max(tickLength,0);
            titleNode.setOffset(width,0);
        }
        else
        {
            double y=1;
            if(model.isHorAxisAtZero()){
                y-=axisZeroPos;
            }
            titleNode.setScalableOffset(0.5,y);
            axis.moveTo(0,y);
            axis.lineTo(1,y);
            axis.setCanScale(false);
            double maxHeight=0;
            int step=1;
            // Labels are thinned when crowded. With more than 10 ticks lying under 15 scaled units
            // apart, only every 5th is drawn. With more than 20 ticks where 5 steps still span
            // under 15, only every 10th is drawn. For example, 30 evenly spaced ticks over 300
            // units are 10 apart, giving step 5; five steps span 50, so the step stays 5.
            if(10<axisLayout.getTickCount() &&
               (axisLayout.getPosition(1)-axisLayout.getPosition(0))*scaleX <15)
            {
                step=5;
                if(20<axisLayout.getTickCount() &&
                   (axisLayout.getPosition(5)-axisLayout.getPosition(0))*scaleX <15)
                {
                    step=10;
                }
            }
            for(int i=0;i<axisLayout.getTickCount();i+=step){
                final double x = axisLayout.getPosition(i);
                axis.moveTo(x*scaleX,y*scaleY);
                final double tickCoordinate=y*scaleY+tickLength;
                axis.lineTo(x*scaleX,tickCoordinate);
                final StringNode node=new StringNode(axisLayout.getString(i),0,0,getEditor().getTextLayoutModel(),getEditor());
                node.setScalableOffset(x,y);
                node.setOffset(0,max(tickLength,0)+2);
                node.setRotationAngle(45);
                final double angle=PI/4;
                // A label rotated 45 degrees has a vertical extent of sin(45°)·width +
                // cos(45°)·height, and the largest such value sets the height reserved below the
                // axis.
                maxHeight=max(maxHeight, sin(angle)*node.getWidth()+cos(angle)*node.getHeight());
                axisStringNodes.add(node);

                if (model.getTickLines() == 1) {
                    final PathNode tickLine = addTickLine(tickLines);
                    // Grid lines use unscaled 0..1 coordinates, like the axis line, so each one
                    // spans the full plot.
                    tickLine.moveTo(x, 1);
                    tickLine.lineTo(x, 0);
                }
            }

            height=5+maxHeight+max(tickLength,0);
            titleNode.setOffset(0,height);
        }
        volatileChildrenContainer.addChild(tickLines);
        volatileChildrenContainer.addChild(axis);
        for(ChildDrawingNode node:axisStringNodes)
        {
            volatileChildrenContainer.addChild(node);
        }
    }

    /**
     * Creates one light gray, short-dashed, medium-width grid line and attaches it to the given
     * container; the caller adds its points.
     */
    protected PathNode addTickLine(final ChildDrawingNode ticksNode1) {
        final Stroke stroke = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);
        final PathNode tickLine = new PathNode();
        tickLine.setColor(Color.LIGHT_GRAY);
        tickLine.setStroke(stroke);
        ticksNode1.addChild(tickLine);
        return tickLine;
    }

    public double getZeroTickPosition()
    {
        return axisLayout.getZeroTickPosition();
    }

    public double getUnitStepSize()
    {
        return axisLayout.getUnitStepSize();
    }

    public double getPosition(int i)
    {
        return axisLayout.getPosition(i);
    }

    public int getTickCount()
    {
        return axisLayout.getTickCount();
    }

}
