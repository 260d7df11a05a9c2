/*
 * Builds and caches what a tracklet needs for display and handles mouse input over its label. Each
 * layout maps the horizontal scale to a granularity. Only when the granularity differs from the
 * cached one does it open a new track session, a session renderer and an action buttons node, then
 * install them on the given TrackRenderer. If the session cannot be opened, the error is reported
 * and a failure renderer is installed instead. Mouse events with negative x fall on the label area
 * left of the track origin. There they highlight the whole track, set status text and a tooltip,
 * and a left double click activates the track.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Presentation model that sets up metadata, session and action button renderers for a tracklet.
 */
public final class DefaultTrackRendererPresentationModel implements TrackRendererPresentationModel {

    private final TrackMetadataRendererFactory metadataRendererFactory;
    private TrackActionButtonsNodeFactory actionButtonsNodeFactory;
    private final TrackSessionRendererFactory rendererFactory;
    private final ActiveRenderingContext activeRenderingContext;
    private final BackgroundRenderingContext backgroundRenderingContext;
    private final Tracklet<?> tracklet;
    private final TrackletDescriptor trackletDescriptor;
    private final ScaleGranularityConverter sgc;
    /**
     * Supplies the selection state, which getFrameColor reads afresh on every call instead of
     * caching it.
     */
    private final Source<Boolean> selection;

    private TrackMetadataRenderer metadataRenderer;
    /**
     * Granularity that the cached session, renderer and buttons node were built for. It starts
     * null, so the first layout builds them unless the converter itself returns null.
     */
    private Granularity currentGranularity;
    /**
     * Null once opening a session has failed, and getCurrentSession then returns null.
     */
    private TrackSession<?> currentSession;
    private TrackSessionRenderer<?> currentRenderer;
    private TrackActionButtonsNode currentActionButtonsNode;
    private Color backgroundColor;

    /**
     * Constructor for DefaultTrackRendererPresentationModel.
     *
     * @param metadataRendererFactory    a {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataRendererFactory} object.
     * @param actionButtonsNodeFactory   a
     *                                   {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackActionButtonsNodeFactory}
     *                                   object.
     * @param rendererFactory            a
     *                                   {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererFactory}
     *                                   object.
     * @param activeRenderingContext     a
     *                                   {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext}
     *                                   object.
     * @param backgroundRenderingContext a
     *                                   {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext}
     *                                   object.
     * @param tracklet                   a {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet} object.
     * @param trackletDescriptor         a
     *                                   {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackletDescriptor}
     *                                   object.
     * @param sgc                        a
     *                                   {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.ScaleGranularityConverter}
     *                                   object.
     * @param selection                  a {@link com.zalvevio.api.base.math.misc.Source} object.
     */
    public DefaultTrackRendererPresentationModel(TrackMetadataRendererFactory metadataRendererFactory,
            TrackActionButtonsNodeFactory actionButtonsNodeFactory,
            TrackSessionRendererFactory rendererFactory, ActiveRenderingContext activeRenderingContext,
            BackgroundRenderingContext backgroundRenderingContext, Tracklet<?> tracklet, TrackletDescriptor trackletDescriptor,
            ScaleGranularityConverter sgc, Source<Boolean> selection) {
        super();
        this.metadataRendererFactory = metadataRendererFactory;
        this.actionButtonsNodeFactory = actionButtonsNodeFactory;
        this.rendererFactory = rendererFactory;
        this.activeRenderingContext = activeRenderingContext;
        this.backgroundRenderingContext = backgroundRenderingContext;
        this.tracklet = tracklet;
        this.trackletDescriptor = trackletDescriptor;
        this.sgc = sgc;
        this.selection = selection;
    }

    /** {@inheritDoc} */
    @Override
    public TrackSession<?> getCurrentSession() {
        return currentSession;
    }

    /** {@inheritDoc} */
    @Override
    public Color getFrameColor() {
        // Null means no frame is drawn. When selected, the color comes from the active rendering
        // context on each call.
        return selection.get() ? SelectionTools.getSelectionFrameColor(activeRenderingContext) : null;
    }

    /** {@inheritDoc} */
    @Override
    public void setBackgroundColor(Color background) {
        backgroundColor = background;
    }

    /** {@inheritDoc} */
    @Override
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /** {@inheritDoc} */
    @Override
    public final void layout(TrackRenderer renderer, double scaleX) {
        // The metadata renderer is created once, on the first layout, and the same instance is
        // installed on every later layout.
        if (metadataRenderer == null) {
            metadataRenderer = metadataRendererFactory.createRenderer();
        }
        renderer.setTrackMetadataRenderer(metadataRenderer);
        Granularity granularity = sgc.getGranularity(scaleX);
        // For an unchanged granularity the cached renderer and buttons node are installed again,
        // so zooming within one granularity level keeps the existing session.
        if (granularity == currentGranularity) {
            renderer.setTrackSessionRenderer(currentRenderer);
            renderer.setTrackActionButtonsNode(currentActionButtonsNode);
        } else {
            // Recorded before the try block, so a failed session is not retried on later layouts
            // at the same granularity. The failure renderer stays until the scale maps to another
            // granularity.
            currentGranularity = granularity;
            try {
                currentSession = tracklet.createTrackSession(backgroundRenderingContext.getExecutor(), granularity);
                currentRenderer = rendererFactory.createRenderer(currentSession);
                // Created after currentSession is assigned, so this model, handed to the factory,
                // already returns the new session from getCurrentSession.
                currentActionButtonsNode = actionButtonsNodeFactory.createRenderer(this);
            } catch (TrackDataAccessException e) {
                // The exception goes to the background context, and the tracklet gets a failure
                // renderer from the factory. Both the buttons node and the session are left null,
                // so no action buttons are installed.
                backgroundRenderingContext.handleException(null, e);
                currentActionButtonsNode = null;
                currentSession = null;
                currentRenderer = rendererFactory.createSessionFailedRenderer(tracklet, e);
            }
            renderer.setTrackSessionRenderer(currentRenderer);
            renderer.setTrackActionButtonsNode(currentActionButtonsNode);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final DrawingResult render(TrackRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer,
            int start, int end) {
        return DrawingResult.NORMAL;
    }

    /** {@inheritDoc} */
    @Override
    public void handleMouseClicked(TrackRenderer trackRenderer, ClcMouseEvent e) {
        // Negative x is the label area left of the track origin. Only a left-button double click
        // there activates the track, and other clicks are ignored.
        if (e.getDoubleX() < 0) {
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                activeRenderingContext.objectActivated(tracklet.getTrack());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleMouseEntered(TrackRenderer trackRenderer, ClcMouseEvent e) {
        highlight(e);
    }

    /** {@inheritDoc} */
    @Override
    public void handleMouseMoved(TrackRenderer trackRenderer, ClcMouseEvent e) {
        highlight(e);
    }

    /**
     * Over the label (negative x) the whole track is highlighted, and status and tooltip come from
     * the descriptor. Elsewhere only the tracklet is highlighted, and status and tooltip are left
     * as they were.
     */
    private void highlight(ClcMouseEvent e) {
        if (e.getDoubleX() < 0) {
            Track<?> track = tracklet.getTrack();
            activeRenderingContext.highlightObject(DefaultTrackRendererPresentationModel.this, track);
            activeRenderingContext.setStatusInformation(DefaultTrackRendererPresentationModel.this,
                    trackletDescriptor.getShortDescription(tracklet));
            // Tooltip sits 15 pixels right of and below the pointer, e.g. a pointer at (100, 40)
            // gives (115, 55).
            activeRenderingContext.setToolTip(DefaultTrackRendererPresentationModel.this, e.getX() + 15, e.getY() + 15,
                    trackletDescriptor.getLongDescription(tracklet));
        } else {
            activeRenderingContext.highlightObject(DefaultTrackRendererPresentationModel.this, tracklet);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleMouseExited(TrackRenderer trackRenderer, ClcMouseEvent e) {
        // Undoes what highlight sets (highlight, tooltip and status), passing this model just as
        // highlight does.
        activeRenderingContext.highlightObject(this, null);
        activeRenderingContext.removeToolTip(this);
        activeRenderingContext.clearStatusInformation(this);
    }

    /** {@inheritDoc} */
    @Override
    public void cleanup() {

    }

}
