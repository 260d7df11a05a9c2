/*
 * Keeps a fixed registry of simple named shapes for legends and similar marks, each built centred
 * on the origin with size as its half extent. The entry list is declared before the static block,
 * so by the time the block runs it can fill the name list and the name-to-entry map in list order.
 * Lookups by name go through the map and give null for a name it lacks. Most shapes draw as a fill
 * in the current colour with a darker outline; Circle draws only a thick outline, and None draws
 * and highlights nothing.
 */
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
 * Tools to use with shapes.
 */
public final class ShapesTools {

    // Not to be instantiated.
    private ShapesTools() {
    }
    // Basic shapes that can be used in legends etc.

    private static final List<ShapeEntry> SHAPE_ENTRIES = CreateList.of(new None(), new Box(), new Dot(), new Circle(), new Diamond(), new Triangle(), new Star(),
        new Pentagon(), new Rectangle());
    /**
     * Same order as SHAPE_ENTRIES; the nine names are distinct, so this list and the map each end
     * with nine entries.
     */
    private static final List<String> SHAPE_NAMES = new ArrayList<String>();
    private static final Map<String, ShapeEntry> NAMES_TO_SHAPE_ENTRIES = new HashMap<String, ShapeEntry>();
    static {
        for (ShapeEntry shapeEntry : SHAPE_ENTRIES) {
            NAMES_TO_SHAPE_ENTRIES.put(shapeEntry.getName(), shapeEntry);
            SHAPE_NAMES.add(shapeEntry.getName());
        }
    }

    /**
     * Interface for a shape entry describing a simple shape to be used in legends etc.
     */
    public interface ShapeEntry {
        /**
         * Get the name of the shape.
         */
        public String getName();

        /**
         * Get the shape, centred at 0,0, with a half side or half diagonal of size.
         */
        public Shape getShape(float size);

        /**
         * Highlight the shape at 0,0 with a half side or half diagonal of size.
         */
        public void highlight(Graphics2D g, float size);

        /**
         * Draw the shape at 0,0 with a half side or half diagonal of size.
         */
        public void draw(Graphics2D g, float size);
    }

    /**
     * Read-only view over the shared list, so callers cannot reorder or change the registry
     * through it.
     */
    public static List<ShapeEntry> getShapeEntries() {
        return Collections.unmodifiableList(SHAPE_ENTRIES);
    }

    public static List<String> getShapeNames() {
        return Collections.unmodifiableList(SHAPE_NAMES);
    }

    /**
     * Returns null for any name the map lacks, including null.
     */
    public static ShapeEntry getShapeEntry(String name) {
        return NAMES_TO_SHAPE_ENTRIES.get(name);
    }

    /**
     * Implementation of the shape-entry to make it easier to create new ones.
     */
    private static abstract class AbstractShapeEntry implements ShapeEntry {

        public void highlight(Graphics2D g, float size) {
            HighlightTools.highlight(g, getShape(size));
        }

        /**
         * The fill uses the caller's colour and the outline uses its darker() variant; the colour
         * is put back afterwards so later drawing by the caller is unaffected.
         */
        public void draw(Graphics2D g, float size) {
            Shape ellpse = getShape(size);
            g.fill(getShape(size));
            Color c = g.getColor();
            g.setColor(c.darker());
            g.draw(ellpse);
            g.setColor(c);
        }
    }

    private static class None extends AbstractShapeEntry {

        public String getName() {
            return "None";
        }

        public Shape getShape(float size) {
            // An empty rectangle at the origin, so the entry has a shape yet covers no area.
            return new Rectangle2D.Float(0, 0, 0, 0);
        }

        @Override
        public void draw(Graphics2D g, float size) {
        }

        @Override
        public void highlight(Graphics2D g, float size) {
        }
    }

    private static class Box extends AbstractShapeEntry {

        public String getName() {
            return "Box";
        }

        /**
         * Square from -size to size on both axes; size 3 gives a 6 by 6 box.
         */
        public Shape getShape(float size) {
            final GeneralPath rect = new GeneralPath();
            rect.moveTo(-size, -size);
            rect.lineTo(-size, size);
            rect.lineTo(size, size);
            rect.lineTo(size, -size);
            rect.closePath();
            return rect;
        }
    }

    private static class Circle extends AbstractShapeEntry {

        public String getName() {
            return "Circle";
        }

        public Shape getShape(float size) {
            return new Ellipse2D.Float(-size, -size, size * 2, size * 2);
        }

        /**
         * Outline only, with a stroke 0.3 times size wide (size 10 gives a 3-unit stroke); the
         * caller's stroke is restored afterwards.
         */
        @Override
        public void draw(Graphics2D g, float size) {
            Stroke s = g.getStroke();
            g.setStroke(new BasicStroke(size * 0.3f));
            g.draw(getShape(size));
            g.setStroke(s);
        }

        @Override
        public void highlight(Graphics2D g, float size) {
            // Passes the same stroke width as draw so the highlight matches the drawn ring.
            HighlightTools.highlight(g, HighlightTools.HIGHLIGHT_COLOR, getShape(size), size * 0.3f);
        }
    }

    private static class Diamond extends AbstractShapeEntry {

        public String getName() {
            return "Diamond";
        }

        /**
         * Corners lie on the axes at distance size, so the diamond is 2*size wide and tall.
         */
        public Shape getShape(float size) {
            final GeneralPath rect = new GeneralPath();
            rect.moveTo(0, -size);
            rect.lineTo(size, 0);
            rect.lineTo(0, size);
            rect.lineTo(-size, 0);
            rect.closePath();
            return rect;
        }
    }

    private static class Dot extends AbstractShapeEntry {

        public String getName() {
            return "Dot";
        }

        /**
         * Same ellipse as Circle, but drawn through the inherited fill-and-outline path, so it is
         * solid.
         */
        public Shape getShape(float size) {
            return new Ellipse2D.Float(-size, -size, size * 2, size * 2);
        }
    }

    private static class Triangle extends AbstractShapeEntry {

        public String getName() {
            return "Triangle";
        }

        /**
         * Points right: tip at (size, 0), vertical base at x = -size running from -size to size.
         */
        public Shape getShape(float size) {
            final GeneralPath triangle = new GeneralPath();
            triangle.moveTo(size, 0);
            triangle.lineTo(-size, -size);
            triangle.lineTo(-size, size);
            triangle.closePath();
            return triangle;
        }
    }

    private static class Star extends AbstractShapeEntry {

        public String getName() {
            return "Star";
        }

        /**
         * Tips sit on the four axes at distance size, with inner corners at (±fs, ±fs). For size
         * 10: ds = 1, es = 9, fs = 2.5, so the path runs from the top tip (0,-10) to (1,-9), in to
         * (2.5,-2.5), out to (9,-1), then to the right tip (10,0), and so on around.
         */
        public Shape getShape(float size) {
            final float hidden = 0.1f;
            final float reengage = 0.25f;
            final float ds = hidden * size;
            final float es = size - hidden * size;
            final float fs = reengage * size;
            final GeneralPath fivePointStar = new GeneralPath();
            fivePointStar.moveTo(0, -size);
            fivePointStar.lineTo(ds, -es);
            fivePointStar.lineTo(fs, -fs);
            fivePointStar.lineTo(es, -ds);
            fivePointStar.lineTo(size, 0);
            fivePointStar.lineTo(es, ds);
            fivePointStar.lineTo(fs, fs);
            fivePointStar.lineTo(ds, es);
            fivePointStar.lineTo(0, size);
            fivePointStar.lineTo(-ds, es);
            fivePointStar.lineTo(-fs, fs);
            fivePointStar.lineTo(-es, ds);
            fivePointStar.lineTo(-size, 0);
            fivePointStar.lineTo(-es, -ds);
            fivePointStar.lineTo(-fs, -fs);
            fivePointStar.lineTo(-ds, -es);
            fivePointStar.closePath();
            return fivePointStar;
        }
    }

    private static class Rectangle extends AbstractShapeEntry {

        public String getName() {
            return "Rectangle";
        }

        /**
         * Twice as wide as tall: x spans -size to size and y spans -size/2 to size/2; size 4 gives
         * 8 by 4.
         */
        public Shape getShape(float size) {
            final GeneralPath rect = new GeneralPath();
            rect.moveTo(-size, size * 0.5);
            rect.lineTo(size, size * 0.5);
            rect.lineTo(size, -size * 0.5);
            rect.lineTo(-size, -size * 0.5);
            rect.closePath();
            return rect;
        }
    }

    private static class Pentagon extends AbstractShapeEntry {

        public String getName() {
            return "Pentagon";
        }

        /**
         * Five corners on a circle of radius size at 0, ±72 and ±144 degrees, starting at (size,
         * 0). For size 10 they come to about (10,0), (3.09,-9.51), (-8.09,-5.88), (-8.09,5.88) and
         * (3.09,9.51).
         */
        public Shape getShape(float size) {
            final GeneralPath pentago = new GeneralPath();
            final double offSet = Math.PI * 2.0 / 5.0;
            final double ca = Math.cos(offSet), ca2 = Math.cos(offSet * 2.0), sa = Math.sin(offSet), sa2 = Math.sin(offSet * 2.0);
            pentago.moveTo(size, 0);
            pentago.lineTo(size * ca, -size * sa);
            pentago.lineTo(size * ca2, -size * sa2);
            pentago.lineTo(size * ca2, size * sa2);
            pentago.lineTo(size * ca, size * sa);
            pentago.closePath();
            return pentago;
        }
    }

    /**
     * Rotates about the origin by angle in radians, which suits these origin-centred shapes.
     */
    private static Shape rotateShape(Shape s, double angle) {
        final AffineTransform transform = new AffineTransform();
        transform.rotate(angle);
        return transform.createTransformedShape(s);
    }
}
