/*
 * Draws a box plot's horizontal axis: doLayout runs the layout's calc, and redraw stores the other
 * axis's zero position and rebuilds the axis line, one rotated series-name label per tick and
 * optional dashed grid lines. Each redraw empties the volatile container first, so earlier
 * drawings are replaced rather than stacked, and it sets height, which the frame reads afterwards
 * for its bottom border.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.components.StringNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.awt.Color;
import java.awt.Stroke;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BoxPlotHorizontalAxisNode extends AxisNode {
    
    private BoxPlotHorizontalAxisLayout axisLayout;
    
    public BoxPlotHorizontalAxisNode(Plot plot, DefaultPlotSidePanelModel model, boolean isHorizontal, AbstractPlotEditor editor) {
        super(plot, model, isHorizontal, editor);
        axisLayout = new BoxPlotHorizontalAxisLayout(plot);
    }

    public void doLayout() {
        axisLayout.calc();
    }
    
    public int getTickCount() {
        return axisLayout.getTickCount();
    }

    public double getPosition(int i) {
        return axisLayout.getPosition(i);
    }
    
    public double getUnitStepSize() {
        return axisLayout.getUnitStepSize();
    }
    
    public double getZeroTickPosition() {
        return axisLayout.getZeroTickPosition();
    }

    public void redraw(double axisZeroPos) {
        this.axisZeroPos = axisZeroPos;
        drawAxis();
    }
    

    /**
     * Creates and adds child nodes for axis nodes.
     */
    private void drawAxis() {
        
        volatileChildrenContainer.removeAllChildren();
        
        // Lists for collecting tick labels to add (since they must be added after lines are drawn)
        List<StringNode> stringNodes = new LinkedList<StringNode>();
        
        ChildDrawingNode tickLinesContainer = new ChildDrawingNode();
        
        // Axis line
        PathNode axisLine = new PathNode();

        // Tick length and axis position
        double tickLength = 10.0;
        // Tick type 1 flips the tick length to -10, and a negative length adds nothing to the
        // label offset or the height.
        if (model.getTickType() == 1) {
            tickLength *= -1;
        }
        double axisY = 1.0;
        // axisY starts at 1.0 and, when the model places the axis at zero, drops by the other
        // axis's zero tick position; the title follows the same y.
        if (model.isHorAxisAtZero()) {
            axisY -= axisZeroPos;
        }
        titleNode.setScalableOffset(0.5, axisY);
        
        // Draw axis
        axisLine.moveTo(0.0, axisY);
        axisLine.lineTo(1.0, axisY);
        axisLine.setCanScale(false);
        
        // Ticks and labels
        StringNode sn;
        double xpos;
        int i;
        double h1 = 0.0;
        double h2 = 0.0;
        for (i = 0; i < axisLayout.getTickCount() ; i++) {
            xpos = axisLayout.getPosition(i);

            sn = new StringNode(axisLayout.getString(i), 0, 0, getEditor().getTextLayoutModel(), getEditor()); 
            sn.setScalableOffset(xpos, axisY);
            sn.setOffset(sn.getHeight() / 2, 0.5*Math.max(tickLength, 0) + 2.0);
            double ang = 90;
            sn.setRotationAngle(ang);
            h1 = Math.PI * ang / 180;
            // At 90 degrees the sine term is 1 and the cosine term is almost 0, so h2 ends up as
            // the widest label's width.
            h2 = Math.max(h2, Math.sin(h1) * sn.getWidth() + Math.cos(h1) * sn.getHeight());
            stringNodes.add(sn);
            // Grid lines run from 1.0 to 0.0 at each tick, one path node per tick.
            if (model.getTickLines() == 1) {
                PathNode tickNode = addTickLine(tickLinesContainer);
                tickNode.moveTo(xpos, 1.0);
                tickNode.lineTo(xpos, 0.0);
            }
        }
        
        // Store view dimensions
        height = 10.0 + h2 + Math.max(tickLength, 0);
        
        // height is 10 plus the widest label plus any positive tick length; labels 30 and 45 wide
        // with ticks of 10 give 65, and the title is pushed down by that amount.
        titleNode.setOffset(0, height);
        
        // Add axis and string nodes to view component
        volatileChildrenContainer.addChild(tickLinesContainer);
        volatileChildrenContainer.addChild(axisLine);
        for (Iterator<StringNode> it = stringNodes.iterator(); it.hasNext() ; ) {
            volatileChildrenContainer.addChild(it.next());
        }
        
    }
    
    /**
     * Creates a new, isolated tick node and adds it to the container node.
     * @param container The container for the new tick line node.
     * @return The new tick line node.
     */
    private PathNode addTickLine(ChildDrawingNode container) {

        // Each tick line gets its own node drawn in light gray short dashes at medium width.
        Stroke stroke = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);
        
        PathNode tickLine = new PathNode();
        tickLine.setColor(Color.LIGHT_GRAY);
        tickLine.setStroke(stroke);
        container.addChild(tickLine);
        
        return tickLine;
    }
}
