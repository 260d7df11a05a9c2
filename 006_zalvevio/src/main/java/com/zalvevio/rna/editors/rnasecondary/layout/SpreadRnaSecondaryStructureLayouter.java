/*
 * Computes a radial drawing of an RNA secondary structure by recursing from the structure's top
 * link through stems and loops, each loop or link laid out on its own circle. The three
 * createLayout overloads call each other: a link or loop places a circle whose entry chord sits at
 * the given origin and direction, then places each child stem on that circle. A stem draws a
 * straight segment and hands its far end to its middle loop. Drawing infos are appended to three
 * shared lists in the order the recursion visits elements, and the finished set is cached after
 * the first getLayout call.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlaneLayoutTools;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureCursor;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLinkElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLoopElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureStemElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureUnit;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public final class SpreadRnaSecondaryStructureLayouter implements RnaSecondaryStructureLayouter {
    public static final String ID = id("SpreadRnaSecondaryStructureLayouter");
    public static final String DESCRIPTION = id("Spread stems evenly around loops");
    public static final String UI_NAME = id("Even spread");

    /**
     * Returns its argument unchanged, so each constant below holds exactly the literal passed in.
     */
    private static String id(String id) {
        return id;
    }

    /**
     * Width of a stem, used both as the chord length each stem occupies on a circle and as the
     * spacing fed to the radius approximation.
     */
    static final double STEM_SPACE = 2;

    private final RnaSecondaryStructure structure;

    /**
     * Built on the first getLayout call and returned as-is afterwards, so later changes to the
     * structure are not reflected.
     */
    private RnaSecondaryStructureDrawingInfo layout = null;

    public SpreadRnaSecondaryStructureLayouter(RnaSecondaryStructure structure) {
        this.structure = structure;
    }

    @Override
    public RnaSecondaryStructureDrawingInfo getLayout() {
        if (layout == null) {
            List<RnaSecondaryStructureElementDrawingInfo> linkInfos = new ArrayList<>();
            List<RnaSecondaryStructureElementDrawingInfo> stemInfos = new ArrayList<>();
            List<RnaSecondaryStructureElementDrawingInfo> loopInfos = new ArrayList<>();
            // The root circle's entry point is the coordinate origin, facing angle zero.
            createLayout(linkInfos, stemInfos, loopInfos, new Point2D.Double(0, 0), 0,
                    structure.getLink());
            layout =
                    new DefaultRnaSecondaryStructureDrawingInfo(structure, ID, linkInfos, stemInfos, loopInfos);
        }
        return layout;
    }

    /*
     * ============================================================================ Layout
     * functions ============================================================================
     */

    private void createLayout(List<RnaSecondaryStructureElementDrawingInfo> linkInfos,
            List<RnaSecondaryStructureElementDrawingInfo> stemInfos,
            List<RnaSecondaryStructureElementDrawingInfo> loopInfos, Point2D origin, double angle,
            RnaSecondaryStructureLinkElement link) {

        // One stem slot per child plus one for the entry side.
        int stemCount = link.getChildren().size() + 1;
        double radius = PlaneLayoutTools.approximateRadiusFull(
                (link.getSize() + stemCount), stemCount, STEM_SPACE);

        // height of the circle segment cut off by a stem chord of width STEM_SPACE
        double stemSegmentHeight =
                radius
                        - Math.sqrt(radius * radius * STEM_SPACE * STEM_SPACE - STEM_SPACE
                                * STEM_SPACE) / 2;

        // Central angle subtended by a chord of length STEM_SPACE; with STEM_SPACE 2 this is
        // 2·asin(1/radius).
        double stemArcAngle = 2 * Math.asin(STEM_SPACE / (2 * radius));
        double stemArcLength = stemArcAngle * radius;
        // Angle per remaining slot once the stem arcs are removed from the circumference, split
        // over unpaired units plus one gap per stem.
        double deltaAngle =
                (2 * Math.PI * radius - stemArcLength * stemCount)
                        / (link.getSize() + stemCount) / radius;

        // Assumes at least one unit, since index 0 is written unconditionally.
        double[] startAngles = new double[link.getUnits().size()];
        // The first unit starts half a stem arc past the entry direction, which is angle minus pi.
        startAngles[0] = angle - Math.PI + stemArcAngle / 2;
        for (int i = 1; i < link.getUnits().size(); i++) {
            int unitSize = link.getUnits().get(i - 1).getSize();
            startAngles[i] = startAngles[i - 1] + stemArcAngle + (unitSize + 1) * deltaAngle;
        }

        // The centre lies radius minus segment height minus one along angle from origin, which
        // puts the entry chord's midpoint one unit behind origin.
        Point2D center =
                PlaneLayoutTools.getOffsetPoint(origin, radius - stemSegmentHeight - 1, angle, null);

        linkInfos.add(new SimpleRnaSecondaryStructureLinkDrawingInfo(link, center, startAngles,
                deltaAngle, stemArcAngle, radius));

        RnaSecondaryStructureCursor cursor = structure.getCursorBeforeStart();

        double stemAngle = angle - Math.PI;
        for (int i = 0; i < link.getChildren().size(); i++) {
            // Children are expected to be stems; any other element type fails this cast.
            RnaSecondaryStructureStemElement stem = (RnaSecondaryStructureStemElement) link.getChildren().get(i);
            cursor.moveToBefore(link.getUnits().get(i));
            // Advances past the unit before stem i, using its size as arc length, plus one stem
            // arc, converted to an angle, plus one delta slot.
            stemAngle += (cursor.getNext().getSize() + stemArcLength) / radius + deltaAngle;
            cursor.stepNext();

            // The child's origin is the midpoint of the chord at stemAngle, which lies radius
            // minus segment height from the centre.
            createLayout(linkInfos, stemInfos, loopInfos,
                    PlaneLayoutTools.getOffsetPoint(center, radius - stemSegmentHeight, stemAngle,
                            null), stemAngle, stem);
        }

    }

    private void createLayout(List<RnaSecondaryStructureElementDrawingInfo> linkInfos,
            List<RnaSecondaryStructureElementDrawingInfo> stemInfos,
            List<RnaSecondaryStructureElementDrawingInfo> loopInfos, Point2D origin, double angle,
            RnaSecondaryStructureStemElement stem) {

        stemInfos.add(new SimpleRnaSecondaryStructureStemDrawingInfo(stem, origin, angle,
                STEM_SPACE));

        // The middle loop starts stem.getSize() units further along the same direction, so stem
        // length equals its size.
        createLayout(linkInfos, stemInfos, loopInfos,
                PlaneLayoutTools.getOffsetPoint(origin, stem.getSize(), angle, null), angle,
                stem.getMiddleLoop());

    }

    private void createLayout(List<RnaSecondaryStructureElementDrawingInfo> linkInfos,
            List<RnaSecondaryStructureElementDrawingInfo> stemInfos,
            List<RnaSecondaryStructureElementDrawingInfo> loopInfos, Point2D origin, double angle,
            RnaSecondaryStructureLoopElement loop) {

        int stemCount = loop.getChildren().size() + 1;

        // A loop with no children (a hairpin) gets a larger radius, for example size 4 gives
        // factor 1.25.
        double radiusFactor = loop.getChildren().size() == 0 ? (1 + 1.0 / loop.getSize()) : 1;
        double radius =
                radiusFactor
                        * PlaneLayoutTools.approximateRadiusFull((loop.getSize() + stemCount),
                                stemCount, STEM_SPACE);

        // height of the circle segment cut off by a stem chord of width STEM_SPACE
        double stemSegmentHeight =
                radius
                        - Math.sqrt(radius * radius * STEM_SPACE * STEM_SPACE - STEM_SPACE
                                * STEM_SPACE) / 2;

        double stemArcAngle = 2 * Math.asin(STEM_SPACE / (2 * radius));
        double stemArcLength = stemArcAngle * radius;
        double deltaAngle =
                (2 * Math.PI * radius - stemArcLength * stemCount)
                        / (loop.getSize() + stemCount) / radius;

        double[] startAngles = new double[loop.getUnits().size()];
        startAngles[0] = angle - Math.PI + stemArcAngle / 2;
        // Spreads unpaired units evenly over the gaps; for size 6 and 2 children, stemCount 3
        // gives stemArcAngle plus 3·deltaAngle per step, and three steps total 2·pi because
        // deltaAngle is (2·pi − 3·stemArcAngle)/9.
        double startAngleDelta =
                stemArcAngle + deltaAngle + deltaAngle * loop.getSize() / stemCount;
        for (int i = 1; i < loop.getUnits().size(); i++) {
            startAngles[i] = startAngles[i - 1] + startAngleDelta;
        }

        Point2D center =
                PlaneLayoutTools.getOffsetPoint(origin, radius - stemSegmentHeight - 1, angle, null);

        RnaSecondaryStructureLoopDrawingInfo loopDrawingInfo =
                new SimpleRnaSecondaryStructureLoopDrawingInfo(loop, center, startAngles,
                        deltaAngle, stemArcAngle, radius);
        loopInfos.add(loopDrawingInfo);

        double stemAngle = angle - Math.PI;
        for (int i = 0; i < loop.getChildren().size(); i++) {
            RnaSecondaryStructureStemElement stem = (RnaSecondaryStructureStemElement) loop.getChildren().get(i);
            // Unlike the link case, every child is placed one uniform step further, ignoring the
            // actual unit sizes.
            stemAngle += startAngleDelta;
            createLayout(linkInfos, stemInfos, loopInfos, PlaneLayoutTools.getOffsetPoint(center,
                    radius - stemSegmentHeight, stemAngle, null), stemAngle, stem);
        }

        // Runs only after every child stem has been laid out and its drawing info added to the
        // shared lists.
        loopDrawingInfo.updateAfterLayoutInfoSetOnAdjacentElements();
    }

}
