package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.framework.AbstractNonInteractiveCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.NonInteractiveTrackRenderingToolkitInstanceProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackRenderingToolkit;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.DefaultTrackRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackActionButtonsNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackActionButtonsNodeFactory;

/**
 * Base renderer context for chromosome views drawn without user interaction. The editor model
 * wraps the context's single object, and the action-button factory builds no nodes. The track
 * toolkit comes from the non-interactive provider, and drag and drop is always off.
 */
public abstract class ChromosomeNonInteractiveCanvasRendererContext extends AbstractNonInteractiveCanvasRendererContext<GraphicsEditorModel, ClcObject> implements ChromosomeCanvasRendererContext {
    @Override
    protected GraphicsEditorModel createEditorModel() {
        // The model holds exactly one object: this context's clcObject, wrapped in a one-element
        // array.
        return new DefaultGraphicsEditorModel(new ClcObject[] {clcObject});
    }

    @Override
    public TrackActionButtonsNodeFactory createTrackActionButtonsNodeFactory(Tracklet<?> tracklet) {
        // A new factory is returned for each tracklet, and it ignores the tracklet entirely.
        return new TrackActionButtonsNodeFactory() {
            @Override
            public TrackActionButtonsNode createRenderer(DefaultTrackRendererPresentationModel trackPresentationModel) {
                // Returns null for every presentation model, so this context produces no
                // action-button node.
                return null;
            }
        };
    }

    @Override
    public TrackRenderingToolkit getTrackRenderingToolkit() {
        // Uses the toolkit held by the static provider rather than one owned by this context.
        return NonInteractiveTrackRenderingToolkitInstanceProvider.getTrackRenderingToolkit();
    }

    @Override
    public boolean isDragAndDropSupported() {
        return false;
    }
}
