/*
 * Computes shape positions and a drawing size for Venn diagrams of one to five data sets, and
 * wraps each shape with its set's data, name and color in a layout object. One to three sets get
 * circles: either fixed-size circles with a fixed overlap, or circles whose radii grow with the
 * square root of set size and whose center distances are found by bisection so that each pairwise
 * overlap area matches the shared element count. Four and five sets get copies of one ellipse,
 * each rotated and moved, then shifted together so that their common bounding box starts at the
 * origin. Circle layouts go through createCircleDataSetLayout, ellipse layouts through
 * createVennDiagram, and both end in createDataSetLayout. The data set and color lists are read by
 * index, so each must hold at least as many entries as the chosen layout uses.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.math.functions.MathTools;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.solvers.AbstractUnivariateSolver;
import org.apache.commons.math3.analysis.solvers.BisectionSolver;

/**
 * Calculates layouts for up to five data sets: for one data set, a simple circle; for two and three, two or three intersecting circles; for four and five,
 * rotated ellipses. See details in the individual methods.
 * <p>
 * In some cases, the circle sizes are fixed and the Venn diagram is constructed to ensure a certain overlap.
 * </p>
 */
final class VennDiagramLayoutCalculator {
    
    /**
     * Radius of the largest set's circle and of every circle in the fixed layouts; the ellipse
     * size is also derived from it.
     */
    private static final double MAX_RADIUS = 100;
    /**
     * Floor for scaled radii, so tiny sets stay visible; every circle also gets this radius when
     * all sets are empty.
     */
    private static final double MIN_RADIUS = 10;
    /**
     * Smallest depth that circle 3 must reach past the upper 1-2 crossing point when all three
     * sets share elements.
     */
    private static final double MIN_DISTANCE_OVERLAP = 10;
    /**
     * Gap left between the edges of two circles whose sets share no element.
     */
    private static final double EXTRA_DISTANCE_NONOVERLAPPING_CIRCLES = 5;
    /**
     * Width of the lens along the line between centers in the fixed layouts: centers end up 2 *
     * 100 - 40 = 160 apart.
     */
    private static final double FIXED_OVERLAP = 40;
    /**
     * Upper bound on how far the triangle repair shortens the too-long side.
     */
    private static final double MINIMUM_DISTANCE_DIFFERENCE = 20;
    
    /**
     * Width-to-height ratio of the ellipse used for four and five sets.
     */
    private static final double POINTYNESS = 0.4;
    /**
     * About 1.581; scales the ellipse and the four-set offsets together.
     */
    private static final double ELLIPSE_SIZE_FACTOR = Math.sqrt(2.5);
    /**
     * About 2 * 1.581 * 100 = 316.2 high and 0.4 times that, about 126.5, wide.
     */
    public static final double ELLIPSE_HEIGHT = 2 * ELLIPSE_SIZE_FACTOR * MAX_RADIUS;
    public static final double ELLIPSE_WIDTH = POINTYNESS * ELLIPSE_HEIGHT;
    /**
     * Centered on the origin with its long axis vertical, so a rotation turns it in place and a
     * translation then sets its center.
     */
    public static final Shape ELLIPSE = new Ellipse2D.Double(-ELLIPSE_WIDTH / 2, -ELLIPSE_HEIGHT / 2,
            ELLIPSE_WIDTH, ELLIPSE_HEIGHT);

    // Parameters for four groups
    private static final double FOUR_GROUPS_HORIZONTAL_DIST_UPPER_TO_LOWER_BASE = 40;
    /**
     * The base offsets are multiplied by the size factor below, so the four-ellipse arrangement
     * keeps its proportions if the ellipse size changes.
     */
    private static final double FOUR_GROUPS_HORIZONTAL_DIST_LEFT_UPPER_TO_RIGHT_UPPER_BASE = 45;
    private static final double FOUR_GROUPS_VERTICAL_DIST_UPPER_TO_LOWER_BASE = 25;
    
    private static final double FOUR_GROUPS_HORIZONTAL_DIST_UPPER_TO_LOWER =
            FOUR_GROUPS_HORIZONTAL_DIST_UPPER_TO_LOWER_BASE * ELLIPSE_SIZE_FACTOR;
    private static final double FOUR_GROUPS_HORIZONTAL_DIST_LEFT_UPPER_TO_RIGHT_UPPER =
            FOUR_GROUPS_HORIZONTAL_DIST_LEFT_UPPER_TO_RIGHT_UPPER_BASE * ELLIPSE_SIZE_FACTOR;
    private static final double FOUR_GROUPS_VERTICAL_DIST_UPPER_TO_LOWER =
            FOUR_GROUPS_VERTICAL_DIST_UPPER_TO_LOWER_BASE * ELLIPSE_SIZE_FACTOR;
    /**
     * The left-hand ellipses of a pair use the negated angle.
     */
    public static final double FOUR_GROUPS_TILT_DEGREES = 55;

    // Parameters for five groups
    private static final double FIVE_GROUPS_INNER_CIRCLE_RADIUS = ELLIPSE_WIDTH / 2;
    /**
     * Turns the ring of centers slightly relative to the ellipse rotations.
     */
    private static final int FIVE_GROUPS_INNER_CIRCLE_EXTRA_DEGREES = 10;

    private VennDiagramLayoutCalculator() {
    }

    /**
     * Layout for a single data set is just a larger circle.
     */
    static <T extends Named> VennDiagram<T> layoutOneDataSet(VennDiagramDataSet<T> dataSet,
            Color color) {
        // Layout, all widths and heights are the same
        VennDiagramDataSetLayout<T> dataSetLayout = createCircleDataSetLayout(dataSet,
                MAX_RADIUS, MAX_RADIUS, MAX_RADIUS, color);
        
        // Bounds
        return new VennDiagram<T>(Collections.singletonList(dataSetLayout),
                2 * MAX_RADIUS, 2 * MAX_RADIUS);
    }

    /**
     * Layout with two circles where the size of the common area is <em>the same</em> no matter the number of
     * elements in each circle or the number of elements in their intersection.
     */
    static <T extends Named> VennDiagram<T> layoutTwoDataSetsFixedOverlaps(
            List<VennDiagramDataSet<T>> dataSets, List<Color> colors) {
        // Coordinates. The same for all circles
        double x1 = MAX_RADIUS;
        // Center 1 at (100, 100) and center 2 at 100 + 200 - 40 = 260, giving a 360 by 200 canvas.
        double x2 = x1 + 2 * MAX_RADIUS - FIXED_OVERLAP;
        double y1 = MAX_RADIUS;
        double y2 = y1;
        double width = x2 + MAX_RADIUS;
        double height = 2 * MAX_RADIUS;
        
        return layoutTwoDataSets(dataSets, colors,
                x1, y1, MAX_RADIUS,
                x2, y2, MAX_RADIUS,
                width, height);
    }

    /**
     * Layout with three circles where the size of the common area is <em>the same</em> no matter the number of
     * elements in each circle or the number of elements in their intersection.
     */
    static <T extends Named> VennDiagram<T> layoutThreeDataSetsFixedOverlaps(List<VennDiagramDataSet<T>> dataSets, List<Color> colors) {
        
        // Coordinates. The same for all circles
        double x1 = MAX_RADIUS;
        double x2 = x1 + 2 * MAX_RADIUS - FIXED_OVERLAP;
        double x3 = (x1 + x2) / 2;
        double y3 = MAX_RADIUS;
        // The centers form an equilateral triangle of side 160: circle 3 sits 80 to the right of
        // circle 1 and 160 * sqrt(3) / 2, about 138.6, above it, so y1 is about 238.6 and the
        // height about 338.6.
        double y1 = y3 + (Math.sqrt(3) * (2 * MAX_RADIUS - FIXED_OVERLAP)) / 2;
        double y2 = y1;
        double width = x2 + MAX_RADIUS;
        double height = y1 + MAX_RADIUS;
        
        return layoutThreeDataSets(dataSets, colors,
                x1, y1, MAX_RADIUS,
                x2, y2, MAX_RADIUS,
                x3, y3, MAX_RADIUS,
                width, height);
    }

    /**
     * Layout with four data sets where all the ellipses intersect <em>the same</em> no matter the number of
     * elements.
     */
    static <T extends Named> VennDiagram<T> layoutFourDataSetsFixedOverlaps(List<VennDiagramDataSet<T>> dataSets, List<Color> colors) {
        // The shapes are built with negative coordinates, which createVennDiagram removes by
        // moving their bounding box to the origin.
        List<? extends Shape> shapes = createFourDataSetsFixedOverlapsShapes();
        return createVennDiagram(dataSets, shapes, colors);
    }

    /**
     * Arranges two upper ellipses at y = 0 and two lower ones about 39.5 further down and further
     * out: x is about 63.2 and 134.4 for the upper pair, 0 and 197.6 for the lower pair. Ellipses
     * 1 and 3 lean one way, 2 and 4 the other.
     */
    static List<? extends Shape> createFourDataSetsFixedOverlapsShapes() {
        double tiltRightDegrees = FOUR_GROUPS_TILT_DEGREES;
        double tiltLeftDegrees = -tiltRightDegrees;
        
        double x1 = FOUR_GROUPS_HORIZONTAL_DIST_UPPER_TO_LOWER;
        double y1 = 0;
        double x2 = x1 + FOUR_GROUPS_HORIZONTAL_DIST_LEFT_UPPER_TO_RIGHT_UPPER;
        double y2 = y1;
        double x3 = 0;
        double y3 = FOUR_GROUPS_VERTICAL_DIST_UPPER_TO_LOWER;
        double x4 = x2 + FOUR_GROUPS_HORIZONTAL_DIST_UPPER_TO_LOWER;
        double y4 = y3;
        
        // rotateAndMove rotates about the origin and then translates, so each ellipse is centered
        // exactly on the given point.
        Shape shape1 = rotateAndMove(ELLIPSE, x1, y1, tiltLeftDegrees);
        Shape shape2 = rotateAndMove(ELLIPSE, x2, y2, tiltRightDegrees);
        Shape shape3 = rotateAndMove(ELLIPSE, x3, y3, tiltLeftDegrees);
        Shape shape4 = rotateAndMove(ELLIPSE, x4, y4, tiltRightDegrees);
        
        return List.of(shape1, shape2, shape3, shape4);
    }

    /**
     * Layout with five ellipses. Please note that <em>the same</em> intersections are present no matter the number
     * of elements in the ellipses!
     */
    static <T extends Named> VennDiagram<T> layoutFiveDataSetsFixedOverlaps(List<VennDiagramDataSet<T>> dataSets, List<Color> colors) {
        List<? extends Shape> shapes = createFiveDataSetsFixedOverlapsShapes();
        return createVennDiagram(dataSets, shapes, colors);
    }

    /**
     * Integer division is exact here, giving rotations of 0, 72, 144, 216 and 288 degrees. The
     * centers sit at angles 80 degrees behind each rotation, so -80, -8, 64, 136 and 208; for the
     * first ellipse that is about (11.0, -62.3) on the 63.2 circle.
     */
    static List<? extends Shape> createFiveDataSetsFixedOverlapsShapes() {
        int shapeCount = 5;
        List<Shape> shapes = new ArrayList<>(shapeCount);
        for (int shapeIndex = 0; shapeIndex < shapeCount; shapeIndex++) {
            // Ellipses are spread evenly around a small inner circle, each rotated by its angle
            int degrees = (360 * shapeIndex) / shapeCount;
            int innerCircleDegrees = degrees + FIVE_GROUPS_INNER_CIRCLE_EXTRA_DEGREES - 90;
            double innerCircleRadians = Math.toRadians(innerCircleDegrees);
            double ellipseCenterX = Math.cos(innerCircleRadians) * FIVE_GROUPS_INNER_CIRCLE_RADIUS;
            double ellipseCenterY = Math.sin(innerCircleRadians) * FIVE_GROUPS_INNER_CIRCLE_RADIUS;
            Shape shape = rotateAndMove(ELLIPSE, ellipseCenterX, ellipseCenterY, degrees);
            shapes.add(shape);
        }
        return shapes;
    }

    /**
     * Circle areas are proportional to set sizes and the lens area to the intersection size, all
     * on a scale where the largest set fills pi * 100 squared. Example: sizes 100 and 25 sharing
     * 10 give radii 100 and 50 and a target lens of 1000 * pi, about 3141.6, below both caps.
     */
    static <T extends Named> VennDiagram<T> layoutTwoDataSetsOverlapProportionalToSize(List<VennDiagramDataSet<T>> dataSets,
            List<Color> colors) {
        VennDiagramDataSet<T> dataSet1 = dataSets.get(0);
        VennDiagramDataSet<T> dataSet2 = dataSets.get(1);
        Set<T> intersection12 = new HashSet<>(dataSet1.getData());
        intersection12.retainAll(dataSet2.getData());
        
        // Get values
        int set1Size = dataSet1.getData().size();
        int set2Size = dataSet2.getData().size();
        int intersection12Size = intersection12.size();
        
        // Get radius of circles and area of intersection
        double radius1;
        double radius2;
        double intersection12Area;
        int maxSetSize = Math.max(set1Size, set2Size);
        // With all sets empty there is nothing to divide by, so both circles take the minimum
        // radius and cannot share elements, which leads to a distance of 10 + 10 + 5 = 25.
        if (maxSetSize == 0) {
            // All empty
            radius1 = MIN_RADIUS;
            radius2 = MIN_RADIUS;
            intersection12Area = 0;
        } else {
            radius1 = calculateRadius(set1Size, maxSetSize);
            radius2 = calculateRadius(set2Size, maxSetSize);
            intersection12Area = calculateProportionalArea(intersection12Size, maxSetSize);
            // Cap at half the area of each circle
            intersection12Area = Math.min(intersection12Area, (Math.PI * square(radius1)) / 2);
            intersection12Area = Math.min(intersection12Area, (Math.PI * square(radius2)) / 2);
        }
        
        // Get max radius
        double maxRadius = Math.max(radius1, radius2);
        
        // Get distance overlap
        double distance12;
        // An empty intersection would make the bisection target zero, which is reached at every
        // distance from r1 + r2 upward, so the circles are instead placed apart with a fixed gap.
        if (intersection12Size == 0) {
            distance12 = radius1 + radius2 + EXTRA_DISTANCE_NONOVERLAPPING_CIRCLES;
        } else {
            distance12 = distanceBetweenCentersToGetOverlappingArea(radius1, radius2, intersection12Area);
        }
        
        // Calculate coordinates
        double x1 = radius1;
        // Because the distance is at least |r2 - r1|, circle 2's left edge is never below x = 0
        // and its right edge is never left of circle 1's, so x2 + radius2 is the full width.
        double x2 = x1 + distance12;
        double y1 = maxRadius;
        double y2 = y1;
        
        // Find drawing size
        double width = x2 + radius2;
        double height = y1 + maxRadius;
        
        return layoutTwoDataSets(dataSets, colors,
                x1, y1, radius1,
                x2, y2, radius2,
                width, height);
    }

    /**
     * Each call creates a new helper, so the mutable fields below never carry over between
     * layouts.
     */
    static <T extends Named> VennDiagram<T> layoutThreeDataSetsOverlapProportionalToSize(List<VennDiagramDataSet<T>> dataSets, List<Color> colors) {
        return new LayoutThreeDataSetsOverlapProportionalToSize<T>().layout(dataSets, colors);
    }
    
    /**
     * Holds the working coordinates, radii and distances in fields so the helper methods can read
     * and update them in sequence: distances, triangle repair, circles 1 and 2 on a horizontal
     * line, circle 3 from the triangle, an optional triple-overlap correction, then a shift to the
     * origin.
     */
    private static class LayoutThreeDataSetsOverlapProportionalToSize<T extends Named> {

        private double x1;
        private double x2;
        private double y1;
        private double y2;
        private double x3;
        private double y3;
        private double radius1;
        private double radius2;
        private double radius3;
        /**
         * Center-to-center distances for each pair; after the triangle repair they must form a
         * valid triangle before circle 3 can be placed.
         */
        private double distance12;
        private double distance13;
        private double distance23;

        /**
         * The triple intersection is the 1-2 intersection further filtered by set 3; it is only
         * checked for being nonempty.
         */
        public VennDiagram<T> layout(List<VennDiagramDataSet<T>> dataSets, List<Color> colors) {
            VennDiagramDataSet<T> dataSet1 = dataSets.get(0);
            VennDiagramDataSet<T> dataSet2 = dataSets.get(1);
            VennDiagramDataSet<T> dataSet3 = dataSets.get(2);
            
            Set<T> intersection12 = new HashSet<>(dataSet1.getData());
            intersection12.retainAll(dataSet2.getData());
            Set<T> intersection13 = new HashSet<>(dataSet1.getData());
            intersection13.retainAll(dataSet3.getData());
            Set<T> intersection23 = new HashSet<>(dataSet2.getData());
            intersection23.retainAll(dataSet3.getData());
            Set<T> intersection123 = new HashSet<>(dataSet1.getData());
            intersection123.retainAll(dataSet2.getData());
            intersection123.retainAll(dataSet3.getData());
            
            // Get values
            int set1Size = dataSet1.getData().size();
            int set2Size = dataSet2.getData().size();
            int set3Size = dataSet3.getData().size();
            int intersection12Size = intersection12.size();
            int intersection13Size = intersection13.size();
            int intersection23Size = intersection23.size();
            int intersection123Size = intersection123.size();
            
            // Get radius of circles and area of intersection
            double intersection12Area;
            double intersection13Area;
            double intersection23Area;
            // Sizes and areas follow the same scale and caps as the two-set layout.
            int maxSetSize = MathTools.max(set1Size, set2Size, set3Size);
            if (maxSetSize == 0) {
                // All empty
                radius1 = MIN_RADIUS;
                radius2 = MIN_RADIUS;
                radius3 = MIN_RADIUS;
                intersection12Area = 0;
                intersection13Area = 0;
                intersection23Area = 0;
            } else {
                radius1 = calculateRadius(set1Size, maxSetSize);
                radius2 = calculateRadius(set2Size, maxSetSize);
                radius3 = calculateRadius(set3Size, maxSetSize);
                intersection12Area = calculateProportionalArea(intersection12Size, maxSetSize);
                // Cap at half the area of each circle
                intersection12Area = Math.min(intersection12Area, (Math.PI * square(radius1)) / 2);
                intersection12Area = Math.min(intersection12Area, (Math.PI * square(radius2)) / 2);
                intersection13Area = calculateProportionalArea(intersection13Size, maxSetSize);
                intersection13Area = Math.min(intersection13Area, (Math.PI * square(radius1)) / 2);
                intersection13Area = Math.min(intersection13Area, (Math.PI * square(radius3)) / 2);
                intersection23Area = calculateProportionalArea(intersection23Size, maxSetSize);
                intersection23Area = Math.min(intersection23Area, (Math.PI * square(radius2)) / 2);
                intersection23Area = Math.min(intersection23Area, (Math.PI * square(radius3)) / 2);
            }
            
            // Get max radius
            double maxRadius = Math.max(Math.max(radius1, radius2), radius3);
            
            // Get distance overlap
            if (intersection12Size == 0) {
                distance12 = radius1 + radius2 + EXTRA_DISTANCE_NONOVERLAPPING_CIRCLES;
            } else {
                distance12 = distanceBetweenCentersToGetOverlappingArea(radius1, radius2, intersection12Area);
            }
            if (intersection13Size == 0) {
                distance13 = radius1 + radius3 + EXTRA_DISTANCE_NONOVERLAPPING_CIRCLES;
            } else {
                distance13 = distanceBetweenCentersToGetOverlappingArea(radius1, radius3, intersection13Area);
            }
            if (intersection23Size == 0) {
                distance23 = radius2 + radius3 + EXTRA_DISTANCE_NONOVERLAPPING_CIRCLES;
            } else {
                distance23 = distanceBetweenCentersToGetOverlappingArea(radius2, radius3, intersection23Area);
            }
            // Pairwise distances are chosen independently, so together they may not close into a
            // triangle; this must run before circle 3 is placed.
            makeDistancesSatisfyTriangleInequality();
            
            // Calculate coordinates
            x1 = radius1;
            x2 = x1 + distance12;
            // Any starting offset is removed later by adjustCoordinates; this only gives a
            // baseline from which circle 3 is placed above.
            y1 = 3 * maxRadius + EXTRA_DISTANCE_NONOVERLAPPING_CIRCLES;
            y2 = y1;
            calculateCoordinatesForThirdCircle();
            
            // Applying the triangle formula to the radii gives the x offset of the upper point
            // where circles 1 and 2 cross; the square root below gives its height above the
            // baseline.
            double xDistanceCenter1CircleIntersection12 = calculateXDistanceToThirdVertex(distance12, radius1, radius2);
            double xCircleIntersection12 = x1 + xDistanceCenter1CircleIntersection12;
            double yCircleIntersection12 = y1 - Math.sqrt(square(radius1) - square(xDistanceCenter1CircleIntersection12));
            
            double distanceCenter3CircleIntersection12 = Math.hypot(x3 - xCircleIntersection12, y3 - yCircleIntersection12);
            // Approximates how deep circle 3 reaches past that crossing point; positive means the
            // point lies inside circle 3.
            double approximateDistanceOverlap123 = radius3 - distanceCenter3CircleIntersection12;
            // Example: a depth of 4 gives a correction of 6, and all three distances shrink by 6
            // to pull the circles together.
            if (intersection123Size > 0 && approximateDistanceOverlap123 < MIN_DISTANCE_OVERLAP) {
                // Increase overlap by moving circles 1 and 2 closer together and circle 3 downwards
                double correction = MIN_DISTANCE_OVERLAP - approximateDistanceOverlap123;
                distance12 -= correction;
                distance13 -= correction;
                distance23 -= correction;
                // Shrinking all sides by the same amount lowers each side's margin over the other
                // two, so the inequality may fail again and must be rechecked.
                makeDistancesSatisfyTriangleInequality();
                x2 = x1 + distance12;
                calculateCoordinatesForThirdCircle();
            }

            // Subtract minimum x and y from coordinates to position to the origin
            adjustCoordinates();
            
            // Dimensions are given by the outermost circle edges
            return layoutThreeDataSets(dataSets, colors,
                    x1, y1, radius1,
                    x2, y2, radius2,
                    x3, y3, radius3,
                    getMaxX(), getMaxY());
        }
        
        /**
         * Only the first side that is at least the sum of the other two is shortened. Example:
         * 200, 80 and 100 gives 200 >= 180, so distance12 becomes 180 - min(20, 100 / 2) = 160.
         */
        private void makeDistancesSatisfyTriangleInequality() {
            if (distance12 >= distance13 + distance23) {
                distance12 = distance13 + distance23 - Math.min(MINIMUM_DISTANCE_DIFFERENCE,
                        Math.min(distance12, distance23) / 2);
            } else if (distance13 >= distance12 + distance23) {
                distance13 = distance12 + distance23 - Math.min(MINIMUM_DISTANCE_DIFFERENCE,
                        Math.min(distance13, distance23) / 2);
            } else if (distance23 >= distance12 + distance13) {
                distance23 = distance12 + distance13 - Math.min(MINIMUM_DISTANCE_DIFFERENCE,
                        Math.min(distance12, distance13) / 2);
            }
        }

        /**
         * Needs x1 and y1 set and the distances forming a triangle; otherwise square(distance13)
         * is below square(x13) and the square root returns NaN. Circle 3 goes above the baseline
         * because y is subtracted.
         */
        private void calculateCoordinatesForThirdCircle() {
            double x13 = calculateXDistanceToThirdVertex(distance12, distance13, distance23);
            x3 = x1 + x13;
            y3 = y1 - Math.sqrt(square(distance13) - square(x13));
        }

        /**
         * After the shift the smallest left edge and the smallest top edge are both 0, so getMaxX
         * and getMaxY give the drawing width and height.
         */
        private void adjustCoordinates() {
            double minX = Math.min(Math.min(x1 - radius1, x2 - radius2), x3 - radius3);
            double minY = Math.min(Math.min(y1 - radius1, y2 - radius2), y3 - radius3);
            
            x1 -= minX;
            x2 -= minX;
            x3 -= minX;
            y1 -= minY;
            y2 -= minY;
            y3 -= minY;
        }

        private double getMaxX() {
            return Math.max(Math.max(x1 + radius1, x2 + radius2), x3 + radius3);
        }
        
        private double getMaxY() {
            return Math.max(Math.max(y1 + radius1, y2 + radius2), y3 + radius3);
        }

    }

    /**
     * Area grows with set size, so radius grows with its square root. Example: 25 of 100 gives 100
     * * 0.5 = 50; 0.5 of 100 would give about 7.1 and is raised to 10.
     */
    private static double calculateRadius(int setSize, int maxSetSize) {
        if (setSize == maxSetSize) {
            return MAX_RADIUS;
        } else {
            return Math.max(MAX_RADIUS * Math.sqrt(((double) setSize) / maxSetSize),
                    MIN_RADIUS);
        }
    }
    
    /**
     * Returns before dividing, so an empty intersection gives 0 whatever maxSetSize is. Example:
     * 10 of 100 gives 10 * pi * 10000 / 100 = 1000 * pi.
     */
    private static double calculateProportionalArea(int setSize, int maxSetSize) {
        if (setSize == 0) {
            return 0;
        }
        return (((double) setSize * Math.PI * square(MAX_RADIUS)) / maxSetSize);
    }
    
    /**
     * Law of cosines with side 1-2 on the x axis: the third vertex lies this far along it from
     * vertex 1. Example: all sides 160 give (25600 + 25600 - 25600) / 320 = 80.
     */
    private static double calculateXDistanceToThirdVertex(double distance12, double distance13, double distance23) {
        return (square(distance12) + square(distance13) - square(distance23)) / (2 * distance12);
    }
    
    /**
     * The overlap falls from pi times the smaller radius squared at distance |r2 - r1| to zero at
     * r1 + r2, so this interval brackets the root. The evaluation limit is Integer.MAX_VALUE, so
     * the solver's own accuracy ends the search.
     */
    private static double distanceBetweenCentersToGetOverlappingArea(double radius1, double radius2, double area) {
        UnivariateFunction areaCalculation = new DifferenceFromDesiredAreaForOverlappingCirclesFunction(
                radius1, radius2, area);
        AbstractUnivariateSolver solver = new BisectionSolver();
        double lower = Math.abs(radius2 - radius1);
        double max = radius1 + radius2;
        return solver.solve(Integer.MAX_VALUE, areaCalculation, lower, max);
    }

    private static <T extends Named> VennDiagram<T> layoutTwoDataSets(List<VennDiagramDataSet<T>> dataSets,
            List<Color> colors,
            double x1, double y1, double radius1,
            double x2, double y2, double radius2,
            double width, double height) {
        // Data sets
        VennDiagramDataSet<T> dataSet1 = dataSets.get(0);
        // Data sets, colors and coordinates are paired by position: index 0 with the first circle,
        // index 1 with the second.
        VennDiagramDataSet<T> dataSet2 = dataSets.get(1);
        
        // Layouts
        VennDiagramDataSetLayout<T> dataSetLayout1 = createCircleDataSetLayout(dataSet1,
                x1, y1, radius1, colors.get(0));
        VennDiagramDataSetLayout<T> dataSetLayout2 = createCircleDataSetLayout(dataSet2,
                x2, y2, radius2, colors.get(1));
        
        return new VennDiagram<T>(Arrays.asList(dataSetLayout1, dataSetLayout2),
                width, height);
    }
    
    private static <T extends Named> VennDiagram<T> layoutThreeDataSets(List<VennDiagramDataSet<T>> dataSets,
            List<Color> colors,
            double x1, double y1, double radius1,
            double x2, double y2, double radius2,
            double x3, double y3, double radius3,
            double width, double height) {
        // Data sets
        VennDiagramDataSet<T> dataSet1 = dataSets.get(0);
        VennDiagramDataSet<T> dataSet2 = dataSets.get(1);
        // Same positional pairing as the two-set version, with index 2 for the third circle.
        VennDiagramDataSet<T> dataSet3 = dataSets.get(2);
        
        // Layouts
        VennDiagramDataSetLayout<T> dataSetLayout1 = createCircleDataSetLayout(dataSet1,
                x1, y1, radius1, colors.get(0));
        VennDiagramDataSetLayout<T> dataSetLayout2 = createCircleDataSetLayout(dataSet2,
                x2, y2, radius2, colors.get(1));
        VennDiagramDataSetLayout<T> dataSetLayout3 = createCircleDataSetLayout(dataSet3,
                x3, y3, radius3, colors.get(2));
        
        return new VennDiagram<T>(Arrays.asList(dataSetLayout1, dataSetLayout2, dataSetLayout3),
                width, height);
    }
    
    private static <T extends Named> VennDiagramDataSetLayout<T> createCircleDataSetLayout(
            VennDiagramDataSet<T> dataSet, double x, double y, double radius, Color color) {
        // Ellipse2D takes the top-left corner and size, so the center moves back by one radius.
        // Example: center (260, 100) with radius 100 gives the box (160, 0, 200, 200).
        Ellipse2D.Double circle = new Ellipse2D.Double(x - radius, y - radius,
                2 * radius, 2 * radius);
        return createDataSetLayout(dataSet, circle, color);
    }
    
    private static <T extends Named> VennDiagram<T> createVennDiagram(
            List<VennDiagramDataSet<T>> dataSets, List<? extends Shape> unnormalizedShapes,
            List<Color> colors) {
        // Get bounds, pull together around origin
        Rectangle2D bounds = determineBounds(unnormalizedShapes);
        // The width and height are taken from these same bounds, so the moved shapes fit in a box
        // starting at (0, 0).
        List<? extends Shape> movedShapes = moveToOrigin(unnormalizedShapes, bounds);
        
        // Create all data set layouts
        List<VennDiagramDataSetLayout<T>> layouts = new ArrayList<>(dataSets.size());
        // Looping over the data sets means a shorter data list simply leaves extra shapes unused,
        // while the shape and color lists must be at least as long.
        for (int i = 0; i < dataSets.size(); i++) {
            VennDiagramDataSet<T> dataSet = dataSets.get(i);
            Shape shape = movedShapes.get(i);
            Color color = colors.get(i);
            VennDiagramDataSetLayout<T> layout = createDataSetLayout(dataSet, shape, color);
            layouts.add(layout);
        }
        
        // Create VennDiagram
        double width = bounds.getWidth();
        double height = bounds.getHeight();
        return new VennDiagram<T>(layouts, width, height);
    }

    private static <T extends Named> VennDiagramDataSetLayout<T> createDataSetLayout(VennDiagramDataSet<T> dataSet,
            Shape shape, Color color) {
        // Create area from shape
        Area area = new Area(shape);
        
        // Create VennDiagramDataSetLayout
        VennDiagramDataSetLayout.VennDiagramAreaCreator<T> areaCreator = layout -> new VennDiagramArea<T>(dataSet.getData(), area, layout);
        VennDiagramDataSetLayout<T> dataSetLayout = new VennDiagramDataSetLayout<T>(
                dataSet.getName(), areaCreator, color);
        
        return dataSetLayout;
    }

    private static Rectangle2D determineBounds(List<? extends Shape> shapes) {
        // Starting from the infinities lets the first shape's bounds replace them; the only
        // callers here pass four or five shapes.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Shape shape : shapes) {
            Rectangle2D bounds = shape.getBounds2D();
            double curMinX = bounds.getMinX();
            double curMaxX = bounds.getMaxX();
            double curMinY = bounds.getMinY();
            double curMaxY = bounds.getMaxY();
            
            minX = Math.min(minX, curMinX);
            maxX = Math.max(maxX, curMaxX);
            minY = Math.min(minY, curMinY);
            maxY = Math.max(maxY, curMaxY);
        }
        
        double width = maxX - minX;
        double height = maxY - minY;
        return new Rectangle2D.Double(minX, minY, width, height);
    }

    private static List<? extends Shape> moveToOrigin(List<? extends Shape> shapes,
            Rectangle2D bounds) {
        double minX = bounds.getMinX();
        double minY = bounds.getMinY();
        // Shapes already at the origin are returned as the same list; otherwise new transformed
        // copies are returned and the inputs stay unchanged.
        if (minX == 0 && minY == 0) {
            return shapes;
        }

        // Move to origin
        AffineTransform mover = AffineTransform.getTranslateInstance(-minX, -minY);
        List<Shape> result = new ArrayList<>();
        for (Shape shape : shapes) {
            Shape moved = mover.createTransformedShape(shape);
            result.add(moved);
        }
        return result;
    }
    
    /**
     * The function the bisection drives to zero: positive when the centers are too close, since
     * the overlap shrinks as the distance grows.
     */
    public static final class DifferenceFromDesiredAreaForOverlappingCirclesFunction implements UnivariateFunction {
        
        private final double radius1;
        private final double radius2;
        private final double desiredArea;
        
        public DifferenceFromDesiredAreaForOverlappingCirclesFunction(double radius1, double radius2, double desiredArea) {
            this.radius1 = radius1;
            this.radius2 = radius2;
            this.desiredArea = desiredArea;
        }

        @Override
        public double value(double distance) {
            return areaOfTwoOverlappingCircles(radius1, radius2, distance) - desiredArea;
        }
        
    }

    /**
     * Calculates the area of the intersection between two circles with the given radii and the
     * given distance between their centers.
     * @param radius1 The radius of the first circle.
     * @param radius2 The radius of the second circle.
     * @param distance The distance between the centers.
     * @return The area of the overlap.
     */
    static double areaOfTwoOverlappingCircles(double radius1, double radius2, double distance) {
        // Zero radii and containment, including distance 0, are handled first, so the general
        // formula never divides by a zero radius or distance. Example: radii 100 and distance 100
        // give 2 * 10000 * acos(0.5), about 20944, minus sqrt(3e8) / 2, about 8660, so about
        // 12284.
        if (radius1 == 0 || radius2 == 0) {
            // One circle is 0
            return 0;
        } else if (distance <= Math.abs(radius2 - radius1)) {
            // Circles are completely overlapping
            return Math.PI * square(Math.min(radius1, radius2));
        } else if (distance >= radius2 + radius1) {
            // Circles are non-overlapping
            return 0;
        } else {
            // Circle-circle intersection area: the sum of the two circular segments on either side of
            // the common chord. The cosine arguments are clamped to [-1, 1] against rounding errors.
            return (square(radius1) * Math.acos(roundCosValue((square(distance) + square(radius1) - square(radius2)) / (2 * distance * radius1)))) +
                    (square(radius2) * Math.acos(roundCosValue((square(distance) + square(radius2) - square(radius1)) / (2 * distance * radius2)))) -
                    Math.sqrt((-distance + radius1 + radius2) * (distance + radius1 - radius2) * (distance - radius1 + radius2) * (distance + radius1 + radius2)) / 2;
        }
    }

    private static double roundCosValue(double value) {
        // Rounding can push a cosine just past 1, for example 1.0000000002, and acos would then
        // return NaN.
        return roundToInterval(value, -1, 1);
    }

    private static double roundToInterval(double value, double min, double max) {
        // Takes the smaller of value and max, then the larger of that and min.
        return Math.max(Math.min(value, max), min);
    }
    
    private static double square(double value) {
        return value * value;
    }

    static Shape rotateAndMove(Shape baseShape, double x, double y, double degrees) {
        // Rotation comes first and about the origin; translating first would swing the moved
        // center around the origin as well.
        double radians = Math.toRadians(degrees);
        AffineTransform rotator = AffineTransform.getRotateInstance(radians);
        Shape rotated = rotator.createTransformedShape(baseShape);
        AffineTransform mover = AffineTransform.getTranslateInstance(x, y);
        Shape moved = mover.createTransformedShape(rotated);
        return moved;
    }
    
}
