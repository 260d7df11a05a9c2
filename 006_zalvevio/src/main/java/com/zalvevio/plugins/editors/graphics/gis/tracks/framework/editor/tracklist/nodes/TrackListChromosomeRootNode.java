/*
 * Builds the root of the track-list view for one chromosome. createChromosomeNode wires a
 * TrackListChromosomeNode to a DefaultTrackListChromosomeRendererPresentationModel that reads its
 * tracks from the editor model. The delegating active context turns highlighting of a track or
 * tracklet into the editor model's current track. After drawing, the track list, chromosome and
 * frame-lock state are reported to the background context. getCoordinatesOf relies on the node
 * field, which only createChromosomeNode sets, so that method must have run first.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.nodes;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.DelegatingActiveRenderingContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractChromosomeNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractChromosomeRootNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackChromosomeRootRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.TrackListCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.model.TrackListEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRendererFactory;

import java.util.List;

/**
 * Root node for the TrackList track container
 * <p/>
 * This node renders a range of track data organized in a track list.
 *
 * @see com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackList
 * @see TrackListCanvasRendererContext
 */
public class TrackListChromosomeRootNode extends AbstractChromosomeRootNode
		implements TrackChromosomeRootRenderer {
	
	/**
	 * Context for creating track renderers
	 */
	private final TrackListCanvasRendererContext canvasRendererContext;
	
	/**
	 * The watched editor model.
	 */
	private final TrackListEditorModel editorModel;
	
	/**
	 * The main node rendering the tracks.
	 */
	private TrackListChromosomeNode trackListChromosomeNode;
	
	public TrackListChromosomeRootNode(TrackListCanvasRendererContext canvasRendererContext,
			BackgroundRenderingContext backgroundRenderingContext, TrackListEditorModel editorModel) {
		
		// The active rendering context passed up is the editor model's own one, the same one later
		// handed to the chromosome node.
		super(canvasRendererContext, editorModel, editorModel.getActiveRenderingContext(), backgroundRenderingContext);
		this.canvasRendererContext = canvasRendererContext;
		this.editorModel = editorModel;
	}
	
	@Override
	protected ActiveRenderingContext createDelegatingActiveRenderingContext(ActiveRenderingContext activeRenderingContext) {
		return new DelegatingActiveRenderingContext(activeRenderingContext) {
			
			// Remembers which source last set the current track, so only that source's null
			// highlight clears it: if source A highlights track T and source B then highlights
			// null, T stays current.
			private Object sourceOfCurrentTrack = null;
			
			@Override
			public boolean highlightObject(Object source, Object object) {
				// Handle tracklets - set the current track to the parent track
				if (object instanceof Tracklet) {
					// A tracklet makes its parent track current; the tracklet itself gets no
					// highlight, and false is returned without delegating the tracklet.
					editorModel.setCurrentTrack(((Tracklet) object).getTrack());
					// Clear the highlight of the tracklet itself
					super.highlightObject(source, null);
					sourceOfCurrentTrack = source;
					return false;
				}
				if (object instanceof Track<?>) {
					editorModel.setCurrentTrack((Track<?>) object);
					sourceOfCurrentTrack = source;
				} else if (object == null && source == sourceOfCurrentTrack) {
					// Reached only when the source that set the current track now highlights
					// nothing.
					editorModel.setCurrentTrack(null);
					sourceOfCurrentTrack = null;
				}
				// Tracks, nulls and any other objects still go through the normal highlighting of
				// the wrapped context.
				return super.highlightObject(source, object);
			}
		};
	}
	
	@Override
	protected void drawingDone() {
		if (backgroundRenderingContext.reportRendering()) {
			backgroundRenderingContext.objectsRendered(editorModel.getTrackList(), editorModel.getChromosome());
			// The frame counts as locked only when the canvas context reports exactly one
			// horizontal and one vertical view bound.
			boolean frameLocked = canvasRendererContext.hasExactlyOneHorizontalAndVerticalViewBound();
			backgroundRenderingContext.objectsRendered("frame lock", frameLocked);
		}
		super.drawingDone();
	}
	
	@Override
	public DoubleDouble getCoordinatesOf(Track<?> track) {
		int index = editorModel.getTrackList().indexOf(track);
		// A track not in the track list has no position, so null is returned instead of
		// coordinates.
		if (index < 0) return null;
		// The list index is used directly as the child index of the chromosome node, which assumes
		// the node's children follow the track list order.
		return trackListChromosomeNode.getCoordinatesOf(index);
	}
	
	@Override
	protected AbstractChromosomeNode createChromosomeNode(ActiveRenderingContext activeRenderingContext,
			BackgroundRenderingContext backgroundRenderingContext, TrackRendererFactory trackRendererFactory) {
		// The chromosome node is created with a presentation model for the tracks of the track list.
		TrackListChromosomeRendererPresentationModel chromosomeRendererPresentationModel = new DefaultTrackListChromosomeRendererPresentationModel(
				canvasRendererContext.getApplicationContext(), editorModel.getChromosome(),
				editorModel.getTrackList(), trackRendererFactory, editorModel,
				new DefaultTrackListChromosomeRendererPresentationModel.TracksGetter() {
					
					@Override
					public List<Track<?>> getTracks() {
						// Queried on each call, so the presentation model always sees the editor
						// model's current tracks.
						return editorModel.getTracks();
					}
				});
		
		// Kept in a field so that getCoordinatesOf can reach the node later.
		trackListChromosomeNode = new TrackListChromosomeNode(editorModel.getActiveRenderingContext(),
				chromosomeRendererPresentationModel, rendererConfiguration,
				canvasRendererContext, editorModel);
		return trackListChromosomeNode;
	}
}
