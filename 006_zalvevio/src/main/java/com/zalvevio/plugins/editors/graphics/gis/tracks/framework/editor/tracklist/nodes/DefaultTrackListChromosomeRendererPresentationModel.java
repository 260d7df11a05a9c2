/*
 * Keeps one track renderer per track of a track list for a single chromosome, and uses them to
 * drive a chromosome renderer's layout, striped row backgrounds and drag-and-drop highlights.
 * `layout` rebuilds a map from each track's identity hash to its renderer, reusing renderers it
 * already has. `render`, `getHeightModelAtIndex` and `cleanup` read that map, so `layout` has to
 * run after the track list changes and before them. The caller sets the dragged row and the drop
 * separator, with -1 meaning none, and both are drawn only on the top-most layer. Dropped tracks
 * are merged into the list with undo support.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.nodes;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRendererFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRendererPresentationModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultTrackListChromosomeRendererPresentationModel implements TrackListChromosomeRendererPresentationModel {
    
    /**
     * Fill for even-numbered rows; odd rows get no frame fill and a white model background.
     */
    private static final Color ALTERNATING_BACKGROUND = new Color(240, 240, 255);
    private static final Color DROP_INTERSECTION_COLOR = new Color(0f, 0f, 1f, 0.8f);
    /**
     * Float constructor rounds to (26, 26, 26) with alpha 51; `combine` uses these values.
     */
    private static final Color DRAG_ROW_COLOR = new Color(0.1f, 0.1f, 0.1f, 0.2f);
    
    private final ApplicationContext applicationContext;
    private final TrackList trackList;
    private final TrackRendererFactory trackRendererFactory;
    private final TrackSessionViewModelProvider viewModelProvider;
    private final TracksGetter tracksGetter;
    /**
     * Keyed by `System.identityHashCode`, so equal but distinct track objects get separate
     * renderers. The map is replaced by every `layout` call.
     */
    private Map<Integer, TrackRenderer> trackRenderers;
    /**
     * -1 means no row is being dragged; `render` ignores any negative value or one past the
     * current track count.
     */
    private int dragNodeIndex;
    private int droppingNodeIntersectionIndex;
    private final Chromosome chromosome;
    
    public DefaultTrackListChromosomeRendererPresentationModel(ApplicationContext applicationContext, Chromosome chromosome, TrackList trackList, TrackRendererFactory trackRendererFactory, TrackSessionViewModelProvider viewModelProvider) {
        // Re-reads the track list on every call, so the model always sees the list's current
        // tracks.
        this(applicationContext, chromosome, trackList, trackRendererFactory, viewModelProvider, new TracksGetter() {

            @Override
            public List<Track<?>> getTracks() {
                return trackList.getTracks();
            }
        });
    }
    
    /**
     * Package-private so the track source can be supplied directly instead of being read from
     * `trackList`.
     */
    DefaultTrackListChromosomeRendererPresentationModel(ApplicationContext applicationContext, Chromosome chromosome, TrackList trackList, TrackRendererFactory trackRendererFactory, TrackSessionViewModelProvider viewModelProvider, TracksGetter tracksGetter) {
        this.trackRenderers = new HashMap<Integer, TrackRenderer>();
        this.dragNodeIndex = -1;
        this.droppingNodeIntersectionIndex = -1;
        this.applicationContext = applicationContext;
        this.chromosome = chromosome;
        this.trackRendererFactory = trackRendererFactory;
        this.viewModelProvider = viewModelProvider;
        this.trackList = trackList;
        this.tracksGetter = tracksGetter;
    }

    @Override
    public void layout(TrackListChromosomeRenderer renderer, double scaleX) {
        final List<TrackRenderer> renderers = new ArrayList<TrackRenderer>();
        final Map<Integer, TrackRenderer> newTrackRenderers = new HashMap<Integer, TrackRenderer>();
        for (final Track<?> track : tracksGetter.getTracks()) {
            // Only tracks with no renderer yet get one, which keeps each existing renderer and its
            // state across layouts.
            if (!this.trackRenderers.containsKey(System.identityHashCode(track))) {
                final TrackRenderer trackRenderer = this.trackRendererFactory.createRenderer(track.getTracklet(this.chromosome));
                this.trackRenderers.put(System.identityHashCode(track), trackRenderer);
            }
            final TrackRenderer trackRenderer = this.trackRenderers.get(System.identityHashCode(track));
            renderers.add(trackRenderer);
            newTrackRenderers.put(System.identityHashCode(track), trackRenderer);
        }
        // Swapping in the freshly built map drops entries for tracks that are no longer in the
        // list.
        this.trackRenderers = newTrackRenderers;
        renderer.setTrackRenderers(renderers);
    }
    
    @Override
    public DrawingResult render(TrackListChromosomeRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, final int start, final int end) {
        final List<Track<?>> tracks = tracksGetter.getTracks();
        for (int i = 0; i < tracks.size(); ++i) {
            final Track<?> track = tracks.get(i);
            final TrackRendererPresentationModel trackPresentationModel = this.trackRenderers.get(System.identityHashCode(track)).getModel();
            // Rows 0, 2, 4… get the tinted fill. Odd rows get a null fill, so their frame is drawn
            // unfilled while the track model is still set to white.
            final Color fillColor = ((i & 0x1) == 0x0) ? DefaultTrackListChromosomeRendererPresentationModel.ALTERNATING_BACKGROUND : null;
            trackPresentationModel.setBackgroundColor((fillColor != null) ? fillColor : Color.WHITE);
            // Frames belong to the bottom layer only; backgrounds are reset above on every layer.
            if (DrawingLayer.isBottomMost(drawingLayer)) {
                final Color lineColor = trackPresentationModel.getFrameColor();
                renderer.drawFrame(i, lineColor, fillColor);
            }
        }
        if (DrawingLayer.isTopMost(drawingLayer)) {
            if (this.droppingNodeIntersectionIndex >= 0) {
                renderer.highlightTrackSeparator(this.droppingNodeIntersectionIndex, DefaultTrackListChromosomeRendererPresentationModel.DROP_INTERSECTION_COLOR);
            }
            // Bounds-checked against the current list, because the drag index is set from outside
            // and may be stale after tracks change.
            if (this.dragNodeIndex >= 0 && this.dragNodeIndex < tracksGetter.getTracks().size()) {
                final Track<?> track2 = tracks.get(this.dragNodeIndex);
                final TrackRendererPresentationModel trackPresentationModel2 = this.trackRenderers.get(System.identityHashCode(track2)).getModel();
                // Darkens the row's background by blending in the drag color. Example: an even row
                // (240, 240, 255) becomes (197, 197, 209).
                trackPresentationModel2.setBackgroundColor(this.combine(trackPresentationModel2.getBackgroundColor(), DefaultTrackListChromosomeRendererPresentationModel.DRAG_ROW_COLOR));
                renderer.highlightTrack(this.dragNodeIndex, DefaultTrackListChromosomeRendererPresentationModel.DRAG_ROW_COLOR);
            }
        }
        return DrawingResult.NORMAL;
    }
    
    /**
     * Standard alpha blend using only the overlay's alpha; the result is always opaque. Example:
     * white base with the drag color gives (255*204 + 26*51)/255 = 209 for each channel.
     */
    private Color combine(final Color base, final Color overlay) {
        final int alpha = overlay.getAlpha();
        final int red = (base.getRed() * (255 - alpha) + overlay.getRed() * alpha) / 255;
        final int green = (base.getGreen() * (255 - alpha) + overlay.getGreen() * alpha) / 255;
        final int blue = (base.getBlue() * (255 - alpha) + overlay.getBlue() * alpha) / 255;
        return new Color(red, green, blue);
    }
    
    @Override
    public HeightModel getHeightModelAtIndex(final int index) {
        // Looks up the renderer through the current track at `index`, so `layout` must already
        // have run for that track.
        final TrackRenderer renderer = this.trackRenderers.get(System.identityHashCode(tracksGetter.getTracks().get(index)));
        final TrackSession<?> session = renderer.getModel().getCurrentSession();
        // Null when the track's renderer has no current session.
        return (session == null) ? null : this.viewModelProvider.getTrackSessionViewModel(HeightModel.class, session);
    }

    @Override
    public void setDragNode(int nodeIndex) {
        this.dragNodeIndex = nodeIndex;
    }

    @Override
    public void setDropNodeIntersection(int nodeIntersectionIndex) {
        this.droppingNodeIntersectionIndex = nodeIntersectionIndex;
    }

    @Override
    public void tracksDropped(Track<?>[] tracks, int intersectionIndex) {
        // Changes `trackList` through the undoable merge; renderers pick up the new order on the
        // next `layout`.
        TrackListTools.mergeTracksWithHistoryUndoable(this.trackList, Arrays.asList(tracks), intersectionIndex, this.applicationContext);
    }

    @Override
    public Track<?> getTrackForIndex(int index) {
        return this.tracksGetter.getTracks().get(index);
    }

    @Override
    public Genome getGenome() {
        return this.trackList.getGenome();
    }
    
    @Override
    public void cleanup() {
        // Only tracks still in the list have their renderer cleaned up; the map is then emptied
        // whatever it held.
        for (final Track<?> track : this.tracksGetter.getTracks()) {
            final Integer key = System.identityHashCode(track);
            if (this.trackRenderers.containsKey(key)) {
                final TrackRenderer renderer = this.trackRenderers.get(key);
                renderer.cleanup();
            }
        }
        this.trackRenderers.clear();
    }
    
    /**
     * Source of the current track list, read fresh on each call.
     */
    interface TracksGetter {
        List<Track<?>> getTracks();
    }
}
