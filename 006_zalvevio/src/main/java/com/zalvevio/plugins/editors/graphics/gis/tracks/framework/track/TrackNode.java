/*
 * A sequence-view child node that holds at most one session renderer, one metadata node and one
 * action buttons node for a track, and passes drawing, layout and mouse handling to its
 * presentation model. The session renderer sets this node's vertical range. The metadata node is
 * laid out into that height, less any scale bands, and shifted left by the margin. The action
 * buttons sit at the bottom edge. Metadata and button placement read minY and maxY, so setting the
 * session renderer first gives them the right height. setTrackSessionRenderer also re-lays out a
 * metadata node that is already attached.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

public final class TrackNode extends SequentialChildNode implements TrackRenderer {

	/**
	 * Gap between the track and its metadata and button children; those children are offset by its
	 * negative value.
	 */
	private static final double MARGIN = 5.0;
	/**
	 * Height reserved for each of the two scales, above and below the track, when the session
	 * renderer reports that it has scales.
	 */
	private static final double SCALE_HEIGHT = 9.0;

	private final TrackRendererPresentationModel model;

	private SequentialChildNode currentRenderer;
	private AbstractTrackMetadataNode currentMetadataRenderer;
	private TrackActionButtonsNode currentActionButtonsNode;

	public TrackNode(final TrackRendererPresentationModel model, final RendererConfiguration config) {
		super(config.getLetterPositionProvider(),config.getLinePositionProvider());
		this.model = model;
		// Each mouse event is cast to ClcMouseEvent and forwarded to the model together with this
		// node, so the node keeps no interaction state of its own.
		addMouseInputListener(new MouseInputAdapter() {

			@Override
			public void mouseEntered(final MouseEvent e) {
				model.handleMouseEntered(TrackNode.this, (ClcMouseEvent)e);
			}

			@Override
			public void mouseMoved(final MouseEvent e) {
				model.handleMouseMoved(TrackNode.this, (ClcMouseEvent)e);
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				model.handleMouseClicked(TrackNode.this, (ClcMouseEvent)e);
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				model.handleMouseExited(TrackNode.this, (ClcMouseEvent)e);
			}

		});
	}

	@Override
	public TrackRendererPresentationModel getModel() {
		return model;
	}

	@Override
	protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end, final double offset) {
		// The offset argument is not passed on; the model draws the range from start to end for
		// this node.
		return model.render(this, drawOutline, drawingLayer, start, end);
	}

	public final void doLayout() {
		// Passes the inherited scaleX value to the model together with this node.
		model.layout(this,scaleX);
	}

	@Override
	public void setTrackSessionRenderer(final TrackSessionRenderer<?> renderer) {
		// A new renderer replaces the old child, which is removed and cleaned up first. A renderer
		// that is not a SequentialChildNode leaves the slot empty. Passing the same renderer again
		// skips this step and only re-lays out.
		if (renderer != currentRenderer) {
			if (currentRenderer != null) {
				removeChild(currentRenderer);
				currentRenderer.cleanup();
			}
			currentRenderer = null;
			if (renderer instanceof SequentialChildNode) {
				currentRenderer = (SequentialChildNode)renderer;
				addChild(currentRenderer);
			}
		}
		// The Y range is copied from the session renderer after its layout. The metadata node is
		// then laid out again because its height and offset depend on minY and maxY.
		if (currentRenderer != null) {
			((TrackSessionRenderer<?>)currentRenderer).doLayout();
			setMinY(currentRenderer.getMinY());
			setMaxY(currentRenderer.getMaxY());
			if (currentMetadataRenderer != null) {
				currentMetadataRenderer.doLayout(getMetadataHeight());
				// Extends this node's minX to the metadata node's minX less MARGIN.
				setMinX(currentMetadataRenderer.getMinX() - MARGIN);
				currentMetadataRenderer.setOffset(-MARGIN, getMetadataYOffset());
			}
		}
	}

	@Override
	public void setTrackMetadataRenderer(final TrackMetadataRenderer metadataRenderer) {
		if (metadataRenderer != currentMetadataRenderer) {
			if (currentMetadataRenderer != null) {
				removeChild(currentMetadataRenderer);
				currentMetadataRenderer.cleanup();
			}
			currentMetadataRenderer = null;
			// Only AbstractTrackMetadataNode instances are attached; any other
			// TrackMetadataRenderer, or null, leaves the slot empty.
			if (metadataRenderer instanceof AbstractTrackMetadataNode) {
				currentMetadataRenderer = (AbstractTrackMetadataNode)metadataRenderer;
				addChild(currentMetadataRenderer);
			}
		}
		if (currentMetadataRenderer != null) {
			currentMetadataRenderer.doLayout(getMetadataHeight());
			setMinX(currentMetadataRenderer.getMinX() - MARGIN);
			currentMetadataRenderer.setOffset(-MARGIN, getMetadataYOffset());
		}
	}

	@Override
	public void setTrackActionButtonsNode(final TrackActionButtonsNode actionButtonsNode) {
		if (actionButtonsNode != currentActionButtonsNode) {
			if (currentActionButtonsNode != null) {
				removeChild(currentActionButtonsNode);
				currentActionButtonsNode.cleanup();
			}
			// Unlike the other two setters, any value, null included, is stored directly.
			currentActionButtonsNode = actionButtonsNode;
			if (currentActionButtonsNode != null) {
				addChild(currentActionButtonsNode);
			}
		}
		if (currentActionButtonsNode != null) {
			// Places the buttons at maxY, so their position depends on the Y range set by the
			// session renderer.
			currentActionButtonsNode.setOffset(-MARGIN, getMaxY());
		}
	}

        // Height available to the metadata, excluding the scales above and below the track
        private double getMetadataHeight(){
                // With minY 0, maxY 60 and scales present, the height is 60 - 0 - 18 = 42; without
                // scales it is 60.
                return getMaxY()-getMinY() - (sessionRendererHasScales() ? SCALE_HEIGHT*2 : 0);
        }

        private double getMetadataYOffset(){
                // Starts the metadata just below the top scale: with minY 0 and scales present the
                // offset is 9, half of the 18 taken off the height.
                return getMinY()  + (sessionRendererHasScales() ? SCALE_HEIGHT : 0);
        }

        private boolean sessionRendererHasScales() {
                // False when no session renderer is set, because instanceof rejects null.
                return (currentRenderer instanceof TrackSessionRenderer) && ((TrackSessionRenderer) currentRenderer).hasScales();
        }

	@Override
	public void cleanup() {
		// The session and metadata children are cleaned up, then the model, then the inherited
		// state.
		if (currentRenderer != null) {
			currentRenderer.cleanup();
		}
		if (currentMetadataRenderer != null) {
			currentMetadataRenderer.cleanup();
		}
		model.cleanup();
		super.cleanup();
	}

}
