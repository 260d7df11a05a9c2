/*
 * Defines a closed set of dot marker shapes, each a singleton anonymous subclass drawn around the
 * origin of the graphics context, so a caller translates the context to a point before drawing.
 * Both public draw methods swap in the shared thin stroke, delegate to the subclass's
 * drawInternal, then put the caller's stroke back. The label variant draws the marker and then the
 * legend text beside it, except for NONE, which draws nothing. Each instance takes the next value
 * of a static counter as its index, and VALUES lists the instances in that same order once all of
 * them exist.
 */
package com.zalvevio.api.clc.editors.graph;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UIElement for showing different types of dots on curves.
 */
public abstract class DotType {

    /** Static stroke to be used for drawing all dots. */
    public static final Stroke STROKE = new BasicStroke(0.7f);
    
    /**
     * Static fields initialise in textual order, so this is 0 before NONE is built and each
     * constructor bumps it: NONE gets index 0, CROSS 1, and so on up to POINT at 9.
     */
    private static int instanceCount = 0;

    private final String name;
    private final int index;
    /**
     * Half-width of most shapes: a cross, square or circle spans from -4 to +4, 8 pixels in all,
     * and legend text is offset by 4 + 3 = 7 on both axes.
     */
    private static final int BASE_SIZE = 4;
    /**
     * Gives fillOval(-1, -1, 2, 2), a 2-pixel dot on the origin.
     */
    private static final int DOT_SIZE = 1;

    /**
     * Being private, instances can only be created here, so the set of dot types is fixed at these
     * static fields.
     */
    private DotType(String name) {
        this.name = name;
        index = instanceCount++;
    }

    /**
     * Saves the caller's stroke and restores it after drawing so the 0.7-wide stroke does not
     * carry over into later painting; the method is final so subclasses cannot bypass this.
     */
    public final void draw(Graphics2D g) {
        Stroke oldStroke = g.getStroke();
        g.setStroke(STROKE);
        drawInternal(g);
        g.setStroke(oldStroke);
    }
    /**
     * Same stroke handling as the one-argument form, with the legend text passed through to the
     * shape.
     */
    public final void draw(Graphics2D g, String legendString) {
        Stroke oldStroke = g.getStroke();
        g.setStroke(STROKE);
        drawInternal(g, legendString);
        g.setStroke(oldStroke);
    }
    
    protected abstract void drawInternal(Graphics2D g);
    protected abstract void drawInternal(Graphics2D g, String legendString);
    /**
     * Shared by the square, diamond, circle and both triangles to mark the exact centre inside
     * their outlines.
     */
    private static void drawSmallDot(Graphics2D g) {
        g.fillOval(-DOT_SIZE, -DOT_SIZE, DOT_SIZE + 1, DOT_SIZE + 1);
    }
    
    /**
     * The index equals this instance's position in VALUES, so VALUES.get(asInt()) returns the same
     * instance.
     */
    public final int asInt() {
        return index;
    }

    /**
     * Returns the name given to the constructor, such as "Reverse triangle".
     */
    @Override
    public final String toString() {
        return name;
    }

    /** Dot type None. Doesn't draw anything. */
    public static final DotType NONE = new DotType("None") {
        @Override
        public void drawInternal(Graphics2D g) {
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	// do nothing to draw a 'none' string
        }
    };
    
    /** Dot type Cross. Draws a cross dot. */
    public static final DotType CROSS = new DotType("Cross") {
        @Override
        public void drawInternal(Graphics2D g) {
            // Two diagonals, from (-4,-4) to (4,4) and from (-4,4) to (4,-4), form an X.
            g.drawLine(-BASE_SIZE, -BASE_SIZE, BASE_SIZE, BASE_SIZE);
            g.drawLine(-BASE_SIZE, BASE_SIZE, BASE_SIZE, -BASE_SIZE);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	// The text baseline sits at (7, 7), right of and below the 4-pixel half-width of the
        	// marker, so the text does not overlap it; every shape that draws text uses this
        	// offset.
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };
    
    
    /** Dot type Plus. Draws a plus dot. */
    public static final DotType PLUS = new DotType("Plus") {
        @Override
        public void drawInternal(Graphics2D g) {
            g.drawLine(0, -BASE_SIZE, 0, BASE_SIZE);
            g.drawLine(-BASE_SIZE, 0, BASE_SIZE, 0);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };
    
    /** Dot type Square. Draws a square dot. */
    public static final DotType SQUARE = new DotType("Square") {
        @Override
        public void drawInternal(Graphics2D g) {
            // Width and height 2 * 4 = 8 starting at -4, so the outline covers -4..4 on both axes.
            g.drawRect(-BASE_SIZE, -BASE_SIZE, 2 * BASE_SIZE, 2 * BASE_SIZE);
            drawSmallDot(g);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };
    
    /** Dot type Diamond. Draws a diamond-shaped dot. */
    public static final DotType DIAMOND = new DotType("Diamond") {
        @Override
        public void drawInternal(Graphics2D g) {
            // A 45-degree turn makes the square a diamond; the turn is undone before the centre
            // dot so that dot and later drawing use the caller's transform.
            g.rotate(Math.PI / 4d);
            g.drawRect(-BASE_SIZE, -BASE_SIZE, 2 * BASE_SIZE, 2 * BASE_SIZE);
            g.rotate(-Math.PI / 4d);
            drawSmallDot(g);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };
    
    /** Dot type Circle. Draws a circle dot. */
    public static final DotType CIRCLE = new DotType("Circle") {
        @Override
        public void drawInternal(Graphics2D g) {
            g.drawOval(-BASE_SIZE, -BASE_SIZE, 2 * BASE_SIZE, 2 * BASE_SIZE);
            drawSmallDot(g);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };

    /** Dot type Triangle. Draws a triangle dot. */
    public static final DotType TRIANGLE = new DotType("Triangle") {
        @Override
        public void drawInternal(Graphics2D g) {
            // Vertices (-4,3), (4,3) and (0,-3); with y growing downward, as in the default Java2D
            // space, the apex points up.
            g.drawPolygon(
                    new int[] {-BASE_SIZE, BASE_SIZE, 0},
                    new int[] {BASE_SIZE - 1, BASE_SIZE - 1, -BASE_SIZE + 1},
                    3);
            drawSmallDot(g);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };
    
    /** Dot type Reverse Triangle. Draws a reverse triangle dot. */
    public static final DotType REVERSE_TRIANGLE = new DotType("Reverse triangle") {
        @Override
        public void drawInternal(Graphics2D g) {
            // A half turn flips the triangle so the apex points down; rotating back by -PI
            // restores the transform before the centre dot.
            g.rotate(Math.PI);
            g.drawPolygon(
                    new int[] {-BASE_SIZE, BASE_SIZE, 0},
                    new int[] {BASE_SIZE - 1, BASE_SIZE - 1, -BASE_SIZE + 1},
                    3);
            g.rotate(-Math.PI);
            drawSmallDot(g);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };
    
    /** Dot type Dot. Draws a dot. */
    public static final DotType DOT = new DotType("Dot") {
        @Override
        public void drawInternal(Graphics2D g) {
            // Filled counterpart of CIRCLE with the same 8-pixel diameter.
            g.fillOval(-BASE_SIZE, -BASE_SIZE, 2 * BASE_SIZE, 2 * BASE_SIZE);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };
    
    /** Dot type Point. Draws a point dot. */
    public static final DotType POINT = new DotType("Point") {
        @Override
        public void drawInternal(Graphics2D g) {
            // The same 2-pixel fill as drawSmallDot, drawn with no outline around it.
            g.fillOval(-DOT_SIZE, -DOT_SIZE, DOT_SIZE + 1, DOT_SIZE + 1);
        }
        
        @Override
        protected void drawInternal(Graphics2D g, String legendString) {
        	drawInternal(g);
        	g.drawString(legendString, BASE_SIZE + 3, BASE_SIZE + 3);
        }
    };

    /**
     * Unmodifiable, so callers cannot reorder it and break the match between asInt and list
     * position.
     */
    public static final List<DotType> VALUES;
    
    static {
        // Runs after every instance above has been built, so instanceCount is 10 here and sizes
        // the list exactly; the add order must follow the declaration order for asInt to equal the
        // list index.
        List<DotType> temp = new ArrayList<DotType>(instanceCount);
        temp.add(NONE);
        temp.add(CROSS);
        temp.add(PLUS);
        temp.add(SQUARE);
        temp.add(DIAMOND);
        temp.add(CIRCLE);
        temp.add(TRIANGLE);
        temp.add(REVERSE_TRIANGLE);
        temp.add(DOT);
        temp.add(POINT);
        VALUES = Collections.unmodifiableList(temp);
    }
    
}
