package com.zalvevio.api.clc.math;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * The tool is used to calculate the center of mass for filled {@link Shape}s.
 *
 */
public final class CenterOfMassTool {

    private CenterOfMassTool() {

    }

    /**
     * Calculate the center of mass of a {@link Shape}.
     * 
     * @param shape Shape to find the center of mass for
     * @return centre of mass
     */
    public static Point2D calculateCenterOfMass(Shape shape) {
        return CenterOfMassTool.calculateCenterOfMass(CenterOfMassTool.shapeToPointList(shape));
    }
    
    /**
     * Curve segments add their control points as polygon vertices, so curved outlines are
     * approximated by their control polygon rather than flattened.
     */
    private static ArrayList<Point2D> shapeToPointList(Shape shape) {
        ArrayList<Point2D> list = new ArrayList<>();
        // A null transform keeps the coordinates in the shape's own user space.
        PathIterator iter = shape.getPathIterator(null);

        int moveIndex = -1;
        int shapeIndex = 0;
        while (!iter.isDone()) {
            double[] coords = new double[6];
            int type = iter.currentSegment(coords);
            switch (type) {
                case PathIterator.SEG_CUBICTO:
                    list.add(new Point2D.Double(coords[0], coords[1]));
                    list.add(new Point2D.Double(coords[2], coords[3]));
                    list.add(new Point2D.Double(coords[4], coords[5]));
                    break;
                case PathIterator.SEG_QUADTO:
                    list.add(new Point2D.Double(coords[0], coords[1]));
                    list.add(new Point2D.Double(coords[2], coords[3]));
                    break;
                case PathIterator.SEG_LINETO:
                    list.add(new Point2D.Double(coords[0], coords[1]));
                    break;
                case PathIterator.SEG_MOVETO:
                    list.add(new Point2D.Double(coords[0], coords[1]));
                    moveIndex = shapeIndex;
                    break;
                case PathIterator.SEG_CLOSE:
                    if (0 <= moveIndex) {
                        // Repeating the start point adds a zero-length edge whose cross term is
                        // zero, so the sums are unchanged.
                        list.add(list.get(moveIndex));
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown path segment type: " + type);
            }
            iter.next();
            ++shapeIndex;
        }

        return list;
    }

    /**
     * Calculate the center of mass of a list of {@link Point2D}.
     *
     * @param poly List of {@link Point2D}
     * @return Center of mass of the list {@code poly}
     */
    public static Point2D calculateCenterOfMass(ArrayList<Point2D> poly) {
        double cx = 0, cy = 0;
        double area = calculateSignedPolygonArea(poly);
        double temp = 0;
        // Shoelace centroid: Cx = sum of (xi + xnext) * cross / (6A). For the unit square
        // (0,0),(1,0),(1,1),(0,1), cx = cy = 3 and the area is 1, giving (0.5, 0.5).
        for (int i = 0; i < poly.size(); i++) {
            // The modulo wraps the last vertex to the first, closing the polygon without a
            // repeated point.
            int nexti = (i + 1) % poly.size();
            temp = poly.get(i).getX() * poly.get(nexti).getY() - poly.get(nexti).getX() * poly.get(i).getY();
            cx += (poly.get(i).getX() + poly.get(nexti).getX()) * temp;
            cy += (poly.get(i).getY() + poly.get(nexti).getY()) * temp;
        }
        // The signed area keeps orientation: clockwise input negates both the area and the sums,
        // so the centroid is unchanged. Zero area, as with an empty list, gives infinite or NaN
        // coordinates.
        double scale = 1.0 / (6.0 * area);
        return new Point2D.Double(scale * cx, scale * cy);
    }

    /**
     * Calculate the signed area of a polygon.
     *
     * @param poly List of {@link Point2D}s describing the polygon
     * @return Signed area of the polygon
     */
    private static double calculateSignedPolygonArea(ArrayList<Point2D> poly) {
        // Signed shoelace sum; the unit square above gives 1.0, and reversing its vertex order
        // gives -1.0.
        double sum = 0.0;
        for (int i = 0; i < poly.size(); i++) {
            int nexti = (i + 1) % poly.size();
            sum = sum + poly.get(i).getX() * poly.get(nexti).getY() - poly.get(nexti).getX() * poly.get(i).getY();
        }
        return 0.5 * sum;
    }
}
