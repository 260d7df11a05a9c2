/*
 * Draws statistical comparison items as feature shapes and maps mouse positions back to the items
 * that were drawn. initFeatureRendering configures the shared FeatureShapeTool and FeatureBoxTool,
 * sets the vertical shift yOffset and, except for a highlight pass, empties the list of rendered
 * items. drawItems then draws each item with the graphics shifted by yOffset and records it, and
 * highlightItem redraws a single item in highlight mode. The mouse handlers undo the same shift on
 * y, search the recorded items newest first and pass any hit to the presentation model, so hit
 * testing depends on rendering having run first.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.statisticalcomparison;

import com.zalvevio.api.clc.editors.graphics.sequence.AgnosticMouseHandler;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureBoxTool;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureShapeTool;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonTrackItemInfo;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonTrackSessionRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.expression.StatisticalComparisonTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.PlatformAgnosticMouseAdapter;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public final class StatisticalComparisonTrackSessionNode extends
	AbstractTrackSessionNode<StatisticalComparisonTrackSessionRenderer> implements
	StatisticalComparisonTrackSessionRenderer, AgnosticMouseHandler {

    /**
     * Shape tool used both for drawing and for hit testing; it is built around fbt.
     */
    private final FeatureShapeTool fst;
    private final FeatureBoxTool fbt;
    /**
     * Items in draw order since the last non-highlight initFeatureRendering; the hit tests read it
     * back to front.
     */
    private final List<StatisticalComparisonTrackItemInfo> featureInfosRendered = new ArrayList<StatisticalComparisonTrackItemInfo>();
    /**
     * Vertical shift applied to the graphics while drawing and removed from mouse y by translateY;
     * set in initFeatureRendering.
     */
    private double yOffset;
    private StatisticalComparisonTrackSessionRendererPresentationModel model;

    public StatisticalComparisonTrackSessionNode(
	    StatisticalComparisonTrackSessionRendererPresentationModel model,
	    RendererConfiguration config) {
	super(model, config);
	fbt = new FeatureBoxTool();
	// fst receives this same fbt instance, so offsets and settings later set on fbt act on the box
	// tool that fst holds.
	fst = new FeatureShapeTool(null, fbt);
	// Routes mouse events from the platform to the handle methods of this node.
	this.addMouseInputListener(new PlatformAgnosticMouseAdapter(this));
	this.model = model;
    }

    private final boolean isInside(double x, double y, double startCoord,
	    double endCoord, StatisticalComparisonTrackItemInfo fi) {
	// Moves the box tool's offset to the mouse x, and the start and end are passed relative to x,
	// so the test runs in coordinates centred on the pointer; for example x 150, start 100 and end
	// 300 give -50 and 150.
	fbt.setOffset(x);
	if (fst.isInside(fi.asFeatureInfo(), 0.0, 0, y,
		(float) (startCoord - x), (float) (endCoord - x))) {
	    return true;
	} else {
	    return false;
	}
    }

    protected final StatisticalComparisonTrackItemInfo getItemInfo(double x, double yUntranslated) {
	// Undoes the drawing shift: with yOffset -8, a mouse y of 10 is tested at 18.
	double y = translateY(yUntranslated);
	final double startCoord = currentPositionProvider
		.getStartCoordinate(scaleX);
	final double endCoord = currentPositionProvider.getEndCoordinate(scaleX);
	// A pointer outside the visible coordinate range never hits anything, so the item list is not
	// searched.
	if (x < startCoord || endCoord < x) {
	    return null;
	}
	// The search runs backwards, so where items overlap, the one drawn last wins.
	for (int i = featureInfosRendered.size() - 1; 0 <= i; i--) {
	    StatisticalComparisonTrackItemInfo fi = featureInfosRendered.get(i);
	    if (isInside(x, y, startCoord, endCoord, fi)) {
		return fi;
	    }
	}
	return null;

    }

    @Override
    public boolean hasScales() {
	return false;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void setHeight(double height) {
	// The node spans y from -height to 0; a height of 25 gives the range -25 to 0.
	setMinY(-(height));
	setMaxY(0);
    }

    @Override
    public void initFeatureRendering(FeatureRenderSettings frs,
	    boolean drawOutline, boolean highlight) {
	fst.setRenderSettings(frs);
	fbt.setRenderSettings(frs);
	// A highlight pass keeps the recorded items, so drawing a highlight does not empty the list
	// that hit testing needs.
	if (highlight == false) {
	    featureInfosRendered.clear();
	}
	clip(g2d, offset);
	fbt.setScaleX(getScaleX());
	fbt.setOffset(offset);
	fbt.setPositionProvider(currentPositionProvider);
	fst.setSimple(drawOutline);
	// The features are drawn above the axis by half the feature width plus the arrow distance;
	// halfWidth 5 and arrowDist 3 give -8.
	this.yOffset = -frs.halfWidth - frs.arrowDist;
    }

    /**
     * Takes the larger of the current clip's left edge and getClipLeft, and the smaller of its
     * right edge and getClipRight, then intersects the graphics clip with a tall rectangle that
     * starts at that left edge.
     */
    private double[] clip(Graphics2D g2d, double offset) {
	double[] result = new double[2];
	Rectangle2D clipBounds = g2d.getClipBounds();
	result[0] = Math.max(clipBounds.getMinX(), getClipLeft(offset));
	result[1] = Math.min(clipBounds.getMaxX(), getClipRight(offset));
	g2d.clip(new Rectangle2D.Double(result[0], -20000, result[1], 40000));
	return result;
    }

    private double getClipLeft(double offset) {
	// With offset 40 the left limit is -41, one unit beyond the negated offset.
	return -offset - 1;
    }

    private double getClipRight(double offset) {
	// The right limit is the visible end coordinate at the current scale plus 2.
	return currentPositionProvider.getEndCoordinate(getScaleX()) + 2;
    }

    private double translateY(double y) {
	return y - yOffset;
    }

    @Override
    public void handleMouseLeave() {
	model.handleMouseLeavingVariant();
    }

    @Override
    public void handleMouseClick(double x, double y) {
	// Translates y here because the lookup below expects a y that has already been translated.
	y = translateY(y);
	StatisticalComparisonTrackItemInfo vi = getStatisticalComparisonTrackItemInfo(x, y);
	if (vi != null) {
	    // The false flag marks a single click; handleMouseDoubleClick passes true.
	    model.handleMouseClickedOnItem(vi, false);
	}
    }

    @Override
    public void handleMouseDoubleClick(double x, double y) {
	y = translateY(y);
	StatisticalComparisonTrackItemInfo vi = getStatisticalComparisonTrackItemInfo(x, y);
	if (vi != null) {
	    model.handleMouseClickedOnItem(vi, true);
	}
    }

    @Override
    public void handlePopupTrigger(ClcMouseEvent event, double x, double y) {
	y = translateY(y);
	StatisticalComparisonTrackItemInfo vi = getStatisticalComparisonTrackItemInfo(x, y);
	if (vi != null) {
	    model.handlePopupInvokedOnItem(event, vi);
	}
    }

    // Expects y already translated by the caller.
    private StatisticalComparisonTrackItemInfo getStatisticalComparisonTrackItemInfo(double x,
	    double y) {
	final double startCoord = currentPositionProvider
		.getStartCoordinate(scaleX);
	final double endCoord = currentPositionProvider.getEndCoordinate(scaleX);
	if (x < startCoord || endCoord < x) {
	    return null;
	}

	// Newest-first search, the same as in getItemInfo, so that clicks and hovers pick the same
	// item.
	for (int i = featureInfosRendered.size() - 1; 0 <= i; i--) {
	    StatisticalComparisonTrackItemInfo fi = featureInfosRendered.get(i);
	    if (isInside(x, y, startCoord, endCoord, fi)) {
		return fi;
	    }
	}
	return null;
    }

    @Override
    public void handleMouseMove(double x, double y, int tooltipX, int tooltipY,
	    boolean immediatePopup) {
	// getItemInfo translates y itself, so the raw y is passed.
	StatisticalComparisonTrackItemInfo vi = getItemInfo(x, y);
	if (vi != null) {
	    // Shifts x left by half a position width before converting it to a position; with a width
	    // of 10, x 105 is looked up as 100.
	    int pos = currentPositionProvider.getPosition(x - 0.5d
		    * currentPositionProvider.getPositionWidth(scaleX), scaleX);
	    model.handleMouseOverVariant(vi, pos, tooltipX, tooltipY,
		    immediatePopup);
	} else {
	    // Moving off every item is reported as leaving, so the model drops its hover state.
	    handleMouseLeave();
	}
    }

    @Override
    public void highlightItem(StatisticalComparisonTrackItemInfo highlighted) {
	// Applies the same shift as drawItems so the highlight lies over the drawn shape; the item is
	// not added to the rendered list.
	g2d.translate(0, yOffset);
	fst.drawFeature(
		g2d,
		offset,
		highlighted.asFeatureInfo(),
		(float) (currentPositionProvider.getStartCoordinate(getScaleX()) - offset),
		(float) (currentPositionProvider.getEndCoordinate(getScaleX()) - offset),
		true, null);
	// Restores the translation so later drawing on the shared graphics is not shifted.
	g2d.translate(0, -yOffset);
    }

    @Override
    public DrawingResult drawItems(
	    List<StatisticalComparisonTrackItemInfo> featureInfos) {
	g2d.translate(0, yOffset);
	for (StatisticalComparisonTrackItemInfo fi : featureInfos) {
	    fst.drawFeature(
		    g2d,
		    offset,
		    fi.asFeatureInfo(),
		    (float) (currentPositionProvider.getStartCoordinate(getScaleX()) - offset),
		    (float) (currentPositionProvider.getEndCoordinate(getScaleX()) - offset),
		    false, null);
	    // Records each item in draw order for the newest-first hit tests.
	    featureInfosRendered.add(fi);
	}
	g2d.translate(0, -yOffset);
	return DrawingResult.NORMAL;
    }
}
