/*
 * Computes a two-dimensional layout of an RNA secondary structure by placing loops and the link as
 * circles joined by straight stems. prioritizeLoopsAndLinkForLayout orders the loops and the link
 * best-first by size and records in seedStems the stem through which each one is reached.
 * getLayout then walks that order, so each element's seed is always placed before it. For each
 * element it asks the seed loop's LoopDrawingInfoProxy.addStem for a stem direction that points
 * into the widest open space, and it places the stem and the element along that direction. Loop
 * geometry is first held in proxies that collect stem start angles. The proxies are replaced by
 * real drawing infos only after every element is placed, and the finished result is cached in
 * layout.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.base.util.SortedCollection;
import com.zalvevio.api.base.util.TreeSortedCollection;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlaneLayoutTools;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureCursor;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElementTools;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLinkElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLoopElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureStemElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout of secondary structure where stems lines are aimed at to maximize open
 * angle for other stem lines.
 */
public final class VectorRnaSecondaryStructureLayouter implements RnaSecondaryStructureLayouter {

    private static final double TWO_PI = 2 * Math.PI;

    /**
     * Returns its argument unchanged; it only wraps the constant strings below.
     */
    private static String id(String s) {
        return s;
    }

    public static final String ID = id("VectorRnaSecondaryStructureLayouter");
    public static final String DESCRIPTION = id("Rotate stems to minimize overlap");
    public static final String UI_NAME = id("Auto");

    /**
     * Tolerance used in addStem to decide whether an open-space span equals a full turn.
     */
    private static final double EPSILON = 1e-10;
    /**
     * Width across a stem, used as the chord length where a stem meets a circle; the sagitta
     * formulas below hardcode half of it as 1.
     */
    static final double STEM_SPACE = 2.0;


    /**
     * Ranks elements by getSize() plus their unit count; elements with equal totals compare as
     * equal.
     */
    private static final Comparator<RnaSecondaryStructureElement> SIZE_COMPARATOR = new Comparator<RnaSecondaryStructureElement>() {

        public int compare(RnaSecondaryStructureElement elm1, RnaSecondaryStructureElement elm2) {
            // Element size plus the number of its units
            return elm1.getSize() + elm1.getUnits().size() - (elm2.getSize() + elm2.getUnits().size());
        }
    };

    private final RnaSecondaryStructure structure;
    /**
     * Filled by prioritizeLoopsAndLinkForLayout and read by getLayout; maps each ordered element
     * except the first to the stem that connects it to an element placed earlier.
     */
    private final Map<RnaSecondaryStructureElement, RnaSecondaryStructureStemElement> seedStems = new HashMap<RnaSecondaryStructureElement, RnaSecondaryStructureStemElement>();
    /**
     * Null until getLayout first builds the layout, then reused on every later call.
     */
    private RnaSecondaryStructureDrawingInfo layout;

    public VectorRnaSecondaryStructureLayouter(RnaSecondaryStructure structure) {

        this.structure = structure;
    }

    /**
     * Orders the loops and the link for layout. The largest loop or link comes
     * first; after that, the largest element reachable through a stem from the
     * elements already ordered is taken next. The stem through which each
     * element is reached is recorded as its seed stem.
     */
    List<RnaSecondaryStructureElement> prioritizeLoopsAndLinkForLayout(RnaSecondaryStructure structure) {


        // Starts from the link, and a loop replaces it only if it is strictly larger, so on a tie
        // the link or the earlier loop is kept.
        RnaSecondaryStructureElement largestLoopOrLink = structure.getLink();
        List<RnaSecondaryStructureLoopElement> loops = structure.getLoops();
        for (Iterator<RnaSecondaryStructureLoopElement> it = loops.iterator(); it.hasNext();) {
            RnaSecondaryStructureLoopElement loop = it.next();
            if (SIZE_COMPARATOR.compare(largestLoopOrLink, loop) < 0)
                largestLoopOrLink = loop;
        }

        // Insertion order records the order of choice, and the set also answers whether an element
        // is already ordered.
        Set<RnaSecondaryStructureElement> prioritizedElements = new LinkedHashSet<RnaSecondaryStructureElement>(1 + structure.getLoops().size());

        prioritizedElements.add(largestLoopOrLink);
        SortedCollection<RnaSecondaryStructureElement> collection = new TreeSortedCollection<RnaSecondaryStructureElement>(SIZE_COMPARATOR);
        // Each pass offers every neighbour of the element just chosen, then takes the largest
        // candidate still waiting, until none are left.
        while (true) {
            for (Iterator<RnaSecondaryStructureElement> it = largestLoopOrLink.getAdjacentElements().iterator(); it.hasNext();) {
                // The cast assumes every element adjacent to a loop or the link is a stem.
                RnaSecondaryStructureStemElement stem = (RnaSecondaryStructureStemElement) it.next();
                RnaSecondaryStructureElement opposite = stem.getOpposite(largestLoopOrLink);

                if (!prioritizedElements.contains(opposite)) {
                    collection.add(opposite);
                    // A later visit overwrites the entry, but every writer is already in
                    // prioritizedElements, so the recorded seed is always ordered, and later laid
                    // out, before its target.
                    seedStems.put(opposite, stem);
                }
            }
            if (collection.isEmpty())
                break;

            // last() is the largest candidate under SIZE_COMPARATOR.
            largestLoopOrLink = collection.last();
            collection.remove(largestLoopOrLink);
            prioritizedElements.add(largestLoopOrLink);

        }

        return new ArrayList<RnaSecondaryStructureElement>(prioritizedElements);
    }

    /**
     * Builds the layout on the first call only; every later call returns the same cached object.
     */
    public RnaSecondaryStructureDrawingInfo getLayout() {

        if (layout == null) {

            List<RnaSecondaryStructureElementDrawingInfo> linkInfos = new ArrayList<RnaSecondaryStructureElementDrawingInfo>();
            List<RnaSecondaryStructureElementDrawingInfo> stemInfos = new ArrayList<RnaSecondaryStructureElementDrawingInfo>();
            List<RnaSecondaryStructureElementDrawingInfo> loopInfos = new ArrayList<RnaSecondaryStructureElementDrawingInfo>();

            // Make sure to choose a high priority node as seed
            List<RnaSecondaryStructureElement> loopsAndLink = prioritizeLoopsAndLinkForLayout(structure);

            {
                RnaSecondaryStructureElement first = (RnaSecondaryStructureElement) loopsAndLink.get(0);

                // Only a loop is placed here, at the origin with direction 0 and no fixed stem
                // (-1); if the link comes first, it is placed later, when it appears as a seed.
                if (first instanceof RnaSecondaryStructureLoopElement) {
                    RnaSecondaryStructureLoopElement loop = (RnaSecondaryStructureLoopElement) first;
                    createLayout(linkInfos, stemInfos, loopInfos, new Point2D.Double(), 0.0, loop, -1);
                }

            }


            // Skip first element
            for (Iterator<RnaSecondaryStructureElement> it = loopsAndLink.listIterator(1); it.hasNext();) {
                RnaSecondaryStructureElement target = (RnaSecondaryStructureElement) it.next();

                RnaSecondaryStructureStemElement seedStem = (RnaSecondaryStructureStemElement) seedStems.get(target);

                RnaSecondaryStructureElement seed = seedStem.getOpposite(target);


                // Unit indices put the parent stem at 0 and child stems after it, so a child
                // stem's index is its child position plus one.
                int seedStemIndexOnSeed = seedStem == seed.getParent() ? 0 : RnaSecondaryStructureElementTools.getIndexOfChild(seedStem) + 1;
                int seedStemIndexOnTarget = seedStem == target.getParent() ? 0 : RnaSecondaryStructureElementTools.getIndexOfChild(seedStem) + 1;

                if (seed instanceof RnaSecondaryStructureLoopElement) {
                    // The cast works because the seed was placed earlier, and the
                    // LoopDrawingInfoProxy constructor registers itself as the loop's drawing
                    // info.
                    LoopDrawingInfoProxy proxy = (LoopDrawingInfoProxy) seed.getDrawingInfo();

                    double targetAngle = proxy.addStem(seedStemIndexOnSeed);

                    // radius - stemSegmentHeight equals sqrt(radius² - 1), the distance from the
                    // center to a chord of length 2, so the stem starts at that chord's midpoint.
                    createLayout(linkInfos, stemInfos, loopInfos,
                        PlaneLayoutTools.getOffsetPoint(proxy.center, proxy.radius - proxy.stemSegmentHeight, targetAngle, null), targetAngle,
                        seedStem, seedStemIndexOnTarget, target);

                } else {
                    // Seed must be link
                    createLayout(linkInfos, stemInfos, loopInfos, new Point2D.Double(), 0.0, (RnaSecondaryStructureLinkElement) seed, true);
                }
            }

            {
                // fix up drawing info

                for (int i = 0, n = loopInfos.size(); i < n; i++) {
                    LoopDrawingInfoProxy proxyInfo = (LoopDrawingInfoProxy) loopInfos.get(i);

                    // Throws IllegalStateException if any stem of the loop never received a start
                    // angle.
                    RnaSecondaryStructureLoopDrawingInfo realInfo = proxyInfo.replaceWithRealInfo();

                    // Runs only after every proxy in loopInfos has been laid out, because the
                    // update works with the adjacent elements' layout info.
                    realInfo.updateAfterLayoutInfoSetOnAdjacentElements();

                    loopInfos.set(i, realInfo);
                }
            }
            layout = new DefaultRnaSecondaryStructureDrawingInfo(structure, ID, linkInfos, stemInfos, loopInfos);

        }
        return layout;
    }


    /**
     * Temporary loop drawing info used while the layout is built; it keeps the circle geometry and
     * one stem start angle per unit, and it answers geometry queries with
     * UnsupportedOperationException.
     */
    final static class LoopDrawingInfoProxy implements RnaSecondaryStructureLoopDrawingInfo {

        final RnaSecondaryStructureLoopElement loop;
        final Point2D center;
        /**
         * Indexed by unit, with the parent stem at 0; NaN marks a stem that has not been placed
         * yet.
         */
        final double[] startAngles;
        final double deltaAngle;
        final double stemArcAngle;
        final double stemSegmentHeight;
        final double radius;
        private int seedStemIndex;

        public LoopDrawingInfoProxy(RnaSecondaryStructureLoopElement loop, Point2D center, double angle, int seedStemIndex, double deltaAngle, double stemArcAngle, double stemSegmentHeight, double radius) {
            this.loop = loop;
            // Registers itself on the loop so that later steps can find this proxy through
            // loop.getDrawingInfo().
            loop.setDrawingInfo(this);
            this.center = center;
            this.startAngles = new double[loop.getUnits().size()];
            Arrays.fill(startAngles, Double.NaN);
            if (seedStemIndex >= 0)
                startAngles[seedStemIndex] = RnaSecondaryStructureLayouterTools.getStartAngleAtParentStem(angle, stemArcAngle);
            this.seedStemIndex = seedStemIndex;
            this.deltaAngle = deltaAngle;
            this.stemArcAngle = stemArcAngle;
            this.stemSegmentHeight = stemSegmentHeight;
            this.radius = radius;
        }


        /**
         * Chooses the direction, in radians from center, for the stem at unitIndex, stores its
         * start angle and returns the direction.
         */
        public double addStem(int unitIndex) {

            // When no stem is placed yet (the first loop), the stem gets direction 0.0 and becomes
            // the loop's fixed stem.
            if (seedStemIndex < 0) {
                seedStemIndex = unitIndex;
                startAngles[unitIndex] = RnaSecondaryStructureLayouterTools.getStartAngleAtChildStem(0.0, stemArcAngle);
                return 0.0;
            }

            double result = 0.0;

            // Walks backwards, wrapping around, to the nearest placed stem, counting steps; for
            // example, unitIndex 1 of 4 with only unit 3 placed gives prevStem 3 and stemsToPrev
            // 2.
            int prevStem = unitIndex;
            int stemsToPrev = 0;
            do {
                prevStem--;
                stemsToPrev++;
                if (prevStem == -1)
                    prevStem = startAngles.length - 1;
            } while (prevStem != unitIndex && Double.isNaN(startAngles[prevStem]));


            int nextStem = unitIndex;
            int stemsToNext = 0;
            do {
                nextStem++;
                stemsToNext++;
                if (nextStem == startAngles.length)
                    nextStem = 0;
            } while (nextStem != unitIndex && Double.isNaN(startAngles[nextStem]));

            double minAngle = RnaSecondaryStructureLayouterTools.getChildStemDirection(startAngles[prevStem], stemArcAngle);
            double maxAngle = RnaSecondaryStructureLayouterTools.getChildStemDirection(startAngles[nextStem], stemArcAngle);

            // Reserves one stem arc plus one gap for each step to the neighbour, which leaves room
            // for the unplaced stems in between; with a step of 0.3 and stemsToPrev 2, minAngle is
            // the previous stem's direction plus 0.6.
            minAngle += (stemArcAngle + deltaAngle) * stemsToPrev;
            maxAngle -= (stemArcAngle + deltaAngle) * stemsToNext;

            double[] normalized = PlaneLayoutTools.normalizeAngleInterval(minAngle, maxAngle);

            minAngle = normalized[0];
            maxAngle = normalized[1];

            // The open space runs from the farthest extent of the previous neighbour's subtree to
            // the nearest extent of the next neighbour's subtree, each clamped to the allowed
            // interval.
            double minOpenSpaceAngle = findLargestAngle(prevStem, maxAngle);
            double maxOpenSpaceAngle = findSmallestAngle(nextStem, minAngle);

            // A span of a full turn, or an inverted span, gives no usable gap, so the middle of
            // the allowed interval is used.
            if (Math.abs(Math.abs(maxOpenSpaceAngle - minOpenSpaceAngle) - TWO_PI) < EPSILON) {
                result = PlaneLayoutTools.middleAngle(minAngle, maxAngle);
            } else if (minOpenSpaceAngle > maxOpenSpaceAngle) {
                result = PlaneLayoutTools.middleAngle(minAngle, maxAngle);
            } else {

                // Aims at the middle of the open space, mapped into the same turn as the allowed
                // interval.
                double midOpenSpaceAngle = PlaneLayoutTools.normalizeToNormalizedInterval(PlaneLayoutTools.middleAngle(minOpenSpaceAngle , maxOpenSpaceAngle), normalized);
                if (PlaneLayoutTools.contains(normalized, midOpenSpaceAngle)) {
                    result = midOpenSpaceAngle;
                } else if (Math.abs(minAngle - midOpenSpaceAngle) < Math.abs(maxAngle - midOpenSpaceAngle)) {
                    result = minAngle;
                } else {
                    result = maxAngle;
                }

            }

            // Stores the start angle, so later addStem calls and the fix-up in getLayout see this
            // stem as placed.
            startAngles[unitIndex] = RnaSecondaryStructureLayouterTools.getStartAngleAtChildStem(result, stemArcAngle);
            return result;
        }

        /**
         *
         * @param unitIndex same as startAngle
         * @param upperBound nonnormalized angle
         */
        private double findLargestAngle(int unitIndex, double upperBound) {

            // Relies on the adjacent elements being in unit order, parent stem first.
            RnaSecondaryStructureStemElement stem = (RnaSecondaryStructureStemElement) loop.getAdjacentElements().get(unitIndex);
            RnaSecondaryStructureElement opposite = stem.getOpposite(loop);
            if (opposite instanceof RnaSecondaryStructureLinkElement) {

                Point2D linkCenter = ((RnaSecondaryStructureLinkDrawingInfo) opposite.getDrawingInfo()).getCenter(false);
                double angle = PlaneLayoutTools.getAngle(center, linkCenter);

                // Moves the angle one full turn down so it lies at or below upperBound.
                if (angle > upperBound)
                    angle -= TWO_PI;

                return Math.min(upperBound, angle);
            }

            RnaSecondaryStructureLoopElement oppositeLoop = (RnaSecondaryStructureLoopElement) opposite;
            LoopDrawingInfoProxy oppositeLoopDrawingInfo = (LoopDrawingInfoProxy) opposite.getDrawingInfo();
            Point2D oppositeLoopCenter = oppositeLoopDrawingInfo.center;


            double angle = PlaneLayoutTools.getAngle(center, oppositeLoopCenter);
            if (angle > upperBound)
                angle -= TWO_PI;


            // We can cut off at max angle (which must be a stem)
            double result = Math.min(upperBound, angle);

            // Gives the shared stem's unit index on the opposite loop: 0 if it is that loop's
            // parent, otherwise its child index plus one.
            int stemIndexInOppositeLoop = (oppositeLoop.getParent() == stem) ? -1 : RnaSecondaryStructureElementTools.getIndexOfChild(stem);
            stemIndexInOppositeLoop++; // Parent stem is at index 0, child stems follow

            // Finds, on the opposite loop, the nearest placed stem before the shared one, so the
            // walk moves on past that loop.
            int prevStem = stemIndexInOppositeLoop;
            do {
                prevStem--;
                if (prevStem == -1) {
                    prevStem = oppositeLoopDrawingInfo.startAngles.length - 1;
                }
            } while (prevStem != stemIndexInOppositeLoop && Double.isNaN(oppositeLoopDrawingInfo.startAngles[prevStem]));


            // Check if there are more stem angles to visit
            if (prevStem == stemIndexInOppositeLoop) {
                // Only the shared stem is placed on the opposite loop, so there is nothing further
                // to measure.
                return result;
            }

            // The recursive call measures angles from the opposite loop's center, because it runs
            // on that proxy.
            result = Math.max(result, oppositeLoopDrawingInfo.findLargestAngle(prevStem, upperBound));

            return result;
        }

        /**
         * Mirror of findLargestAngle: it follows next placed stems, moves angles up by a full turn
         * below lowerBound, clamps with max, and keeps the smallest angle found.
         */
        private double findSmallestAngle(int unitIndex, double lowerBound) {

            RnaSecondaryStructureStemElement stem = (RnaSecondaryStructureStemElement) loop.getAdjacentElements().get(unitIndex);
            RnaSecondaryStructureElement opposite = stem.getOpposite(loop);
            if (opposite instanceof RnaSecondaryStructureLinkElement) {

                Point2D linkCenter = ((RnaSecondaryStructureLinkDrawingInfo) opposite.getDrawingInfo()).getCenter(false);
                double angle = PlaneLayoutTools.getAngle(center, linkCenter);

                if (angle < lowerBound)
                    angle += TWO_PI;

                return Math.max(lowerBound, angle);
            }

            RnaSecondaryStructureLoopElement oppositeLoop = (RnaSecondaryStructureLoopElement) opposite;
            LoopDrawingInfoProxy oppositeLoopDrawingInfo = (LoopDrawingInfoProxy) opposite.getDrawingInfo();
            Point2D oppositeLoopCenter = oppositeLoopDrawingInfo.center;

            double angle = PlaneLayoutTools.getAngle(center, oppositeLoopCenter);

            if (angle < lowerBound)
                angle += TWO_PI;

            // We can cut off at min angle (which must be a stem)
            double result = Math.max(lowerBound, angle);

            // Same unit indexing as in findLargestAngle: parent stem 0, children after it.
            int stemIndexInOppositeLoop = (oppositeLoop.getParent() == stem) ? -1 : RnaSecondaryStructureElementTools.getIndexOfChild(stem);
            stemIndexInOppositeLoop++; // Parent stem is at index 0, child stems follow


            int nextStem = stemIndexInOppositeLoop;
            do {
                nextStem++;
                if (nextStem == oppositeLoopDrawingInfo.startAngles.length) {
                    nextStem = 0;
                }
            } while (nextStem != stemIndexInOppositeLoop && Double.isNaN(oppositeLoopDrawingInfo.startAngles[nextStem]));

            // All angles are checked
            if (nextStem == stemIndexInOppositeLoop) {
                return result;
            }

            // Keeps the smallest angle met so far along the chain of next placed stems.
            return Math.min(result, oppositeLoopDrawingInfo.findSmallestAngle(nextStem, lowerBound));
        }

        /**
         * Copies the collected geometry into a SimpleRnaSecondaryStructureLoopDrawingInfo once
         * every stem has an angle.
         */
        public RnaSecondaryStructureLoopDrawingInfo replaceWithRealInfo() {
            for (int i = 0; i < startAngles.length; i++) {
                if (Double.isNaN(startAngles[i]))
                    throw new IllegalStateException();
            }

            return new SimpleRnaSecondaryStructureLoopDrawingInfo(loop, center, startAngles, deltaAngle, stemArcAngle, radius);
        }

        /**
         * This and the other throwing methods below mean a proxy cannot be drawn or queried, so
         * each proxy must be replaced before the layout is used.
         */
        public void commitSuperPosedRotation() {
            throw new UnsupportedOperationException();
        }

        public double getAngleOfOutsideNormalAtSymbolPosition(int unitIndex, int sequenceIndex) {
            throw new UnsupportedOperationException();
        }

        public double getAngleOfStem(RnaSecondaryStructureElement child) {
            throw new UnsupportedOperationException();
        }

        public Point2D getCenter(boolean scaled) {
            throw new UnsupportedOperationException();
        }

        public AngleBounds getDistortInterval(int unitIndex) {
            throw new UnsupportedOperationException();
        }

        /**
         * The only query a proxy answers is which loop it stands for.
         */
        public RnaSecondaryStructureElement getElement() {
            return loop;
        }

        public AffineTransform getLayoutInfo() {
            throw new UnsupportedOperationException();
        }

        public PlanePositionProvider getPlanePositionProvider(int unitIndex) {
            throw new UnsupportedOperationException();
        }

        public double getScalableRadius() {
            throw new UnsupportedOperationException();
        }

        public boolean isInside(double x, double y) {
            throw new UnsupportedOperationException();
        }

        public void rotationCommittedOnChild() {
            throw new UnsupportedOperationException();
        }

        public void rotationSuperPosedOnChild(BoundedRotation rotation, RnaSecondaryStructureElement child) {
            throw new UnsupportedOperationException();
        }

        public void setLayoutInfo(AffineTransform layoutInfo) {
            throw new UnsupportedOperationException();
        }

        public void superPoseRotation(BoundedRotation rotation) {
            throw new UnsupportedOperationException();
        }

        public void superPoseScale(AffineTransform scale) {
            throw new UnsupportedOperationException();
        }

        public void updateAfterLayoutInfoSetOnAdjacentElements() {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Places a stem starting at origin in direction angle, then places the element at the stem's
     * far end.
     */
    private void createLayout(List<RnaSecondaryStructureElementDrawingInfo> linkInfos,
                              List<RnaSecondaryStructureElementDrawingInfo> stemInfos,
                              List<RnaSecondaryStructureElementDrawingInfo> loopInfos,
                              Point2D origin, double angle, RnaSecondaryStructureStemElement seedStem, int seedStemIndexOnTarget, RnaSecondaryStructureElement target) {


        Point2D stemOrigin;
        double stemAngle;

        // The stem's drawing info always runs toward its middle loop: from origin when the target
        // is the middle loop, otherwise from the far end.
        if (target == seedStem.getMiddleLoop()) {
            stemOrigin = origin;
            stemAngle = angle;
        } else {
            // For example, with stem size 5 and angle 0, the stem is anchored 4 units along the x
            // axis and points back at angle -π.
            stemOrigin = PlaneLayoutTools.getOffsetPoint(origin, seedStem.getSize() - 1, angle, null);
            stemAngle = angle - Math.PI;
        }
        stemInfos.add(new SimpleRnaSecondaryStructureStemDrawingInfo(seedStem, stemOrigin, stemAngle, STEM_SPACE));

        if (target instanceof RnaSecondaryStructureLoopElement) {
            RnaSecondaryStructureLoopElement loop = (RnaSecondaryStructureLoopElement) target;
            // The target sits one full stem length beyond origin, in the same direction.
            createLayout(linkInfos, stemInfos, loopInfos,
                    PlaneLayoutTools.getOffsetPoint(origin, seedStem.getSize(), angle, null), angle,
                    loop, seedStemIndexOnTarget);
        } else {
            RnaSecondaryStructureLinkElement link = (RnaSecondaryStructureLinkElement) target;
            createLayout(linkInfos, stemInfos, loopInfos,
                    PlaneLayoutTools.getOffsetPoint(origin, seedStem.getSize(), angle, null), angle,
                    link, false);
        }

    }


    /**
     * Sizes the loop's circle from its unit count and stem count, then places it beyond origin in
     * direction angle.
     */
    private void createLayout(List<RnaSecondaryStructureElementDrawingInfo> linkInfos, List<RnaSecondaryStructureElementDrawingInfo> stemInfos, List<RnaSecondaryStructureElementDrawingInfo> loopInfos, Point2D origin, double angle, RnaSecondaryStructureLoopElement loop, int seedStemIndex) {

        // A loop with no children is enlarged by 1 + 1/size; for example, size 4 gives a factor of
        // 1.25.
        double radiusFactor = loop.getChildren().size() == 0 ? 1 + 1 / (double) loop.getSize() : 1;

        // Counts the child stems plus the parent stem.
        int stemCount = loop.getChildren().size() + 1;

        double radius = radiusFactor * PlaneLayoutTools.approximateRadiusFull(loop.getSize() + stemCount, stemCount, STEM_SPACE);

        // Gives radius - sqrt(radius² - 1), the sagitta of a chord of length 2; it is NaN if
        // radius is below 1.
        double stemSegmentHeight = radius - (Math.sqrt(4 * radius * radius - 4) / 2.0);

        // Gives the central angle of a chord as wide as STEM_SPACE; for radius 4, this is
        // 2·asin(0.25) ≈ 0.505.
        double stemArcAngle = 2 * Math.asin(STEM_SPACE / (2 * radius));
        double stemArcLength = stemArcAngle * radius;

        // Shares what is left of the circumference, after the stem arcs, equally among size +
        // stemCount gaps; for radius 4, size 10 and 2 stems, this is (25.13 - 4.04)/12/4 ≈ 0.439,
        // and 2·0.505 + 12·0.439 ≈ 2π.
        double deltaAngle = ((TWO_PI) * radius - (stemArcLength * stemCount)) / (loop.getSize() + stemCount) / radius;

        // Puts the center radius - stemSegmentHeight - STEM_SPACE/2 beyond origin, in direction
        // angle.
        Point2D center = PlaneLayoutTools.getOffsetPoint(origin, radius - stemSegmentHeight - STEM_SPACE / 2.0, angle, null);
        loopInfos.add(new LoopDrawingInfoProxy(loop, center, angle, seedStemIndex,
                deltaAngle, stemArcAngle, stemSegmentHeight, radius));
    }


    /**
     * Same circle geometry as for a loop, without the enlargement factor; it also sets the link's
     * stem start angles directly.
     */
    private void createLayout(List<RnaSecondaryStructureElementDrawingInfo> linkInfos, List<RnaSecondaryStructureElementDrawingInfo> stemInfos, List<RnaSecondaryStructureElementDrawingInfo> loopInfos, Point2D origin, double angle, RnaSecondaryStructureLinkElement link, boolean isSeed) {

        int stemCount = link.getChildren().size() + 1;

        double radius = PlaneLayoutTools.approximateRadiusFull(link.getSize() + stemCount, stemCount, STEM_SPACE);

        double stemSegmentHeight = radius - Math.sqrt(4 * radius * radius - 4) / 2.0;

        double stemArcAngle = 2 * Math.asin(STEM_SPACE / (2 * radius));
        double stemArcLength = stemArcAngle * radius;


        double deltaAngle = ((TWO_PI) * radius - (stemArcLength * stemCount)) / (link.getSize() + stemCount) / radius;


        // Only entries 0 and 1 are assigned below.
        double[] startAngles = new double[stemCount];

        // As a seed, stem 0 faces back along angle - π and stem 1 follows it, one stem arc plus
        // (opening unit size + 1) gaps further on.
        if (isSeed) {
            startAngles[0] = angle - Math.PI + stemArcAngle / 2.0;

            int openingUnitSize = link.getOpeningUnit().getSize();

            startAngles[1] = startAngles[0] + stemArcAngle + (openingUnitSize + 1) * deltaAngle;
        } else {
            // When reached through a stem, stem 1 faces back toward origin, and stem 0 is placed
            // the same distance before it.
            startAngles[1] = (angle - Math.PI + stemArcAngle / 2.0);

            int openingUnitSize = link.getOpeningUnit().getSize();

            startAngles[0] = startAngles[1] - stemArcAngle - (openingUnitSize + 1) * deltaAngle;
        }


        Point2D center = PlaneLayoutTools.getOffsetPoint(origin, radius - stemSegmentHeight - STEM_SPACE / 2.0, angle, null);
        linkInfos.add(new SimpleRnaSecondaryStructureLinkDrawingInfo(link, center, startAngles, deltaAngle, stemArcAngle, radius));


        // Only a seed link places its main stem; otherwise the incoming stem was already placed by
        // the caller.
        if (isSeed) {

            RnaSecondaryStructureCursor cursor = structure.getCursorBeforeStart();

            double mainStemAngle = angle - Math.PI;
            RnaSecondaryStructureStemElement mainStem = link.getMainStem();
            cursor.moveToBefore(link.getOpeningUnit());

            // Advances from angle - π by the arc taken by the unit after the cursor and one stem
            // arc, both converted to radians, plus one gap.
            mainStemAngle += (cursor.getNext().getSize() + stemArcLength) / radius + deltaAngle;

            // The main stem starts at the chord midpoint on the link circle and leads to its
            // middle loop, entering at unit 0, that loop's parent slot.
            createLayout(linkInfos, stemInfos, loopInfos,
                    PlaneLayoutTools.getOffsetPoint(center, radius - stemSegmentHeight, mainStemAngle, null),
                    mainStemAngle,
                    mainStem, 0, mainStem.getMiddleLoop());
        }
    }


}
