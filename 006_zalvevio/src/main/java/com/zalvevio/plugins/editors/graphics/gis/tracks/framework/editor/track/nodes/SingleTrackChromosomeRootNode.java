/*
 * Root node of a single-track chromosome view. When the base class asks createChromosomeNode for
 * its chromosome node, the root builds one SingleTrackChromosomeNode and keeps a reference to it.
 * That node is backed by a DefaultSingleTrackChromosomeRendererPresentationModel built from the
 * editor model's chromosome and track. getCoordinatesOf answers from the kept node, so it works
 * only after that creation. The root also wraps the active rendering context so that requests to
 * highlight a tracklet clear the highlight instead.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.nodes;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.DelegatingActiveRenderingContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractChromosomeNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractChromosomeRootNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackChromosomeRootRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.SingleTrackCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.SingleTrackCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.model.SingleTrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRendererFactory;

public class SingleTrackChromosomeRootNode extends AbstractChromosomeRootNode implements TrackChromosomeRootRenderer {

    private final SingleTrackCanvasRendererContext canvasRendererContext;
    private final SingleTrackEditorModel editorModel;
    private SingleTrackChromosomeNode singleTrackChromosomeNode;
    private final SingleTrackCanvasRendererFactory canvasRendererFactory;

    public SingleTrackChromosomeRootNode(
            SingleTrackCanvasRendererContext canvasRendererContext,
            SingleTrackEditorModel editorModel,
            ActiveRenderingContext activeRenderingContext,
            BackgroundRenderingContext backgroundRenderingContext,
            SingleTrackCanvasRendererFactory canvasRendererFactory)
    {
        super(canvasRendererContext, editorModel, activeRenderingContext, backgroundRenderingContext);
        this.editorModel = editorModel;
        this.canvasRendererContext = canvasRendererContext;
        this.canvasRendererFactory = canvasRendererFactory;
    }

    @Override
    protected ActiveRenderingContext createDelegatingActiveRenderingContext(ActiveRenderingContext activeRenderingContext) {
        // Example: highlightObject(src, someTracklet) forwards (src, null) to the wrapped context
        // and returns false, so tracklets never stay highlighted. Track objects and other values
        // pass through unchanged.
        return new DelegatingActiveRenderingContext(activeRenderingContext) {

            private Object currentSource = null;

            @Override
            public boolean highlightObject(Object source, Object object) {
                if (object instanceof Tracklet) {
                    super.highlightObject(source, null);
                    currentSource = source;
                    return false;
                }
                if (object instanceof Track) {
                    currentSource = source;
                } else if (object == null && source == currentSource) {
                    currentSource = null;
                }
                return super.highlightObject(source, object);
            }
        };
    }

    @Override
    public DoubleDouble getCoordinatesOf(Track<?> track) {
        // The argument is ignored: the view holds one track, so the answer is always the kept
        // node's track span.
        return singleTrackChromosomeNode.getCoordinatesOfTrack();
    }

    @Override
    protected AbstractChromosomeNode createChromosomeNode(ActiveRenderingContext activeRenderingContext, BackgroundRenderingContext backgroundRenderingContext, TrackRendererFactory trackRendererFactory) {
        final SingleTrackChromosomeRendererPresentationModel singleTrackChromosomeRendererPresentationModel =
                new DefaultSingleTrackChromosomeRendererPresentationModel(editorModel, editorModel.getChromosome(), editorModel.getTrack(), trackRendererFactory);
        // The node gets the editor model's active rendering context and the inherited
        // rendererConfiguration. The same editor model serves as both its TrackEditorModel and the
        // source of the presentation model.
        singleTrackChromosomeNode = new SingleTrackChromosomeNode(
                editorModel.getActiveRenderingContext(),
                singleTrackChromosomeRendererPresentationModel,
                rendererConfiguration,
                canvasRendererContext,
                canvasRendererFactory,
                editorModel);

        return singleTrackChromosomeNode;
    }
}
