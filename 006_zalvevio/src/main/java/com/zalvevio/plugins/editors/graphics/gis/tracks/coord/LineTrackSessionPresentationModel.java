/*
 * Decides the layout and drawing of the line track and passes the results to a
 * LineTrackSessionRenderer. layout hands the renderer the height read from a HeightModel for this
 * session. At fine granularity renderData breaks the line around insertions; at coarser
 * granularity it draws the line in one piece. In both cases it then adds circular-end markers.
 * Missing data is drawn as one unbroken line, and metadata draws nothing.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.coord;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.CircularEndsHelper;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.LineTrackSession;

/**
 * Presentation Model supporting drawing a horizontal line across the view
 *
 */
public class LineTrackSessionPresentationModel
        extends AbstractTrackSessionRendererPresentationModel<Void, LineTrackSession, LineTrackSessionRenderer> {

    private final HeightModel heightModel;

    /**
     * Constructor
     *
     * @param activeContext     Context.
     * @param backgroundContext Context.
     * @param session           Track session.
     * @param viewModelProvider Provider of view models.
     */
    public LineTrackSessionPresentationModel(ActiveRenderingContext activeContext,
            BackgroundRenderingContext backgroundContext, LineTrackSession session,
            TrackSessionViewModelProvider viewModelProvider) {
        super(activeContext, backgroundContext, session, viewModelProvider);

        // Looked up once here, then read again on every layout call, so height changes in the
        // model reach the renderer at the next layout.
        heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, session);
    }

    @Override
    protected void layout(LineTrackSessionRenderer renderer, BackgroundRenderingContext context) {
        renderer.setHeight(heightModel.getHeight());
    }

    @Override
    protected DrawingResult renderMetadata(LineTrackSessionRenderer renderer, boolean drawOutline,
            DrawingLayer drawingLayer) {
        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderData(LineTrackSessionRenderer renderer, boolean drawOutline,
            DrawingLayer drawingLayer, int insStart, int insEnd, Void data, Object transformedData, int dataStart,
            boolean done) {
        // Levels at or below HUNDRED count as fine. Any coarser level skips the insertion lookup
        // and draws one line from insStart to insEnd.
        if (granularity.level <= Granularity.HUNDRED.level) {
            // At fine granularity, leave gaps where insertions are.

            int nextLineBegin = 0;
            // Each insertion region ends the current segment at its left position, and the next
            // segment starts at its right position. For example, insertions (10,12) and (30,35)
            // with insEnd 50 give segments 0–10, 12–30 and then 35–50.
            for (Pair<Integer, Integer> region : insPoser.getInsertions(insStart, insEnd)) {
                int startInsPos = region.left();
                int endInsPos = region.right();

                renderer.drawLine(nextLineBegin, startInsPos);
                nextLineBegin = endInsPos;
            }
            // Closes the last gap. With no insertions this is the only segment, from 0 to insEnd.
            renderer.drawLine(nextLineBegin, insEnd);
        } else {
            renderer.drawLine(insStart, insEnd);
        }
        
	// Runs after the line on both granularity branches, so the markers are drawn over the line.
	CircularEndsHelper.renderCircularEnds(renderer, session, insStart, insEnd);

        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderMissingData(LineTrackSessionRenderer renderer, boolean drawOutline,
            DrawingLayer drawingLayer, int start, int end) {
        // Missing data has no insertion lookup, so the line is not split here.
        renderer.drawLine(start, end);
        return DrawingResult.NORMAL;
    }
}
