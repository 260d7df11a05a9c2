package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.graphics.components.HighlightTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tools for drawing shapes.
 */
public final class ShapesTools {
    private ShapesTools() {

    }

    /** No shape (an empty rectangle). */
    public static final String NONE = "None";
    /** A box's side is twice as long as its radius. */
    public static final String BOX = "Box";
    /** A dot's radius equals its radius. */
    public static final String DOT = "Dot";
    /** A circle's radius equals its radius. */
    public static final String CIRCLE = "Circle";
    /** Diamond shape. */
    public static final String DIAMOND = "Diamond";
    /** Triangle shape. */
    public static final String TRIANGLE = "Triangle";
    /** The star's outer radius is its radius. The inner radius is a fraction of that. */
    public static final String STAR = "Star";
    /** Pentagon shape. */
    public static final String PENTAGON = "Pentagon";
    /** A rectangle's long side is twice as long as its radius. */
    public static final String RECTANGLE = "Rectangle";

    /**
     * The order of this list sets the order of getShapeEntries and getShapeNames, and so the order
     * in shape menus. Each entry is a single shared instance with no state, so it can serve any
     * number of callers.
     */
    private static final List<ShapeEntry> SHAPE_ENTRIES = CreateList.of(
            new None(),
            new Box(),
            new Dot(),
            new Circle(),
            new Diamond(),
            new Triangle(),
            new Star(),
            new Pentagon(),
            new Rectangle());

    /** Shape names */
    private static final List<String> SHAPE_NAMES = new ArrayList<String>();

    /**
     * Lookup is by exact name and is case-sensitive. Names must stay distinct: a duplicate would
     * replace the earlier entry here, while SHAPE_NAMES would list the name twice.
     */
    private static final Map<String, ShapeEntry> NAMES_TO_SHAPE_ENTRIES = new HashMap<String, ShapeEntry>();

    static {
        // Static blocks run in textual order, so SHAPE_ENTRIES and both collections must be
        // declared above this block. Filling the name list and the map in one loop keeps them in
        // step.
        for (ShapeEntry se : SHAPE_ENTRIES) {
            NAMES_TO_SHAPE_ENTRIES.put(se.getName(), se);
            SHAPE_NAMES.add(se.getName());
        }
    }

    /**
     * Interface for shape drawers.
     */
    public interface ShapeEntry {

        /** Name (for menus etc) */
        String getName();

        /**
         * Get the shape, centered at the origin.
         * 
         * @param radius
         *            the radius of the shape
         */
        public abstract Shape getShape(float radius);

        /**
         * Draw a highlight of the shape.
         * 
         * @param g2d
         * @param radius
         */
        public abstract void highlight(Graphics2D g2d, float radius);

        /**
         * Draw the shape.
         * 
         * @param g2d
         *            the graphics to draw into
         * @param radius
         *            the radius of the shape
         */
        public abstract void draw(Graphics2D g2d, float radius);
    }

    /**
     * By default a shape is filled and then outlined in a darker shade of the current color.
     * Subclasses override draw or highlight where that does not fit.
     */
    private abstract static class AbstractShapeEntry implements ShapeEntry {

        public void highlight(Graphics2D g2d, float radius) {
            HighlightTools.highlight(g2d, getShape(radius));

        }

        public void draw(Graphics2D g2d, float radius) {
            Shape shape = getShape(radius);
            g2d.fill(getShape(radius));
            // The caller's color is restored afterwards, so the Graphics2D is left as it was
            // found.
            Color orgColor = g2d.getColor();
            g2d.setColor(orgColor.darker());
            g2d.draw(shape);
            g2d.setColor(orgColor);
        }

    }

    /**
     * An empty rectangle at the origin, so callers that ask for bounds get a zero-size shape
     * instead of null. Drawing and highlighting do nothing.
     */
    private static class None extends AbstractShapeEntry {

        private None() {

        }

        public String getName() {
            return NONE;
        }

        public Shape getShape(float radius) {
            return new Rectangle2D.Float(0, 0, 0, 0);
        }

        public void draw(Graphics2D g2d, float radius) {

        }

        public void highlight(Graphics2D g2d, float radius) {
        }

    }

    /**
     * Shape for box; radius is half the side.
     */
    private static class Box extends AbstractShapeEntry {

        private Box() {
        }

        public String getName() {
            return BOX;
        }

        /**
         * A square from (-radius, -radius) to (radius, radius); radius 5 gives a side of 10.
         */
        public Shape getShape(float radius) {
            GeneralPath gp = new GeneralPath();
            gp.moveTo(-radius, -radius);
            gp.lineTo(-radius, radius);
            gp.lineTo(radius, radius);
            gp.lineTo(radius, -radius);
            gp.closePath();

            return gp;
        }

    }

    /**
     * Shape for dot.
     */
    private static class Dot extends AbstractShapeEntry {

        private Dot() {

        }

        public String getName() {
            return DOT;
        }

        public Shape getShape(float radius) {

            // A filled disc of diameter 2 * radius, using the inherited fill and outline.
            return new Ellipse2D.Float(-radius, -radius, 2 * radius, 2 * radius);

        }

    }

    /**
     * Shape for circle.
     * 
     */
    private static class Circle extends AbstractShapeEntry {

        private Circle() {
        }

        public String getName() {
            return CIRCLE;
        }

        public Shape getShape(float radius) {

            return new Ellipse2D.Float(-radius, -radius, 2 * radius, 2 * radius);

        }

        /**
         * A circle is drawn as a ring only, with no fill. The stroke is 30% of the radius: radius
         * 10 gives a 3-unit stroke centred on the path, so it reaches 1.5 units past the radius.
         */
        public void draw(Graphics2D g2d, float radius) {
            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke(new BasicStroke(radius * 0.3f));
            g2d.draw(getShape(radius));
            // Restoring the stroke keeps the wide ring stroke from leaking into later drawing.
            g2d.setStroke(oldStroke);
        }

        public void highlight(Graphics2D g2d, float radius) {
            // The highlight uses the same width as the ring, so the highlight covers what draw
            // painted.
            HighlightTools.highlight(g2d, HighlightTools.HIGHLIGHT_COLOR, getShape(radius),
                    radius * 0.3f);

        }

    }

    /** Shape for a diamond. */
    private static class Diamond extends AbstractShapeEntry {

        private Diamond() {

        } 

        public String getName() {
            return DIAMOND;
        }

        /**
         * Corners lie on the axes at distance radius, so width and height are both 2 * radius.
         */
        public Shape getShape(float radius) {
            GeneralPath gp = new GeneralPath();
            gp.moveTo(0, -radius);
            gp.lineTo(+radius, 0);
            gp.lineTo(0, radius);
            gp.lineTo(-radius, 0);
            gp.closePath();

            return gp;
        }


    }

    /**
     * Draw triangle.
     *  
     */
    private static class Triangle extends AbstractShapeEntry {

        private Triangle() {

        } 

        public String getName() {
            return TRIANGLE;
        }

        /**
         * The triangle points right, with its tip at (radius, 0) and its base on x = -radius from
         * y = -radius to y = radius. Its bounding box is 2 * radius square.
         */
        public Shape getShape(float radius) {
            GeneralPath gp = new GeneralPath();
            gp.moveTo(radius, 0);
            gp.lineTo(-radius, -radius);
            gp.lineTo(-radius, radius);
            gp.closePath();

            return gp;
        }
    }

    /**
     * Draw a star. The outer diameter is twice as large as its radius. The inside diameter is only
     * a fraction of that
     */
    private static class Star extends AbstractShapeEntry {

        private Star() {

        } 

        public String getName() {
            return STAR;
        }

        /**
         * A four-pointed star with its tips on the axes at distance radius. For radius 20: tipR =
         * 2 and aTipR = 18, so each tip is 4 units wide at 2 units in. baseR = 5 places the inner
         * corners at about 7.1 from the centre. The path runs clockwise on screen, from the top
         * tip through right, bottom and left.
         */
        public Shape getShape(float radius) {
            float tipFatness = 0.1f;
            float baseFatness = 0.25f;
            float tipR = tipFatness * radius;
            float aTipR = radius - tipFatness * radius;
            float baseR = baseFatness * radius;

            GeneralPath gp = new GeneralPath();
            gp.moveTo(0, -radius);
            gp.lineTo(+tipR, -aTipR);
            gp.lineTo(+baseR, -baseR);
            gp.lineTo(+aTipR, -tipR);

            gp.lineTo(+radius, 0);

            gp.lineTo(+aTipR, +tipR);
            gp.lineTo(+baseR, +baseR);
            gp.lineTo(+tipR, +aTipR);

            gp.lineTo(0, +radius);

            gp.lineTo(-tipR, +aTipR);
            gp.lineTo(-baseR, +baseR);
            gp.lineTo(-aTipR, +tipR);

            gp.lineTo(-radius, 0);

            gp.lineTo(-aTipR, -tipR);
            gp.lineTo(-baseR, -baseR);
            gp.lineTo(-tipR, -aTipR);

            gp.closePath();
            return gp;
        }

    }

    /** Shape for a pentagon. */
    private static class Pentagon extends AbstractShapeEntry {
        private Pentagon() {
        }

        public String getName() {
            return PENTAGON;
        }

        /**
         * The vertices sit at 0, 72, 144, 216 and 288 degrees, starting with the point at (radius,
         * 0); closePath supplies the fifth edge. The left side is a vertical edge at x = cos(144°)
         * * radius ≈ -0.809 * radius. The shape is therefore 1.809 * radius wide and not centred
         * in its bounding box.
         */
        public Shape getShape(float radius) {
            GeneralPath gp = new GeneralPath();
            double c1 = Math.cos(1 * 2 * Math.PI / 5);
            double c2 = Math.cos(2 * 2 * Math.PI / 5);
            double s1 = Math.sin(1 * 2 * Math.PI / 5);
            double s2 = Math.sin(2 * 2 * Math.PI / 5);

            gp.moveTo(radius, 0);
            gp.lineTo((float) (c1 * radius), (float) (-s1 * radius));
            gp.lineTo((float) (c2 * radius), (float) (-s2 * radius));
            gp.lineTo((float) (c2 * radius), (float) (+s2 * radius));
            gp.lineTo((float) (c1 * radius), (float) (s1 * radius));

            gp.closePath();
            return gp;
        }

       
    }

    /** Shape for a rectangle (horizontal). */
    private static class Rectangle extends AbstractShapeEntry {
        private Rectangle() {
        }

        public String getName() {
            return RECTANGLE;
        }

        /**
         * A horizontal rectangle 2 * radius wide and radius high; radius 10 gives 20 by 10.
         */
        public Shape getShape(float radius) {
            GeneralPath gp = new GeneralPath();
            gp.moveTo(-radius, radius * 0.5);
            gp.lineTo(radius, radius * 0.5);
            gp.lineTo(radius, -radius * 0.5);
            gp.lineTo(-radius, -radius * 0.5);
            gp.closePath();

            return gp;
        }

    }

    /**
     * Get the shape entries
     * 
     * @return list of shape entries (see {@link #SHAPE_NAMES})
     */
    public static List<ShapeEntry> getShapeEntries() {
        // A read-only view: callers cannot add, remove or reorder the registered shapes.
        return Collections.unmodifiableList(SHAPE_ENTRIES);

    }

    /**
     * Get the names of the shapes
     * 
     * @return list of names
     */
    public static List<String> getShapeNames() {
        return Collections.unmodifiableList(SHAPE_NAMES);
    }

    /**
     * Returns null for any name that is not one of the registered constants.
     */
    public static ShapeEntry getShapeEntry(String name) {
        return NAMES_TO_SHAPE_ENTRIES.get(name);
    }

    private static Shape rotateShape(Shape shape, double rotation) {
        AffineTransform rotater = new AffineTransform();
        rotater.rotate(rotation);
        return rotater.createTransformedShape(shape);

    }

}
