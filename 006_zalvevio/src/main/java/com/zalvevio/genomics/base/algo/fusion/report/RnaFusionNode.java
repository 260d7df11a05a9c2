/*
 * Draws a two-row fusion diagram from a FusionPlotDataProvider: the 5' gene's exons in the top
 * row, the 3' gene's exons one row below, and curved links between exons whose stroke width grows
 * with read count and that carry the count as a label. Construction fixes which exons of each gene
 * are shown and aligns the columns so the main 3' fusion exon sits one column right of the main 5'
 * fusion exon. Connections are reduced to one per exon pair and sorted so that fusion and
 * canonical links paint last. internalDraw scales the layout to the configured width, then draws
 * the optional text box, both exon rows and the links.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class RnaFusionNode extends ChildDrawingNode {
    /**
     * Bounds how far past the outermost fusion exons the drawn range is extended, by following
     * same-gene connections.
     */
    private static final int MAX_DISTANCE_TO_MAIN_EXON = 3;

    private static final double EXON_WIDTH = 70.0;
    private static final double EXON_HEIGHT = 35.0;

    private static final Font EXON_LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 17);
    private static final Font GENE_LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 17);
    private static final Font BREAKPOINT_POS_LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    private static final Font POS_LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 7);
    private static final Font READ_COUNT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    /**
     * An intron gap as wide as an exon makes each column 140 units wide, with the exon at its
     * left.
     */
    private static final double INTRON_WIDTH = EXON_WIDTH;

    private static final double DEFAULT_TRANSPARENCY = 0.7;
    /**
     * Link colors share an alpha of (int) (0.7 * 255) = 178, so overlapping links stay visible.
     */
    private static final Color FUSION_LINK_COLOR = new Color(150, 0, 150, (int) (DEFAULT_TRANSPARENCY * 255));
    private static final Color FIVE_PRIME_EXON_COLOR = new Color(0, 136, 0);
    private static final Color THREE_PRIME_EXON_COLOR = new Color(30, 144, 255);
    private static final Color NON_CANONICAL_EXON_COLOR = new Color(211, 211, 211);
    private static final Color FIVE_PRIME_LINK_COLOR = makeTransparent(FIVE_PRIME_EXON_COLOR, (int) (DEFAULT_TRANSPARENCY * 255));
    private static final Color THREE_PRIME_LINK_COLOR = makeTransparent(THREE_PRIME_EXON_COLOR, (int) (DEFAULT_TRANSPARENCY * 255));
    private static final Color NON_CANONICAL_LINK_COLOR = new Color(211, 211, 211, (int) (DEFAULT_TRANSPARENCY * 255));

    /**
     * Vertical offset of the 3' row from the 5' row, and the factor that turns a row index into a
     * y coordinate.
     */
    private static final double TRANSCRIPT_VSPACE = 125.0;
    private static final double TEXTBOX_WIDTH = EXON_WIDTH + INTRON_WIDTH;

    /**
     * Measured in exon heights; an arc over skipped exons rises at most 2.5 * 35 = 87.5 units from
     * the row center.
     */
    private static final double EXON_SKIPPING_MAX_HEIGHT = 2.5;

    /**
     * Left margin before column 0, equal to one exon height (35 units).
     */
    private static final double RIGHT_LEFT_PADDING = EXON_HEIGHT;

    /**
     * Source of exon counts, labels, canonical flags and connection counts; every layout value
     * below is derived from it.
     */
    private final FusionPlotDataProvider rfp;
    /**
     * Inclusive exon index ranges shown for each gene; set by init and again by
     * setShouldLimitWidth.
     */
    private int firstFivePrimeExonToDraw;
    private int firstThreePrimeExonToDraw;
    private int lastFivePrimeExonToDraw;
    private int lastThreePrimeExonToDraw;
    /**
     * Column of the first shown exon of each gene; at least one of the two is 0 and they align the
     * main fusion exons.
     */
    private int firstFivePrimeExonColumn;
    private int firstThreePrimeExonColumn;

    /**
     * One connection per directed exon pair, in paint order; built once in init.
     */
    private List<ExonConnection> filteredExonConnections;

    /**
     * Target drawing width; the layout is scaled down to fit it but never scaled up.
     */
    private double width;
    /**
     * When true, each range is clamped to 5 exons either side of its main fusion exon and the gene
     * text box is omitted.
     */
    private boolean shouldLimitWidth;

    /**
     * Starts with a 1200-unit target width and width limiting on, so init computes the clamped
     * ranges.
     */
    public RnaFusionNode(FusionPlotDataProvider rfp) {
        this.rfp = rfp;
        this.width = 1200;
        this.shouldLimitWidth = true;

        init();
    }

    /**
     * Ranges must be computed before the columns, because both column methods take the first shown
     * exon of each gene.
     */
    private void init() {
        this.firstFivePrimeExonToDraw = fivePrimeExonRangeToDraw().left();
        this.firstThreePrimeExonToDraw = threePrimeExonRangeToDraw().left();
        this.lastFivePrimeExonToDraw = fivePrimeExonRangeToDraw().right();
        this.lastThreePrimeExonToDraw = threePrimeExonRangeToDraw().right();
        this.firstFivePrimeExonColumn = computeFirstFivePrimeExonColumn(firstFivePrimeExonToDraw, firstThreePrimeExonToDraw);
        this.firstThreePrimeExonColumn = computeFirstThreePrimeExonColumn(firstFivePrimeExonToDraw, firstThreePrimeExonToDraw);
        this.filteredExonConnections = prepareExonConnections(rfp.getExonConnections());
    }

    /**
     * Returns INVALIDATED when all four bounds are zero; otherwise draws everything inside a
     * temporary transform that is restored before returning.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        if (minX == 0 && maxX == 0 && minY == 0 && maxY == 0)
            return DrawingResult.INVALIDATED;
        AffineTransform t = g2d.getTransform();
        // A uniform scale on both axes; for example a 1680-unit layout with width 1200 is drawn at
        // 1200 / 1680 ≈ 0.714.
        double scaleX = Math.min(width / getMaxX(), 1);
        g2d.scale(scaleX, scaleX);
        // leave room above the 5' row for exon-skipping arcs
        g2d.translate(0, EXON_SKIPPING_MAX_HEIGHT * EXON_HEIGHT);
        // The text box is only drawn in unlimited mode, and shifting by its width keeps the exon
        // columns clear of it, matching the extra width getMaxX adds.
        if (!shouldLimitWidth) {
            drawTextBox(g2d);
            g2d.translate(TEXTBOX_WIDTH, 0);
        }
        drawExons(true, g2d);
        drawExons(false, g2d);
        drawSpanningLinks(g2d);
        g2d.setTransform(t);
        return DrawingResult.NORMAL;
    }

    /**
     * Layout width before scaling: the rightmost column reached by either row, times the 140-unit
     * column width, plus the text box in unlimited mode.
     */
    public double getMaxX() {

        double maxColumn = Math.max(
                (firstThreePrimeExonColumn + (lastThreePrimeExonToDraw - firstThreePrimeExonToDraw + 1)),
                (firstFivePrimeExonColumn + (lastFivePrimeExonToDraw - firstFivePrimeExonToDraw + 1))
        );
        // The expression reduces to maxColumn * 140; for example a 3' row starting at column 2
        // with 4 exons gives maxColumn 6 and width 840.
        double width = ((maxColumn - 1) * (EXON_WIDTH + INTRON_WIDTH) + EXON_WIDTH + INTRON_WIDTH);
        if (!shouldLimitWidth) {
            width += TEXTBOX_WIDTH;
        }
        return width;
    }

    /**
     * Fixed height that does not depend on the number of exons or links.
     */
    public double getMaxY() {
        return 370.0;
    }


    /**
     * Places the 5' row so its main exon lands one column left of the main 3' exon; for example 2
     * shown 5' exons and 4 shown 3' exons before their main exons give column 4 - 2 - 1 = 1,
     * putting the main 5' exon in column 3.
     */
    private int computeFirstFivePrimeExonColumn(int firstFivePrimeExonToDraw, int firstThreePrimeExonToDraw) {
        int fivePrimeExonsBeforeMain = rfp.getMainFivePrimeFusionExon() - firstFivePrimeExonToDraw;
        int threePrimeExonsBeforeMain = rfp.getMainThreePrimeFusionExon() - firstThreePrimeExonToDraw;

        if (fivePrimeExonsBeforeMain >= threePrimeExonsBeforeMain)
        {
            return 0;
        }
        else
        {
            return threePrimeExonsBeforeMain - fivePrimeExonsBeforeMain - 1;
        }
    }

    /**
     * Counterpart of the 5' column: with 3 shown 5' exons and 1 shown 3' exon before the main
     * exons it returns 3 - 1 + 1 = 3, so the main 5' exon is in column 3 and the main 3' exon in
     * column 4.
     */
    private int computeFirstThreePrimeExonColumn(int firstFivePrimeExonToDraw, int firstThreePrimeExonToDraw) {
        int fivePrimeExonsBeforeMain = rfp.getMainFivePrimeFusionExon() - firstFivePrimeExonToDraw;
        int threePrimeExonsBeforeMain = rfp.getMainThreePrimeFusionExon() - firstThreePrimeExonToDraw;

        if (fivePrimeExonsBeforeMain >= threePrimeExonsBeforeMain) {
            return fivePrimeExonsBeforeMain - threePrimeExonsBeforeMain + 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns the inclusive 5' exon range: the span of exons with a fusion link to any 3' exon,
     * widened by same-gene links and clamped when width is limited.
     */
    private Pair<Integer, Integer> fivePrimeExonRangeToDraw() {
        int minFivePrimeFusionExon = Integer.MAX_VALUE;
        int maxFivePrimeFusionExon = 0;

        // Scans every 5'/3' exon pair; a pair counts only when the connection count from the 5'
        // exon to the 3' exon is positive.
        for (int i = 0; i < rfp.getNumberOfFivePrimeExons(); i++) {
            for (int j = 0; j < rfp.getNumberOfThreePrimeExons(); j++) {
                if (rfp.getExonConnectionCount(i, true, j, false) > 0) {
                    minFivePrimeFusionExon = Math.min(i, minFivePrimeFusionExon);
                    maxFivePrimeFusionExon = Math.max(i, maxFivePrimeFusionExon);
                }
            }
        }
        // Without any fusion link both ends stay 0, so the range collapses to exon 0 before
        // extension.
        if (minFivePrimeFusionExon == Integer.MAX_VALUE)
            minFivePrimeFusionExon = 0;

        // Extend the range past the last fusion exon with up to three connected canonical 5' exons
        int maxExonToDraw = maxFivePrimeFusionExon;
        // Each step needs a positive 5'-to-5' link from the current last exon, either to the next
        // canonical exon or over one non-canonical exon to the canonical exon after it; the first
        // step without such a link ends the extension.
        while (maxExonToDraw < Math.min(rfp.getNumberOfFivePrimeExons() - 1, maxFivePrimeFusionExon + MAX_DISTANCE_TO_MAIN_EXON)) {
            boolean incremented = false;
            if (rfp.isCanonicalExon(maxExonToDraw + 1, true)) {
                if (rfp.getExonConnectionCount(maxExonToDraw, true, maxExonToDraw + 1, true) > 0) {
                    maxExonToDraw++;
                    incremented = true;
                }
            } else
                // The next exon is non-canonical; continue if a link leads to the canonical exon after it
                if ((maxExonToDraw + 2) < rfp.getNumberOfFivePrimeExons() && rfp.isCanonicalExon(maxExonToDraw + 2, true) && rfp.getExonConnectionCount(maxExonToDraw, true, maxExonToDraw + 2, true) > 0) {
                    maxExonToDraw += 2;
                    incremented = true;
                }
            if (!incremented)
                break;
        }
        // Extend the range before the first fusion exon with up to three connected exons
        int minExonToDraw = minFivePrimeFusionExon;
        // Walks left while the previous exon links into the current one, stopping at exon 0 or
        // three exons before the first fusion exon; canonical status is not checked here.
        while (minExonToDraw > Math.max(0, minFivePrimeFusionExon - MAX_DISTANCE_TO_MAIN_EXON)) {
            if (rfp.getExonConnectionCount(minExonToDraw - 1, true, minExonToDraw, true) > 0) {
                minExonToDraw--;
            } else
                break;
        }

        // For example with main exon 12 and a computed range 4 to 14, limiting yields 7 to 14.
        if (shouldLimitWidth) {
            maxExonToDraw = Math.min(rfp.getMainFivePrimeFusionExon() + 5, maxExonToDraw);
            minExonToDraw = Math.max(rfp.getMainFivePrimeFusionExon() - 5, minExonToDraw);
        }
        return Pair.of(minExonToDraw, maxExonToDraw);
    }

    /**
     * Same scan and clamping as the 5' range but on the 3' side, and both extensions follow only
     * direct links between neighbouring 3' exons.
     */
    private Pair<Integer, Integer> threePrimeExonRangeToDraw() {
        int minThreePrimeFusionExon = Integer.MAX_VALUE;
        int maxThreePrimeFusionExon = 0;

        // Takes the 3' index j of each positive fusion link, so both range methods derive from the
        // same set of fusion pairs.
        for (int i = 0; i < rfp.getNumberOfFivePrimeExons(); i++) {
            for (int j = 0; j < rfp.getNumberOfThreePrimeExons(); j++) {
                if (rfp.getExonConnectionCount(i, true, j, false) > 0) {
                    minThreePrimeFusionExon = Math.min(j, minThreePrimeFusionExon);
                    maxThreePrimeFusionExon = Math.max(j, maxThreePrimeFusionExon);
                }
            }
        }
        if (minThreePrimeFusionExon == Integer.MAX_VALUE)
            minThreePrimeFusionExon = 0;

        int maxExonToDraw = maxThreePrimeFusionExon;
        // Extends right only through consecutive 3' exons joined by a positive link, at most three
        // past the last fusion exon and never past the last exon.
        while (maxExonToDraw < Math.min(rfp.getNumberOfThreePrimeExons() - 1, maxThreePrimeFusionExon + MAX_DISTANCE_TO_MAIN_EXON)) {
            if (rfp.getExonConnectionCount(maxExonToDraw, false, maxExonToDraw + 1, false) > 0) {
                maxExonToDraw++;
            } else
                break;
        }
        int minExonToDraw = minThreePrimeFusionExon;
        while (minExonToDraw > Math.max(0, minThreePrimeFusionExon - MAX_DISTANCE_TO_MAIN_EXON)) {
            if (rfp.getExonConnectionCount(minExonToDraw - 1, false, minExonToDraw, false) > 0) {
                minExonToDraw--;
            } else
                break;
        }

        // Uses the same ±5 window as the 5' side, centred on the main 3' exon.
        if (shouldLimitWidth) {
            maxExonToDraw = Math.min(rfp.getMainThreePrimeFusionExon() + 5, maxExonToDraw);
            minExonToDraw = Math.max(rfp.getMainThreePrimeFusionExon() - 5, minExonToDraw);
        }
        return Pair.of(minExonToDraw, maxExonToDraw);
    }

    /**
     * Draws links in list order, so later connections paint over earlier ones; a link is skipped
     * unless both of its exons are in the shown ranges.
     */
    private void drawSpanningLinks(Graphics2D g2d) {
        // Shared by all links of one draw call so straight-link count labels can avoid landing on
        // an already used point.
        Set<Vector2D> labelPositions = new HashSet<>();

        for (ExonConnection connection : filteredExonConnections) {
            int exonNumber1 = connection.getExonNumber1();
            boolean fivePrime1 = connection.isFivePrime1();
            int exonNumber2 = connection.getExonNumber2();
            boolean fivePrime2 = connection.isFivePrime2();
            ExonConnection.FusionType fusionType1 = connection.getFusionType1();
            ExonConnection.FusionType fusionType2 = connection.getFusionType2();
            int count = connection.getCount();
            double width = linkWidth(count, rfp.getMaxConnectionCount());
            LinkType linkType = getLinkType(fivePrime1, connection.isFivePrime2(), connection.isCanonical());

            // Row 0 is the 5' gene and row 1 the 3' gene, matching the y offsets used by
            // drawExons.
            if (shouldDrawExon(exonNumber1, fivePrime1) && shouldDrawExon(exonNumber2, fivePrime2)) {
                int exonColumn1 = computeExonColumn(exonNumber1, fivePrime1);
                int exonColumn2 = computeExonColumn(exonNumber2, fivePrime2);

                // within one gene, only donor-to-acceptor links are drawn
                if (fivePrime1 != fivePrime2 || fusionType1 == ExonConnection.FusionType.DONOR && fusionType2 == ExonConnection.FusionType.ACCEPTOR) {
                    drawSpanningLink(
                            exonColumn1, fivePrime1 ? 0 : 1, fusionType1,
                            exonColumn2, fivePrime2 ? 0 : 1, fusionType2,
                            count, width, linkType, g2d, labelPositions);
                }
            }
        }
    }

    /**
     * Groups connections by ordered exon pair, keeps the highest count in each group, and sorts
     * the result into paint order.
     */
    private List<ExonConnection> prepareExonConnections(List<ExonConnection> exonConnections) {
        Map<Key, List<ExonConnection>> exonConnectionsGroupedByExonPair = exonConnections.stream()
                .collect(Collectors.groupingBy(connection -> new Key(
                        connection.getExonNumber1(), connection.isFivePrime1(),
                        connection.getExonNumber2(), connection.isFivePrime2())));

        // Keep only the connection with the highest count for each exon pair
        List<ExonConnection> filteredExonConnections = new ArrayList<>();

        for (List<ExonConnection> groupedExonConnections : exonConnectionsGroupedByExonPair.values()) {
            // Each group holds at least one connection, so max always yields a value here.
            ExonConnection maximalConnection = groupedExonConnections.stream()
                    .max(Comparator.comparingInt(ExonConnection::getCount))
                    .get();
            filteredExonConnections.add(maximalConnection);
        }

        // Sort order is non-fusion before fusion, then non-canonical before canonical, then
        // ascending count, so the strongest fusion links end up painted on top.
        filteredExonConnections.sort(new Comparator<ExonConnection>() {
            @Override
            public int compare(ExonConnection o1, ExonConnection o2) {
                if (o1.isFusion() != o2.isFusion())
                    return o1.isFusion() ? 1 : -1;
                else if (o1.isCanonical() != o2.isCanonical())
                    return o1.isCanonical() ? 1 : -1;
                return o1.getCount() - o2.getCount();
            }
        });
        return filteredExonConnections;
    }

    /**
     * Value key for grouping: two connections match only when both exon numbers and both gene
     * sides are equal, so A-to-B and B-to-A are kept apart.
     */
    private static class Key {
        private final int exonNumber1;
        private final boolean isFivePrime1;
        private final int exonNumber2;
        private final boolean isFivePrime2;

        Key(int exonNumber1, boolean isFivePrime1, int exonNumber2, boolean isFivePrime2) {
            this.exonNumber1 = exonNumber1;
            this.isFivePrime1 = isFivePrime1;
            this.exonNumber2 = exonNumber2;
            this.isFivePrime2 = isFivePrime2;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key))
                return false;
            Key that = (Key) other;
            return new EqualsBuilder()
                    .append(this.exonNumber1, that.exonNumber1)
                    .append(this.exonNumber2, that.exonNumber2)
                    .append(this.isFivePrime1, that.isFivePrime1)
                    .append(this.isFivePrime2, that.isFivePrime2)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(this.exonNumber1)
                    .append(this.exonNumber2)
                    .append(this.isFivePrime1)
                    .append(this.isFivePrime2)
                    .toHashCode();
        }
    }

    /**
     * Inclusive range test against the ranges chosen in init or setShouldLimitWidth.
     */
    private boolean shouldDrawExon(int exonNumber, boolean isFivePrime) {
        if (isFivePrime)
            return (firstFivePrimeExonToDraw <= exonNumber && exonNumber <= lastFivePrimeExonToDraw);
        else
            return (firstThreePrimeExonToDraw <= exonNumber && exonNumber <= lastThreePrimeExonToDraw);
    }

    /**
     * Offsets the row's first column by the exon's distance from the first shown exon; for example
     * first column 1, first exon 4 and exon 6 give column 3.
     */
    private int computeExonColumn(int exonNumber, boolean isFivePrime) {
        if (isFivePrime) {
            return firstFivePrimeExonColumn + exonNumber - firstFivePrimeExonToDraw;
        } else {
            return firstThreePrimeExonColumn + exonNumber - firstThreePrimeExonToDraw;
        }
    }

    /**
     * A link between the two genes is always FUSION whatever its canonical flag; same-gene links
     * split into canonical 5', canonical 3' or non-canonical.
     */
    private LinkType getLinkType(boolean isFivePrime1, boolean isFivePrime2, boolean isCanonical) {
        if (isFivePrime1 != isFivePrime2)
            return LinkType.FUSION;
        else if (!isCanonical)
            return LinkType.NON_CANONICAL;
        else
            return isFivePrime1 ? LinkType.CANONICAL_5P : LinkType.CANONICAL_3P;
    }

    /**
     * Draws one row of exons left to right, one per column, with position labels, a centred exon
     * label and optional internal splice-site marks.
     */
    private void drawExons(boolean isFivePrime, Graphics2D g2d) {
        int column = (isFivePrime ? firstFivePrimeExonColumn : firstThreePrimeExonColumn);
        int firstSupportedExon = isFivePrime ? firstFivePrimeExonToDraw : firstThreePrimeExonToDraw;
        int lastSupportedExon = isFivePrime ? lastFivePrimeExonToDraw : lastThreePrimeExonToDraw;
        // Column 0 starts at x = 35 after the padding; the 3' row sits 125 units below the 5' row.
        double curX = column * (EXON_WIDTH + INTRON_WIDTH) + RIGHT_LEFT_PADDING;
        double curY = isFivePrime ? 0 : TRANSCRIPT_VSPACE;

        FontMetrics exonLabelFontMetrics = g2d.getFontMetrics(EXON_LABEL_FONT);
        FontMetrics posLabelFontMetrics = g2d.getFontMetrics(POS_LABEL_FONT);

        for (int exonNumber = firstSupportedExon; exonNumber <= lastSupportedExon; exonNumber++) {
            boolean canonicalExon = rfp.isCanonicalExon(exonNumber, isFivePrime);
            // Non-canonical exons are half height and shifted down a quarter, so they stay
            // vertically centred on the row where links attach.
            Rectangle2D.Double exonRect = canonicalExon ?
                    new Rectangle2D.Double(curX, curY, EXON_WIDTH, EXON_HEIGHT) :
                    new Rectangle2D.Double(curX, curY + EXON_HEIGHT / 4, EXON_WIDTH, EXON_HEIGHT / 2);
            if (canonicalExon) {
                g2d.setColor(isFivePrime ? FIVE_PRIME_EXON_COLOR : THREE_PRIME_EXON_COLOR);
                g2d.fill(exonRect);
                g2d.setColor(Color.BLACK);
                g2d.setStroke(new BasicStroke(1));
                g2d.draw(exonRect);
            } else {
                // Non-canonical exons get light grey sides and fill with darker grey top and
                // bottom edges instead of a full black outline.
                Line2D topBorder = new Line2D.Double(exonRect.getMinX(), exonRect.getMinY(), exonRect.getMaxX(), exonRect.getMinY());
                Line2D bottomBorder = new Line2D.Double(exonRect.getMinX(), exonRect.getMaxY(), exonRect.getMaxX(), exonRect.getMaxY());
                Line2D leftBorder = new Line2D.Double(exonRect.getMinX(), exonRect.getMinY(), exonRect.getMinX(), exonRect.getMaxY());
                Line2D rightBorder = new Line2D.Double(exonRect.getMaxX(), exonRect.getMinY(), exonRect.getMaxX(), exonRect.getMaxY());
                g2d.setColor(NON_CANONICAL_EXON_COLOR);
                g2d.setStroke(new BasicStroke(1));
                g2d.draw(leftBorder);
                g2d.draw(rightBorder);
                g2d.fill(exonRect);
                g2d.setColor(Color.GRAY);
                g2d.draw(topBorder);
                g2d.draw(bottomBorder);
            }

            String startPosLabel = rfp.getExonStartLabel(exonNumber, isFivePrime);
            g2d.setFont(POS_LABEL_FONT);
            g2d.setColor(Color.GRAY);
            // The start label is centred on the exon's left edge just below it, and the end label
            // on the right edge just above it, so neighbouring labels alternate vertically.
            double posLabelX = exonRect.getX() - posLabelFontMetrics.stringWidth(startPosLabel) / 2.0;
            double posLabelY = exonRect.getY() + exonRect.getHeight() + posLabelFontMetrics.getAscent() * 1.1;
            g2d.drawString(startPosLabel, (float) posLabelX, (float) posLabelY);

            String endPosLabel = rfp.getExonEndLabel(exonNumber, isFivePrime);
            posLabelX = exonRect.getX() + exonRect.getWidth() - posLabelFontMetrics.stringWidth(endPosLabel) / 2.0;
            posLabelY = exonRect.getY() - posLabelFontMetrics.getAscent() * 0.2;
            g2d.drawString(endPosLabel, (float) posLabelX, (float) posLabelY);

            String label = rfp.getExonLabel(exonNumber, isFivePrime);
            // Centres the label inside the exon using string width and line height, then adds the
            // ascent because drawString takes a baseline.
            double textX = exonRect.getX() + (exonRect.getWidth() - exonLabelFontMetrics.stringWidth(label)) / 2;
            double textY = exonRect.getY() + (exonRect.getHeight() - exonLabelFontMetrics.getHeight()) / 2 + exonLabelFontMetrics.getAscent();

            g2d.setFont(EXON_LABEL_FONT);
            g2d.setColor(Color.WHITE);
            g2d.drawString(label, (int) textX, (int) textY);
            // Marks use curX and curY, so they span the full exon height even on a half-height
            // non-canonical exon.
            if (rfp.hasInternalAcceptor(exonNumber, isFivePrime))
                drawBoundary(isFivePrime, true, g2d, curX, curY);
            if (rfp.hasInternalDonor(exonNumber, isFivePrime))
                drawBoundary(isFivePrime, false, g2d, curX, curY);
            // Moves to the next column; exon indices and columns advance together, as
            // computeExonColumn assumes.
            curX += EXON_WIDTH + INTRON_WIDTH;
        }
    }

    /**
     * Draws a vertical line a quarter of the way in for an acceptor or three quarters in for a
     * donor, in the gene color lightened by half.
     */
    private void drawBoundary(boolean isFivePrime, boolean isAcceptor, Graphics2D g2d, double curX, double curY) {
        double boundaryPos = isAcceptor ? (EXON_WIDTH / 4.0) : (EXON_WIDTH * 0.75);
        Line2D.Double boundary = new Line2D.Double(
                curX + boundaryPos, curY,
                curX + boundaryPos, curY + EXON_HEIGHT);
        Color boundaryColor = isFivePrime ? FIVE_PRIME_EXON_COLOR : THREE_PRIME_EXON_COLOR;
        boundaryColor = makeLighter(boundaryColor, 0.5f);
        g2d.setColor(boundaryColor);
        g2d.setStroke(new BasicStroke(1));
        g2d.draw(boundary);
    }

    /**
     * Writes each gene name level with its exon row and the breakpoint labels near the midpoint
     * between rows, 97.5 units down, the 5' label above it and the 3' label below.
     */
    private void drawTextBox(Graphics2D g2d) {
        FontMetrics geneLabelFontMetrics = g2d.getFontMetrics(GENE_LABEL_FONT);
        FontMetrics breakpointPosLabelFontMetrics = g2d.getFontMetrics(BREAKPOINT_POS_LABEL_FONT);

        // 5' Gene Name
        double textY = (EXON_HEIGHT - geneLabelFontMetrics.getHeight()) / 2 + geneLabelFontMetrics.getAscent();
        g2d.setFont(GENE_LABEL_FONT);
        g2d.setColor(FIVE_PRIME_EXON_COLOR);
        g2d.drawString(rfp.getFivePrimeGeneName(), 0 , (int) textY);

        // 5' Breakpoint position
        String fivePrimeBreakpointPos = rfp.getExonEndLabel(rfp.getMainFivePrimeFusionExon(), true);
        String fivePrimePosLabel = "chr" + rfp.getFivePrimeChromosomeName() + ":" + fivePrimeBreakpointPos;
        // The 5' breakpoint is the end label of the main 5' exon and the 3' breakpoint the start
        // label of the main 3' exon.
        textY = (2 * EXON_HEIGHT + TRANSCRIPT_VSPACE) / 2 - breakpointPosLabelFontMetrics.getHeight() - breakpointPosLabelFontMetrics.getAscent();
        g2d.setFont(BREAKPOINT_POS_LABEL_FONT);
        g2d.drawString(fivePrimePosLabel, 0, (int) textY);

        // 3' Gene Name
        textY = TRANSCRIPT_VSPACE + (EXON_HEIGHT - geneLabelFontMetrics.getHeight()) / 2 + geneLabelFontMetrics.getAscent();
        g2d.setFont(GENE_LABEL_FONT);
        g2d.setColor(THREE_PRIME_EXON_COLOR);
        g2d.drawString(rfp.getThreePrimeGeneName(), 0, (int)textY);

        // 3' Breakpoint position
        String threePrimeBreakpointPos = rfp.getExonStartLabel(rfp.getMainThreePrimeFusionExon(), false);
        String threePrimePosLabel = "chr"+ rfp.getThreePrimeChromosomeName() + ":" + threePrimeBreakpointPos;
        textY = (2 * EXON_HEIGHT + TRANSCRIPT_VSPACE) / 2 + breakpointPosLabelFontMetrics.getHeight() - breakpointPosLabelFontMetrics.getAscent();
        g2d.setFont(BREAKPOINT_POS_LABEL_FONT);
        g2d.drawString(threePrimePosLabel, 0, (int) textY);
    }

    /**
     * Scales width by log(count) / log(maxCount) up to half an exon height; for example count 10
     * with max 100 gives 0.5 * 17.5 = 8.75, and count 1 falls back to the 1-unit minimum.
     */
    private static double linkWidth(int count, int maxCount) {
        double maxLineWidth = EXON_HEIGHT / 2.0;
        return Math.max(1, (Math.log(count) / Math.log(maxCount)) * maxLineWidth);
    }

    /**
     * Draws one link with its read-count label, either as an arc within a row or as an S-curve,
     * and restores the clip afterwards.
     */
    private static void drawSpanningLink(int column1, int row1, ExonConnection.FusionType fusionType1, int column2, int row2, ExonConnection.FusionType fusionType2, int count, double width, LinkType linkType, Graphics2D g2d, Set<Vector2D> labelPositions) {
        FontMetrics readCountFontMetrics = g2d.getFontMetrics(READ_COUNT_FONT);
        Shape oldClip = g2d.getClip();

        // Starts at the right edge of the first exon: for column 2 that is 2 * 140 + 70 + 35 =
        // 385.
        double xs = column1 * (EXON_WIDTH + INTRON_WIDTH) + EXON_WIDTH + RIGHT_LEFT_PADDING;
        // A donor inside the exon moves the start 17.5 units left into the exon body.
        xs -= ((fusionType1 == ExonConnection.FusionType.WITHIN_EXON_DONOR) ? EXON_HEIGHT / 2.0 : 0);
        double ys = row1 * TRANSCRIPT_VSPACE + EXON_HEIGHT / 2.0;

        // Ends at the left edge of the second exon, moved 17.5 units right for an acceptor inside
        // the exon.
        double xe = column2 * (EXON_WIDTH + INTRON_WIDTH) + RIGHT_LEFT_PADDING;
        xe += ((fusionType2 == ExonConnection.FusionType.WITHIN_EXON_ACCEPTOR) ? EXON_HEIGHT / 2.0 : 0);
        double ye = row2 * TRANSCRIPT_VSPACE + EXON_HEIGHT / 2.0;

        // Replaces the clip so a thick stroke cannot paint over the two exons the link touches;
        // the saved clip is restored at the end.
        clipToAvoidBorderOfLinkExtendingIntoExon(g2d, xs, ys, xe, ye);

        // Same-row links between non-neighbouring columns become arcs; neighbours and links
        // between rows use a single curve.
        if (row1 == row2 && column1 != (column2 - 1)) {
            // Arc height grows with the square root of the columns spanned, capped at 2.5; for
            // example spanning 3 columns gives √3 ≈ 1.73, rising 60.6 units, upward for row 0 and
            // downward for row 1.
            double spacing = Math.min(EXON_SKIPPING_MAX_HEIGHT, Math.sqrt(Math.abs(column1 - column2)));

            double qx1 = xs + EXON_WIDTH / 2;
            double qy1 = ys + (row1 == 0 ? -1 : 1) * (EXON_HEIGHT * spacing);
            double xm = (xs + xe) / 2.0;
            double qx2 = xe - EXON_WIDTH / 2.0;

            Path2D link = new Path2D.Double();
            link.moveTo(xs, ys);
            // Two cubic segments meet at the apex midpoint xm, each leaving and entering its end
            // horizontally.
            link.curveTo(qx1, ys, qx1, qy1, xm, qy1);
            link.curveTo(qx2, qy1, qx2, ys, xe, ye);

            g2d.setStroke(new BasicStroke((float) width));
            g2d.setColor(linkType.getLinkColor());
            g2d.draw(link);

            String label = Integer.toString(count);
            double textX = xm - readCountFontMetrics.stringWidth(label) / 2.0;
            double textY = qy1 - readCountFontMetrics.getHeight() / 2.0 + readCountFontMetrics.getAscent();

            g2d.setFont(READ_COUNT_FONT);
            g2d.setColor(Color.BLACK);
            g2d.drawString(label, (int) textX, (int) textY);
        } else {
            // Control points one exon width inward at the end heights give horizontal tangents at
            // both exons.
            double qx1 = xs + EXON_WIDTH;
            double qx2 = xe - EXON_WIDTH;

            Path2D link = new Path2D.Double();
            link.moveTo(xs, ys);
            link.curveTo(qx1, ys, qx2, ye, xe, ye);

            g2d.setStroke(new BasicStroke((float) width));
            g2d.setColor(linkType.getLinkColor());
            g2d.draw(link);

            String label = Integer.toString(count);
            double textX = -readCountFontMetrics.stringWidth(label) / 2.0;
            double textY = -readCountFontMetrics.getHeight() / 2.0 + readCountFontMetrics.getAscent();

            // center curve
            Vector2D textPosition = positionBezierCurve(0.5, new Vector2D(xs, ys), new Vector2D(qx1, ys),
                    new Vector2D(qx2, ye), new Vector2D(xe, ye));
            double angle = angleBezierCurve(0.5, xs, ys, qx1, ys, qx2, ye, xe, ye);
            // slightly left on curve
            if (!labelPositions.add(textPosition)) {
                textPosition = positionBezierCurve(0.4, new Vector2D(xs, ys), new Vector2D(qx1, ys),
                        new Vector2D(qx2, ye), new Vector2D(xe, ye));
                angle = angleBezierCurve(0.4, xs, ys, qx1, ys, qx2, ye, xe, ye);
                if (!labelPositions.add(textPosition)) {
                    textPosition = positionBezierCurve(0.6, new Vector2D(xs, ys), new Vector2D(qx1, ys),
                            new Vector2D(qx2, ye), new Vector2D(xe, ye));
                    angle = angleBezierCurve(0.6, xs, ys, qx1, ys, qx2, ye, xe, ye);
                }
            }

            // Text offsets were computed around the origin, so translating to the curve point and
            // rotating to its tangent centres the label along the link.
            AffineTransform orig = g2d.getTransform();
            g2d.translate(textPosition.getX(), textPosition.getY());
            g2d.rotate(angle);

            g2d.setFont(READ_COUNT_FONT);
            g2d.setColor(Color.BLACK);
            g2d.drawString(label, (int) textX, (int) textY);

            g2d.setTransform(orig);
        }

        // Restoring the clip keeps the exon-cutting clip from affecting later links or the caller.
        g2d.setClip(oldClip);
    }

    /**
     * Builds a tall rectangle around the link's horizontal extent, from -125 to 500 in y, then
     * removes an exon-sized box ending at the start point and one starting at the end point.
     */
    private static void clipToAvoidBorderOfLinkExtendingIntoExon(Graphics2D g2d, double xs, double ys, double xe, double ye) {
        Area clipArea = new Area(new Rectangle2D.Double(
                Math.min(xs, xe) - EXON_WIDTH, -TRANSCRIPT_VSPACE,
                Math.max(xs, xe) + EXON_WIDTH, 5 * TRANSCRIPT_VSPACE
        ));

        // The start box spans the 70 units left of xs at full exon height around ys, the area of
        // the source exon.
        clipArea.subtract(new Area(new Rectangle2D.Double(
                xs - EXON_WIDTH, ys - EXON_HEIGHT / 2,
                EXON_WIDTH, EXON_HEIGHT
        )));

        // The end box spans the 70 units right of xe, the target exon's area.
        clipArea.subtract(new Area(new Rectangle2D.Double(
                xe, ye - EXON_HEIGHT / 2,
                EXON_WIDTH, EXON_HEIGHT
        )));

        g2d.setClip(clipArea);
    }

    /**
     * Evaluates the cubic Bézier in Bernstein form; at t = 0.5 the weights are 1/8, 3/8, 3/8 and
     * 1/8.
     */
    private static Vector2D positionBezierCurve(double t, Vector2D p1, Vector2D p2, Vector2D p3, Vector2D p4) {
        double u = 1 - t;
        return p1.scalarMultiply(u * u * u)
                .add(p2.scalarMultiply(3 * u * u * t))
                .add(p3.scalarMultiply(3 * u * t * t))
                .add(p4.scalarMultiply(t * t * t));
    }

    /**
     * Uses the quadratic Bernstein form of the cubic's derivative without its factor 3, which
     * cancels in dy/dx.
     */
    private static double angleBezierCurve(double t, double p0x, double p0y, double p1x, double p1y, double p2x, double p2y, double p3x, double p3y) {
        double dydt = 0;
        double dxdt = 0;
        double b20 = (1 - t) * (1 - t);
        double b21 = 2 * t * (1 - t);
        double b22 = t * t;
        dydt += b20 * (p1y - p0y);
        dydt += b21 * (p2y - p1y);
        dydt += b22 * (p3y - p2y);
        dxdt += b22 * (p3x - p2x);
        dxdt += b20 * (p1x - p0x);
        dxdt += b21 * (p2x - p1x);

        // A vertical tangent gives π/2, and a zero derivative gives 0 rather than dividing zero by
        // zero.
        if (dxdt == 0) {
            if (dydt == 0) {
                return 0;
            }
            return Math.PI / 2;
        }
        // atan keeps the angle between -π/2 and π/2, so rotated labels never read upside down.
        return Math.atan(dydt / dxdt);
    }

    /**
     * Copies the RGB channels and replaces only the alpha.
     */
    private static Color makeTransparent(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /**
     * Blends each channel toward white: c becomes c * (1 - amount) + amount * 255, so amount 0.5
     * turns (0, 136, 0) into (127, 195, 127); an amount outside 0 to 1 can yield channels outside
     * Color's 0 to 255 range.
     */
    public static Color makeLighter(Color color, float amount) {
        int red = (int)(((color.getRed() * (1.0f - amount) / 255) + amount) * 255);
        int green = (int)(((color.getGreen() * (1.0f - amount) / 255) + amount) * 255);
        int blue = (int)(((color.getBlue() * (1.0f - amount) / 255) + amount) * 255);
        return new Color(red, green, blue);
    }

    /**
     * Maps each link category to its semi-transparent stroke color.
     */
    private enum LinkType {
        FUSION(FUSION_LINK_COLOR),
        CANONICAL_5P(FIVE_PRIME_LINK_COLOR),
        CANONICAL_3P(THREE_PRIME_LINK_COLOR),
        NON_CANONICAL(NON_CANONICAL_LINK_COLOR);
        Color linkColor;

        LinkType(Color linkColor) {
            this.linkColor = linkColor;
        }

        public Color getLinkColor() {
            return linkColor;
        }
    }

    /**
     * Only changes the scale target used by internalDraw; ranges and columns are left as they are.
     */
    public void setInnerWidth(double width) {
        this.width = width;
    }

    /**
     * The ±5 clamp in both range methods depends on this flag, so the four range fields are
     * recomputed here.
     */
    public void setShouldLimitWidth(boolean shouldLimitWidth) {
        this.shouldLimitWidth = shouldLimitWidth;

        // Update ranges that may have changed
        this.firstFivePrimeExonToDraw = fivePrimeExonRangeToDraw().left();
        this.firstThreePrimeExonToDraw = threePrimeExonRangeToDraw().left();
        this.lastFivePrimeExonToDraw = fivePrimeExonRangeToDraw().right();
        this.lastThreePrimeExonToDraw = threePrimeExonRangeToDraw().right();
    }
}
