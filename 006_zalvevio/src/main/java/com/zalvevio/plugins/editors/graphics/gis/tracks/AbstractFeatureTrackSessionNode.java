/*
 * Base for track renderers that draw sequence features and map mouse activity back to them.
 * initFeatureRendering configures the shape and box tools, clips the graphics and resets the hit
 * list; drawFeatures then draws each feature shifted by yOffset and records it, while
 * highlightFeature redraws one without recording. Mouse listeners find the topmost recorded
 * feature under the pointer via getFeature and forward it to the model's
 * FeatureTrackMouseEventHandler callbacks.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureBoxTool;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureShapeTool;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureRendering;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

public abstract class AbstractFeatureTrackSessionNode<R extends TrackSessionRenderer<R>, M extends TrackSessionRendererPresentationModel<R> & FeatureTrackMouseEventHandler> extends AbstractTrackSessionNode<R> implements TrackSessionRenderer<R>, FeatureRendering {

    private final FeatureShapeTool fst;
    private final FeatureBoxTool fbt;

    /**
     * Features of the current pass in drawing order; cleared by a non-highlight
     * initFeatureRendering and scanned newest-first for hit tests.
     */
    private final List<FeatureInfo> featureInfosRendered = new ArrayList<FeatureInfo>();
    /**
     * Vertical shift used both when drawing and when mapping mouse y back; halfWidth 5 and
     * arrowDist 3 give -8.
     */
    private double yOffset;

    public AbstractFeatureTrackSessionNode(final M model, RendererConfiguration config) {
	super(model, config);
	fbt = new FeatureBoxTool();
	fst = new FeatureShapeTool(null, fbt);
	addMouseInputListener(new MouseInputAdapter() {
	    @Override
	    public void mouseMoved(MouseEvent e) {
		final ClcMouseEvent event = (ClcMouseEvent)e;
		FeatureInfo f = getFeature(event);
		if (f != null) {
		    model.handleMouseOverFeature(e,f, currentPositionProvider.getResiduePosition(event.getDoubleX(), getScaleX()));
		} else {
		    // Runs on every move that is not over a feature, not only on the move that leaves one.
		    model.handleMouseLeavingFeature();
		}
	    }

	    @Override
	    public void mouseClicked(MouseEvent e) {
		final ClcMouseEvent event = (ClcMouseEvent)e;
		FeatureInfo f = getFeature(event);
		if (f != null) {
		    model.handleMouseClickedOnFeature(e,f);
		}
	    }

	    @Override
	    public void mousePressed(final MouseEvent e) {
		// Popup triggers come on press on some platforms and on release on others, so both are
		// checked.
		if (! e.isPopupTrigger()) {
		    return;
		}
		invokePopup(e);
	    }

	    @Override
	    public void mouseReleased(final MouseEvent e) {
		if (! e.isPopupTrigger()) {
		    return;
		}
		invokePopup(e);
	    }

	    private void invokePopup(MouseEvent e) {
		final ClcMouseEvent event = (ClcMouseEvent)e;
		FeatureInfo f = getFeature(event);
		if (f != null) {
		    model.handlePopupInvokedOnFeature(e, f);
		}
	    }

	    @Override
	    public void mouseExited(MouseEvent e) {
		model.handleMouseLeavingFeature();
	    }
	});
    }

    protected final FeatureInfo getFeature(MouseEvent event) {
	double x = ((ClcMouseEvent)event).getDoubleX();
	double startCoord = currentPositionProvider.getStartCoordinate(scaleX);
	double endCoord = currentPositionProvider.getEndCoordinate(scaleX);
	// A pointer outside the visible coordinate range never hits a feature.
	if (x < startCoord || endCoord < x) {
	    return null;
	}
	// Undoes the drawing shift so y matches the features' space; with yOffset -8 a mouse y of -20
	// becomes -12.
	double y = ((ClcMouseEvent)event).getDoubleY() - yOffset;
	// Scanning from the last drawn makes an overlapping feature painted on top win.
	for (int i = featureInfosRendered.size() -1; 0 <= i; i--) {
	    FeatureInfo fi = featureInfosRendered.get(i);
	    if (isInside(x, y, startCoord, endCoord, fi)) {
		return fi;
	    }
	}
	return null;
    }

    private final boolean isInside(double x, double y, double startCoord, double endCoord, FeatureInfo fi) {
	// The hit test is centred on the pointer: the box tool's offset moves to x and the visible
	// bounds are passed relative to x.
	fbt.setOffset(x);
	if (fst.isInside(fi, 0, 0 , y, (float)(startCoord - x), (float)(endCoord - x))) {
	    return true;
	}
	return false;
    }

    @Override
    public final boolean hasScales() {
	return false;
    }

    /**
     * @return the left and right clipping bounds after the clip has been applied.
     */
    protected final double[] clip(Graphics2D g2d, double offset) {
	double[] result = new double[2];
	final Rectangle2D clipBounds = g2d.getClipBounds();
	// Intersects the current clip's horizontal extent with the track bounds; clip minX 10 and
	// offset 50 give a left of max(10, -51) = 10.
	result[0] = Math.max(clipBounds.getMinX(), getClipLeft(offset));
	result[1] = Math.min(clipBounds.getMaxX() , getClipRight(offset));
	g2d.clip(new Rectangle2D.Double(result[0], -20000.0, result[1], 40000.0));
	return result;
    }

    private final double getClipLeft(double offset) {
	return - offset - 1;
    }

    private final double getClipRight(double offset) {
	return currentPositionProvider.getEndCoordinate(getScaleX()) + 2;
    }

    @Override
    public final DrawingResult drawFeatures(List<FeatureInfo> featureInfos) {
	// The shift is undone afterwards so later drawing on g2d is unaffected.
	g2d.translate(0, yOffset);
	for (FeatureInfo fi : featureInfos) {
	    fst.drawFeature(g2d, offset, fi, (float) (currentPositionProvider.getStartCoordinate(getScaleX()) - offset), (float) (currentPositionProvider.getEndCoordinate(getScaleX()) - offset), false, null);
	    // Recording here is what makes the feature findable by getFeature.
	    featureInfosRendered.add(fi);
	}
	g2d.translate(0, -yOffset);
	return DrawingResult.NORMAL;
    }

    @Override
    public final void highlightFeature(FeatureInfo featureInfo) {
	g2d.translate(0, yOffset);
	// Drawn with the highlight flag but not recorded, so hit testing stays based on the normal
	// pass.
	fst.drawFeature(g2d, offset, featureInfo, (float) (currentPositionProvider.getStartCoordinate(getScaleX()) - offset), (float) (currentPositionProvider.getEndCoordinate(getScaleX()) - offset), true, null);
	g2d.translate(0, -yOffset);
    }

    /**
     * Has to run before drawFeatures or highlightFeature in each pass, as they use the tools, clip
     * and yOffset set here.
     */
    @Override
    public final void initFeatureRendering(FeatureRenderSettings frs, boolean simple, boolean highlight) {

	fst.setRenderSettings(frs);
	fbt.setRenderSettings(frs);
	// A highlight pass keeps the features recorded by the preceding normal pass.
	if (! highlight) {
	    featureInfosRendered.clear();
	}
	clip(g2d, offset);
	fbt.setScaleX(getScaleX());
	fbt.setOffset(offset);
	fbt.setPositionProvider(currentPositionProvider);
	fst.setSimple(simple);
	yOffset = - frs.halfWidth - frs.arrowDist;
    }

    @Override
    public final void setHeight(double height) {
	// The track occupies negative y up to 0; height 30 gives the range -30 to 0.
	setMinY(-height);
	setMaxY(0);
    }

}
