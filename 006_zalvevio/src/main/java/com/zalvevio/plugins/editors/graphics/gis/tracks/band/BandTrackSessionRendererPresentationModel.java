/*
 * Renders a cytoband track by reading Cytoband records from an iterator and passing each visible
 * band to a BandTrackSessionRenderer. Layout copies the height model's value into the renderer.
 * Data rendering picks a fill colour from the band's Giemsa stain and a shape from its stain and
 * name. It maps band coordinates into insertion space and clips them to the requested window.
 * Metadata and missing-data rendering draw nothing. The two static mappers are shared by all
 * instances.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.band;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BandTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BandTrackSessionRendererPresentationModel
        extends AbstractTrackSessionRendererPresentationModel<Iterator<Cytoband>, BandTrackSession, BandTrackSessionRenderer>
        implements TrackSessionRendererPresentationModel<BandTrackSessionRenderer> {

    private final FontModel fontModel;
    private final HeightModel heightModel;

    public BandTrackSessionRendererPresentationModel(
            ActiveRenderingContext activeContext,
            BackgroundRenderingContext backgroundContext,
            BandTrackSession session,
            TrackSessionViewModelProvider viewModelProvider) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        // Both view models are looked up once per session and read again on each layout or render
        // call.
        fontModel = viewModelProvider.getTrackSessionViewModel(
                FontModel.class, (TrackSession) session);
        heightModel = viewModelProvider.getTrackSessionViewModel(
                HeightModel.class, (TrackSession) session);
    }

    @Override
    protected void layout(BandTrackSessionRenderer renderer, BackgroundRenderingContext context) {
        renderer.setBandHeight(heightModel.getHeight());
    }

    @Override
    protected DrawingResult renderMetadata(BandTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer) {
        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderData(
            BandTrackSessionRenderer renderer,
            boolean drawOutline,
            DrawingLayer drawingLayer,
            int insStart,
            int insEnd,
            Iterator<Cytoband> data,
            Object transformedData,
            int dataStart,
            boolean done) {

        // Bands are drawn only in the bottom-most layer; any other layer returns at once.
        if (!DrawingLayer.isBottomMost(drawingLayer)) {
            return DrawingResult.NORMAL;
        }

        Font baseFont = fontModel.getFont();
        // The session font's family and style are kept, but the size is always 10 points.
        Font font = baseFont.deriveFont(10f);

        // The loop uses up the iterator, so the same data cannot be rendered twice from one
        // iterator.
        while (data.hasNext()) {
            Cytoband band = data.next();
            String giemsaStain = band.getGieStain();

            Color c = GIE_STAIN_COLOR_MAPPER.getMappingOf(giemsaStain);
            // Bands whose stain has no colour, such as null or an unparsable stain, are skipped
            // entirely.
            if (c != null) {
                int insBandStart = insPoser.getInsertionPosition(band.getStart());
                int insBandEnd = insPoser.getInsertionPosition(band.getEnd());

                // Half-open overlap test against the insertion window, then clamping: band 5..15
                // against window 10..20 draws 10..15; a band ending at exactly 10 is skipped.
                if (insBandStart < insEnd && insStart < insBandEnd) {
                    renderer.drawBand(
                            SHAPE_MAPPER.getMappingOf(band),
                            Math.max(insStart, insBandStart),
                            Math.min(insEnd, insBandEnd),
                            band.getName(),
                            font,
                            ColorTools.getGrayVisibleOn(c),
                            c);
                }
            }
        }

        return DrawingResult.NORMAL;
    }

    private static final Mapper<Cytoband, BandTrackSessionRenderer.BandShape> SHAPE_MAPPER = createShapeMapper();
    private static final Mapper<String, Color> GIE_STAIN_COLOR_MAPPER = createGieStainColorMapper();

    /**
     * Only "acen" bands get pointed shapes: a name starting with "p" points right, one starting
     * with "q" points left. Everything else, including "acen" with another prefix, is a square.
     */
    private static final Mapper<Cytoband, BandTrackSessionRenderer.BandShape> createShapeMapper() {
        return new Mapper<Cytoband, BandTrackSessionRenderer.BandShape>() {
            @Override
            public BandTrackSessionRenderer.BandShape getMappingOf(Cytoband band) {
                String giemsaStain = band.getGieStain();
                if ("acen".equals(giemsaStain)) {
                    if (band.getName().startsWith("p")) {
                        return BandTrackSessionRenderer.BandShape.RIGHT_TRIANGLE;
                    } else if (band.getName().startsWith("q")) {
                        return BandTrackSessionRenderer.BandShape.LEFT_TRIANGLE;
                    }
                }
                return BandTrackSessionRenderer.BandShape.SQUARE;
            }
        };
    }

    private static final Mapper<String, Color> createGieStainColorMapper() {
        // Fixed stains map to grays; "stalk" shares the 50% shade and "gvar" the 100% shade, and
        // "acen" is a dark red.
        final Map<String, Color> map = new HashMap<String, Color>();
        map.put("gneg", getGrayScale(0));
        map.put("gpos25", getGrayScale(25));
        map.put("gpos50", getGrayScale(50));
        map.put("stalk", getGrayScale(50));
        map.put("gpos75", getGrayScale(75));
        map.put("gpos100", getGrayScale(100));

        map.put("gvar", getGrayScale(100));

        map.put("acen", Color.RED.darker().darker().darker());
        return new Mapper<String, Color>() {
            @Override
            public Color getMappingOf(String source) {
                if (source == null) {
                    return null;
                }
                Color c = map.get(source);
                // Unknown stains of the form "gposN" with N in 0..100 get a computed gray; "gpos"
                // with nothing after it or a non-number fails to parse and stays null.
                if (c == null) {
                    if (source.startsWith("gpos")) {
                        try {
                            int level = Integer.parseInt(source.substring(4));
                            if (0 <= level && level <= 100) {
                                c = getGrayScale(level);
                            }
                        } catch (NumberFormatException ex) {
                            // no op
                        }
                    }
                    // The result, even null, is stored in the static map, so each unknown stain is
                    // parsed at most once for all instances.
                    map.put(source, c);
                }
                return c;
            }
        };
    }

    private static Color getGrayScale(int level) {
        // Level 0 gives f = 0.1 and a light gray of 0.9; level 50 gives f = 0.55 and 0.45; level
        // 100 gives f = 1.0 and black.
        float f = (float) level / 100F * 0.9f + 0.1f;
        return new Color(1F - f, 1F - f, 1F - f);
    }

    @Override
    protected DrawingResult renderMissingData(BandTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end) {
        return DrawingResult.NORMAL;
    }
}
