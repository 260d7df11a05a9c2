/*
 * Presentation model for unresolved track sessions that sizes the renderer and draws nothing. The
 * constructor looks up the session's HeightModel once from the view model provider. Each layout
 * call then passes the model's current height to the renderer's setHeight. Render, cleanup and
 * renderingDone do no work.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.unresolved;

import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.UnresolvedTrackSession;

public final class UnresolvedTrackSessionRendererPresentationModel implements TrackSessionRendererPresentationModel<UnresolvedTrackSessionRenderer> {

    private final HeightModel heightModel;

    public UnresolvedTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext, UnresolvedTrackSession session,
            TrackSessionViewModelProvider viewModelProvider) {
        // The two rendering contexts are not kept, because only the height model is used
        // afterwards.
        heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, session);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void layout(UnresolvedTrackSessionRenderer h) {
        // The height is read again on every layout call, so a change to the model takes effect at
        // the next layout.
        h.setHeight(heightModel.getHeight());
    }

    @Override
    public DrawingResult render(UnresolvedTrackSessionRenderer sessionRenderer, boolean drawBackground, DrawingLayer layer, int rendererHighlightColor, int backgroundHighlightColor) {
        // Nothing to do
        return DrawingResult.NORMAL;
    }

    @Override
    public void renderingDone(UnresolvedTrackSessionRenderer h) {
    }

}
