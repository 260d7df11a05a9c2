/*
 * Shows a dashed vertical ruler under the mouse with the 1-based reference position there, plus
 * feature details when the active rendering context highlights a feature. The mouse listener
 * stores the pointer's x in the field x. It sets x to NaN when the pointer leaves or falls outside
 * the node's coordinate range, and it repaints the hover layer. internalDraw reads x, the
 * insertion position provider and the highlighted object. It then draws either a plain label
 * through drawGlyph or a wider box through drawInfo. setVisible and setMouseRange set visibility
 * and the y band that counts as inside.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.coord;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.main.tracks.FeaturePositionInformation;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonTrackItemInfo;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackEditorModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.swing.event.MouseInputAdapter;

public class VerticalRulerNode extends SequentialChildNode {

    private final static Stroke RULER_STROKE = LineType.LONG_DASH.createStroke(LineWidth.THIN);
    private final static Stroke ARROW_STROKE = LineType.LINE.createStroke(LineWidth.THIN);
    private final static Color RULER_COLOR = Color.GRAY;
    private final static Color POS_BACKGROUND_COLOR = new Color(1f, 1f, 1f, 0.9f);
    /**
     * Arrow outline for each strand, drawn after the feature name: pointing right for PLUS, left
     * for MINUS and double-headed for UNDEFINED.
     */
    private static final Map<Region.Strand, Shape> STRAND_SYMBOLS = calculateStrandSymbols();

    private final BackgroundRenderingContext context;
    /**
     * Background rectangle reused for every label; drawInfo and drawGlyph each reset its frame
     * before filling it.
     */
    private final Rectangle2D posBox = new Rectangle2D.Double();
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    private final Line2D rulerLine = new Line2D.Double();
    private final TickFontModel fontModel;
    /**
     * Pointer x in node coordinates, or NaN when no ruler should be drawn; the mouse listener
     * writes it and hover-layer drawing reads it.
     */
    private double x = Double.NaN;
    private boolean isVisible;
    /**
     * Vertical band used by isInside. Both values start at 0, so no point counts as inside until
     * setMouseRange is called.
     */
    private double mouseMinY;
    private double mouseMaxY;
    private TrackEditorModel editorModel;

    public VerticalRulerNode(BackgroundRenderingContext context, RendererConfiguration config, TickFontModel fontModel, TrackEditorModel editorModel) {
        super(config.getLetterPositionProvider(), config.getLinePositionProvider());
        this.context = context;
        this.editorModel = editorModel;
        setMinY(-10);
        this.fontModel = fontModel;
        addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                x = Double.NaN;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // While hidden, x keeps its last value; internalDraw checks isVisible again before
                // using it.
                if (!isVisible) {
                    return;
                }
                x = ((ClcMouseEvent) e).getDoubleX();
                // A pointer left of the start coordinate or right of the end coordinate clears the
                // ruler rather than drawing it outside the node.
                if (x < currentPositionProvider.getStartCoordinate(scaleX) || currentPositionProvider.getEndCoordinate(scaleX) < x){
                    x = Double.NaN;
                }
                repaint(DrawingLayer.MOUSE_HOVER);
            }
        });
    }

    private static Map<Region.Strand, Shape> calculateStrandSymbols() {
        Map<Region.Strand, Shape> map = new EnumMap<Region.Strand, Shape>(Region.Strand.class);
        map.put(Region.Strand.UNDEFINED, getUndefinedArrow());
        map.put(Region.Strand.PLUS, getRightArrow());
        map.put(Region.Strand.MINUS, getLeftArrow());
        return Collections.unmodifiableMap(map);
    }

    /**
     * The outline spans x and y from -3 to 3; scaling by 1.5 makes it run from -4.5 to 4.5, a
     * width of 9.
     */
    private static Shape getRightArrow(){
        Polygon polygon = new Polygon();
        polygon.addPoint(-3, 1);
        polygon.addPoint( 0, 1);
        polygon.addPoint( 0, 3);
        polygon.addPoint( 3, 0);
        polygon.addPoint( 0, -3);
        polygon.addPoint( 0, -1);
        polygon.addPoint(-3, -1);
        return AffineTransform.getScaleInstance(1.5, 1.5).createTransformedShape(polygon);
    }

    /**
     * Mirrors the right arrow about x = 0.
     */
    private static Shape getLeftArrow(){
        return AffineTransform.getScaleInstance(-1.0, 1.0).createTransformedShape(getRightArrow());
    }

    /**
     * A second, left-pointing head widens the shape to x -6..3, which scales to -9..4.5.
     */
    private static Shape getUndefinedArrow(){
        Polygon polygon = new Polygon();
        polygon.addPoint(-3, 1);
        polygon.addPoint( 0, 1);
        polygon.addPoint( 0, 3);
        polygon.addPoint( 3, 0);
        polygon.addPoint( 0, -3);
        polygon.addPoint( 0, -1);
        polygon.addPoint(-3, -1);
        polygon.addPoint(-3, -3);
        polygon.addPoint(-6, 0);
        polygon.addPoint(-3, 3);
        return AffineTransform.getScaleInstance(1.5, 1.5).createTransformedShape(polygon);
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset){
        // Only the mouse-hover layer shows the ruler, so moving it needs to repaint only that
        // layer.
        if (!isVisible || drawingLayer != DrawingLayer.MOUSE_HOVER || Double.isNaN(x)){
            return DrawingResult.NORMAL;
        }
        // Maps x, shifted left by half a position's width, to an insertion position. It converts
        // that to a reference position and adds one for the 1-based label.
        int pos = currentPositionProvider.getPosition(x - 0.5 * currentPositionProvider.getPositionWidth(scaleX), scaleX);
        InsertionPositionProvider expPoser = editorModel.getInsertionPositionProvider();
        int showPos = expPoser.getReferencePosition(pos) + 1;
        g2d.setStroke(RULER_STROKE);
        g2d.setColor(RULER_COLOR);
        // The line spans the node's full height, from y 0 to getMaxY.
        rulerLine.setLine(x - offset, 0, x - offset, getMaxY());
        g2d.draw(rulerLine);
        Font font = fontModel.getFont();
        g2d.setFont(font);
        Object highlightedObject = editorModel.getActiveRenderingContext().getHighlightedObject();
        String relativePosition = "";
        Feature feature = null;
        FeatureInfo fi = null;
        // A statistical comparison item is turned into feature info, so both kinds of highlight
        // show the same details.
        if (highlightedObject instanceof FeatureInfo){
            fi = (FeatureInfo) highlightedObject;
        } else if (highlightedObject instanceof StatisticalComparisonTrackItemInfo){
            fi = ((StatisticalComparisonTrackItemInfo) highlightedObject).asFeatureInfo();
        }
        if (fi != null && fi.feature != null){
            feature = fi.feature;
            // showPos - 1 passes the 0-based reference position.
            FeaturePositionInformation info = FeaturePositionInformation.newInstance(feature, showPos - 1);
            relativePosition = getRelativePositionForFeature(info);
            GlyphVector positionGlyph = font.createGlyphVector(g2d.getFontRenderContext(), nf.format(showPos));
            GlyphVector nameGlyph = font.createGlyphVector(g2d.getFontRenderContext(), info.getFeatureName());
            Shape arrow = STRAND_SYMBOLS.get(info.getStrand());
            GlyphVector infoGlyph = font.createGlyphVector(g2d.getFontRenderContext(), relativePosition);
            if (start != end) {// controls that the node has a width at all
                drawInfo(g2d, positionGlyph, nameGlyph, arrow, infoGlyph, offset);
            }

        } else {
            // Without a highlighted feature, relativePosition stays empty and the label holds just
            // the formatted position.
            GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), nf.format(showPos) + " " + relativePosition);
            drawGlyph(g2d, offset, gv, x);
        }
        return DrawingResult.NORMAL;

    }

    private void drawInfo(Graphics2D g2d, GlyphVector posGlyph, GlyphVector nameGlyph, Shape arrow, GlyphVector infoGlyph, double offset) {
        double posWidth = posGlyph.getVisualBounds().getWidth();
        double nameWidth = nameGlyph.getVisualBounds().getWidth();
        double arrowWidth = arrow.getBounds2D().getWidth();
        double infoWidth = infoGlyph.getVisualBounds().getWidth();
        // The extra 30 covers the 5-pixel gap after the position, the 10-pixel gap before the
        // arrow and the remaining margin.
        double width = posWidth + nameWidth + arrowWidth + infoWidth + 30;
        double height = Math.max(Math.max(nameGlyph.getVisualBounds().getHeight(), posGlyph.getVisualBounds().getHeight()),
                Math.max(arrow.getBounds2D().getHeight(), infoGlyph.getVisualBounds().getHeight()));
        double drawX = x - posWidth /2.0;
        // Keeps the text inside the clip: first no further left than its left edge, then no
        // further right than its right edge minus the box width. If the box is wider than the
        // clip, the right-edge limit wins.
        float posOffset = (float) Math.max(g2d.getClipBounds().getMinX(), drawX - offset);
        posOffset = (float) Math.min(posOffset, g2d.getClipBounds().getMaxX() - width);
        float nameOffset = (float) (posOffset + posWidth + 5);
        // Arrow shapes are centred on 0, so subtracting the x of their bounds puts the left edge
        // 10 pixels after the name. Example: the right arrow's bounds start at -4.5, so its origin
        // sits 14.5 pixels after the name and the info text starts 9 further on.
        double arrowOffset = nameOffset + nameWidth + 10 - arrow.getBounds2D().getX();
        double infoOffset = arrowOffset + arrow.getBounds2D().getWidth();

        // The box is centred vertically on y 0 with 2 pixels of padding above and below; text
        // baselines sit half the height below 0.
        posBox.setFrame(drawX - offset - 2, -0.5 * height - 2, width,  height + 4);
        g2d.setColor(POS_BACKGROUND_COLOR);
        g2d.fill(posBox);
        g2d.setColor(RULER_COLOR);
        g2d.drawGlyphVector(posGlyph, posOffset, (float) (0.5 * height));
        g2d.drawGlyphVector(nameGlyph, nameOffset, (float) (0.5 * height));
        AffineTransform at = new AffineTransform();
        // Shifts the arrow 2 pixels down as well as to its horizontal slot.
        at.setToTranslation(arrowOffset, 2);
        Shape transformedArrow = at.createTransformedShape(arrow);
        g2d.setStroke(ARROW_STROKE);
        g2d.draw(transformedArrow);
        g2d.setStroke(RULER_STROKE); // restore the ruler stroke
        g2d.drawGlyphVector(infoGlyph, (float) infoOffset, (float) (0.5 * height));
    }

    /**
     * Centres the label on x and clamps it to the range from 0 to the end coordinate; for labels
     * wider than the node the left clamp wins. The background box adds 2 pixels on every side.
     */
    private void drawGlyph(Graphics2D g2d, double offset, GlyphVector gv, double x) {
        double width = gv.getLogicalBounds().getWidth();
        double height = gv.getVisualBounds().getHeight();
        double drawX = x - width /2.0;
        if (currentPositionProvider.getEndCoordinate(scaleX) < drawX + width){
            drawX = currentPositionProvider.getEndCoordinate(scaleX) - width;
        }
        if (drawX < 0){
            drawX = 0.0;
        }
        posBox.setFrame(drawX - offset - 2, -0.5 * height - 2, width + 4,  height + 4);
        g2d.setColor(POS_BACKGROUND_COLOR);
        g2d.fill(posBox);
        g2d.setColor(RULER_COLOR);
        g2d.drawGlyphVector(gv, (float) (drawX - offset), (float) (0.5 * height));
    }

    /**
     * Joins "(exon index/total exon count)" and the relative position from info, formatted with
     * nf, using a single space.
     */
    private String getRelativePositionForFeature(FeaturePositionInformation info) {
        StringJoiner relativePosition = new StringJoiner(" ");
        relativePosition.add("(" + info.getExonIndexAsString() + "/" + info.getTotalExonCount() + ")");
        relativePosition.add(info.getRelativePosition(nf));
        return relativePosition.toString();
    }

    @Override
    protected void drawingDone() {
        // Reports under the key "ruler" only when the context asks for rendering reports.
        if (context.reportRendering()){
           context.objectsRendered("ruler", isVisible);
        }
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public void setMouseRange(double minY, double maxY) {
        mouseMinY = minY;
        mouseMaxY = maxY;
    }

    @Override
    protected boolean isInside(double x, double y) {
        return (mouseMinY < y && y < mouseMaxY);
    }

}
