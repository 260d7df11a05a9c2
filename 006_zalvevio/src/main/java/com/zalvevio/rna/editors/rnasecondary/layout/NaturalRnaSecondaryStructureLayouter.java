/*
 * Lays out a structure as circles for links and loops, where arc length grows with residue count,
 * joined by straight stems. getLayout builds the layout on its first call, starting at the link
 * from point (0,0) in direction 0, and caches the result. The overloads recurse. A link or loop
 * circle places each child stem on its rim. The stem runs straight along that angle for its size,
 * and its middle loop starts at the stem's far end. Stem infos are added before their loops. Link
 * and loop infos are added only after their descendants return.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlaneLayoutTools;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureCursor;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLinkElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLoopElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureStemElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureUnit;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.sqrt;

public final class NaturalRnaSecondaryStructureLayouter implements RnaSecondaryStructureLayouter {

    public static final String ID = "NaturalRnaSecondaryStructureLayouter";
    public static final String DESCRIPTION = "Arc lengths proportional to residue counts";
    public static final String UI_NAME = "Proportional";

    /**
     * Chord width c where a stem meets a circle; also passed to each stem's drawing info as its
     * spacing.
     */
    static final double STEM_SPACE = 2.0;

    private final RnaSecondaryStructure structure;
    /**
     * Built on the first getLayout call and returned unchanged on later calls.
     */
    private RnaSecondaryStructureDrawingInfo layout = null;

    public NaturalRnaSecondaryStructureLayouter(RnaSecondaryStructure structure) {
        this.structure = structure;
    }

    @Override
    public RnaSecondaryStructureDrawingInfo getLayout() {
        if (layout == null) {
            final List<RnaSecondaryStructureElementDrawingInfo> linkInfos = new ArrayList<RnaSecondaryStructureElementDrawingInfo>();
            final List<RnaSecondaryStructureElementDrawingInfo> stemInfos = new ArrayList<RnaSecondaryStructureElementDrawingInfo>();
            final List<RnaSecondaryStructureElementDrawingInfo> loopInfos = new ArrayList<RnaSecondaryStructureElementDrawingInfo>();
            createLayout(linkInfos, stemInfos, loopInfos, new Point2D.Double(0, 0), 0, structure.getLink());
            layout = new DefaultRnaSecondaryStructureDrawingInfo(structure, ID, linkInfos, stemInfos, loopInfos);
        }
        return layout;
    }

    /**
     * The link is laid out as an arc starting at <code>origin</code> in the direction of <code>theta</code>.
     */
    private void createLayout(final List<RnaSecondaryStructureElementDrawingInfo> linkInfos,
                              final List<RnaSecondaryStructureElementDrawingInfo> stemInfos,
                              final List<RnaSecondaryStructureElementDrawingInfo> loopInfos,
                              Point2D origin,
                              double theta,
                              RnaSecondaryStructureLinkElement link) {
        // The inner call runs before add, so the link's info lands after all its descendants'
        // infos.
        linkInfos.add(createLayout(linkInfos, stemInfos, loopInfos, origin, theta, link, LINK_DRAWING_INFO_FACTORY, 1));
    }

    private void createLayout(final List<RnaSecondaryStructureElementDrawingInfo> linkInfos,
                              final List<RnaSecondaryStructureElementDrawingInfo> stemInfos,
                              final List<RnaSecondaryStructureElementDrawingInfo> loopInfos,
                              Point2D origin,
                              double theta,
                              RnaSecondaryStructureStemElement stem) {
        // The stem info is added before recursing, so stemInfos are in pre-order.
        stemInfos.add(new SimpleRnaSecondaryStructureStemDrawingInfo(stem, origin, theta, STEM_SPACE));

        // The middle loop starts stem.getSize() units from origin along theta, in the same
        // direction.
        createLayout(linkInfos, stemInfos, loopInfos, PlaneLayoutTools.getOffsetPoint(origin, stem.getSize(), theta, null), theta, stem.getMiddleLoop());
    }

    /**
     * For a leaf loop of 4 residues the radius factor is 1 + 1/4 = 1.25; loops with children keep
     * 1.
     */
    private void createLayout(final List<RnaSecondaryStructureElementDrawingInfo> linkInfos,
                              final List<RnaSecondaryStructureElementDrawingInfo> stemInfos,
                              final List<RnaSecondaryStructureElementDrawingInfo> loopInfos,
                              Point2D origin,
                              double theta,
                              RnaSecondaryStructureLoopElement loop) {
        // Radius is a bit increased for loops without children.
        loopInfos.add(createLayout(linkInfos, stemInfos, loopInfos, origin, theta, loop, LOOP_DRAWING_INFO_FACTORY, loop.getChildren().size() == 0 ? 1 + 1. / loop.getSize() : 1));
    }

    private RnaSecondaryStructureElementDrawingInfo createLayout(final List<RnaSecondaryStructureElementDrawingInfo> linkInfos,
                                                                 final List<RnaSecondaryStructureElementDrawingInfo> stemInfos,
                                                                 final List<RnaSecondaryStructureElementDrawingInfo> loopInfos,
                                                                 Point2D origin,
                                                                 double theta,
                                                                 RnaSecondaryStructureElement element,
                                                                 DrawingInfoFactory factory,
                                                                 double radiusFactor) {
        // Arc geometry:
        // length of stem arc: l = 2 asin(c / (2 radius)) radius
        // total arc length:   L = radius 2 PI
        // The remaining length L - l * As is divided equally over all residues and stem gaps.
        double c = STEM_SPACE;
        // For example, 2 children give As = 3, so the radius is found for size + 3 slots.
        int As = element.getChildren().size() + 1; // One more segment splitters than arcs.
        double radius = radiusFactor * PlaneLayoutTools.approximateRadiusFull(element.getSize() + As, As, c);
        // Sagitta of chord c, the gap between the chord's midpoint and the circle. For r = 2 and c
        // = 2 it is 2 - sqrt(12)/2 ≈ 0.268.
        double inset = radius - sqrt(4 * radius * radius - c * c) / 2;
        // Angle under chord c. For r = 2 and c = 2 it is 2 asin(0.5) ≈ 1.047, so arcLength ≈
        // 2.094.
        double aa = 2 * asin(c / (2 * radius));
        double arcLength = aa * radius;
        // The angle per residue slot is the circumference left after As chord arcs, spread over
        // size + As slots. If r = 2, size = 6 and As = 1: (12.566 - 2.094) / 7 / 2 ≈ 0.748.
        double ab = (2 * PI * radius - arcLength * As) / (element.getSize() + As) / radius;

        // One start angle per unit; writing index 0 requires at least one unit.
        double[] blockStartAngle = new double[element.getUnits().size()];
        // theta - PI points from the center back toward origin, where the entry chord is centered,
        // and aa/2 moves to that chord's end.
        blockStartAngle[0] = theta - PI + aa / 2;
        for (int i = 1; i < element.getUnits().size(); i = i + 1) {
            int L = element.getUnits().get(i - 1).getSize();
            // Each block starts after the previous block's L residues plus one slot and one chord.
            // With aa ≈ 1.047, ab ≈ 0.748 and L = 3 that adds about 4.039.
            blockStartAngle[i] = blockStartAngle[i - 1] + aa + (L + 1) * ab;
        }

        // With the center radius - inset - 1 from origin along theta, the entry chord's midpoint
        // sits 1 unit behind origin, against theta.
        Point2D center = PlaneLayoutTools.getOffsetPoint(origin, radius - inset - 1, theta, null);

        RnaSecondaryStructureElementDrawingInfo arcStructure = factory.createDrawingInfoForArcStructure(element, center, blockStartAngle, ab, aa, radius);

        RnaSecondaryStructureCursor cursor = structure.getCursorBeforeStart();

        // For each child the angle advances past unit i's residues plus one chord arc, plus one
        // slot. With r = 2, size 3, arcLength 2.094 and ab 0.748 that adds about 3.295.
        double angle = theta - PI;
        for (int i = 0; i < element.getChildren().size(); i++) {
            // Children are cast to stems; any other child type throws ClassCastException.
            RnaSecondaryStructureStemElement stem = (RnaSecondaryStructureStemElement) element.getChildren().get(i);
            // After moving before unit i, getNext returns that unit, whose size feeds the angle
            // step.
            cursor.moveToBefore(element.getUnits().get(i));
            angle += (cursor.getNext().getSize() + arcLength) / radius + ab;
            cursor.stepNext();
            // The child stem starts at its chord's midpoint, radius - inset from the center, and
            // points outward along angle.
            createLayout(linkInfos, stemInfos, loopInfos, PlaneLayoutTools.getOffsetPoint(center, radius - inset, angle, null), angle, stem);
        }

        return arcStructure;
    }


    /**
     * Builds link drawing info; the element must be a link element or the cast fails.
     */
    private static final DrawingInfoFactory LINK_DRAWING_INFO_FACTORY = new DrawingInfoFactory() {
        public RnaSecondaryStructureElementDrawingInfo createDrawingInfoForArcStructure(
                RnaSecondaryStructureElement element,
                Point2D center, double[] blockStartAngle, double ab, double aa, double radius
        ) {
            return new SimpleRnaSecondaryStructureLinkDrawingInfo((RnaSecondaryStructureLinkElement)element, center, blockStartAngle, ab, aa, radius);
        }
    };

    /**
     * Builds loop drawing info; the element must be a loop element or the cast fails.
     */
    private static final DrawingInfoFactory LOOP_DRAWING_INFO_FACTORY = new DrawingInfoFactory() {
        public RnaSecondaryStructureElementDrawingInfo createDrawingInfoForArcStructure(
                RnaSecondaryStructureElement element,
                Point2D center, double[] blockStartAngle, double ab, double aa, double radius
        ) {
            return new SimpleRnaSecondaryStructureLoopDrawingInfo((RnaSecondaryStructureLoopElement)element, center, blockStartAngle, ab, aa, radius);
        }
    };

    /**
     * Lets the shared arc code build the drawing info for links and for loops.
     */
    private static interface DrawingInfoFactory {
        RnaSecondaryStructureElementDrawingInfo createDrawingInfoForArcStructure(RnaSecondaryStructureElement element, Point2D center, double[] blockStartAngle, double ab, double aa, double radius);
    }
}
