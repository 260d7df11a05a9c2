/*
 * Decides what a symbol track shows and passes it to a SymbolTrackSessionRenderer. Color, font and
 * height view models are looked up once per session in the constructor; layout pushes the height,
 * and the render methods walk insertion-expanded positions, mapping each to a reference position
 * through insPoser. Insertion positions become gap symbols in fixed black on white, while other
 * positions read the next byte from the data iterator and take their colors from the color model.
 * The mouse-hover layer redraws only the highlighted residue, and missing data is drawn as the
 * alphabet's most ambiguous symbol.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractPositionalTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.CircularEndsHelper;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.SymbolColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.SymbolFontModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.SymbolTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Color;
import java.awt.Font;

public final class SymbolTrackSessionRendererPresentationModel
        extends AbstractPositionalTrackSessionRendererPresentationModel<BulkByteIterator, Byte,
        SymbolTrackSession, SymbolTrackSessionRenderer>
        implements TrackSessionRendererPresentationModel<SymbolTrackSessionRenderer> {

    /**
     * Fetch limit: ranges spanning this many positions or more are not fetched.
     */
    private static final int MAX_DATA = 10 * 1000;
    private static final Color GAP_FOREGROUND_COLOR = Color.BLACK;
    private static final Color GAP_BACKGROUND_COLOR = Color.WHITE;

    private final SymbolColorModel colorModel;
    private final SymbolFontModel fontModel;
    private final HeightModel heightModel;
    
    private final Alphabet alphabet;
    private final byte gapByte;

    public SymbolTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext,
                                                       BackgroundRenderingContext backgroundContext,
                                                       SymbolTrackSession session,
                                                       TrackSessionViewModelProvider viewModelProvider) {
        super(activeContext, backgroundContext, session, viewModelProvider);

        colorModel = viewModelProvider.getTrackSessionViewModel(SymbolColorModel.class, (TrackSession) session);
        fontModel = viewModelProvider.getTrackSessionViewModel(SymbolFontModel.class, (TrackSession) session);
        heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, (TrackSession) session);

        alphabet = session.getAlphabet();
        // Gap symbol index, computed once and drawn at every insertion position.
        gapByte = alphabet.getSymbolIndex(alphabet.getGapSymbol());
    }

    @Override
    protected void layout(SymbolTrackSessionRenderer renderer, BackgroundRenderingContext context) {
        renderer.setHeight(heightModel.getHeight());
    }

    @Override
    protected DrawingResult renderMetadata(SymbolTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer) {
        // No metadata is drawn for this track; the result is always NORMAL.
        return DrawingResult.NORMAL;
    }

    protected boolean proceedWithFetch(int start, int end) {
        // E.g. start 0, end 9999 gives 9999 < 10000 and is fetched, while end 10000 is not, so
        // wide views skip fetching.
        return end - start < MAX_DATA;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected DrawingResult renderData(SymbolTrackSessionRenderer renderer, boolean drawOutline,
                                       DrawingLayer drawingLayer, int insStart, int insEnd,
                                       BulkByteIterator data, Object transformed, int dataStart,
                                       boolean done) {

        Font font = fontModel.getFont();

        // All layers but mouse hover draw every position in the range; hover is handled in the
        // else branch.
        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {
            // When the range begins inside an insertion, the iterator starts one past that
            // reference position, because insertion positions read no data and the next byte read
            // belongs to a later non-insertion position.
            if (insPoser.inInsertion(insStart)) {
                data.moveTo(insPoser.getReferencePosition(insStart) + 1);
            } else {
                data.moveTo(insPoser.getReferencePosition(insStart));
            }

            // Stops at insEnd or when the iterator runs out, whichever comes first.
            for (int insPos = insStart; insPos < insEnd && data.hasNext(); insPos++) {
                byte symbol;
                Color fg, bg;
                // Insertion positions do not call data.next(), which keeps the iterator in step
                // with reference positions.
                if (insPoser.inInsertion(insPos)) {
                    symbol = gapByte;
                    fg = GAP_FOREGROUND_COLOR;
                    bg = GAP_BACKGROUND_COLOR;
                } else {
                    int refPos = insPoser.getReferencePosition(insPos);
                    symbol = data.next();
                    fg = colorModel.getForegroundColor(refPos, symbol);
                    bg = colorModel.getBackgroundColor(refPos, symbol);
                }

                renderer.drawResidue(insPos, symbol, alphabet, font, fg, bg, false);
            }
        } else {
            // Only the highlighted residue is redrawn, with the highlight flag set; nothing is
            // drawn when there is no highlight or it lies outside the range or inside an
            // insertion.
            Integer highlight = getHighlightedBucketStart();
            if (highlight != null) {
                int expPos = highlight;
                if (insStart <= expPos && expPos < insEnd && !insPoser.inInsertion(expPos)) {
                    int refPos = insPoser.getReferencePosition(expPos);
                    // The iterator is moved straight to the single position needed, since only one
                    // byte is read.
                    data.moveTo(refPos);
                    byte symbol = data.next();

                    Color fg = colorModel.getForegroundColor(refPos, symbol);
                    Color bg = colorModel.getBackgroundColor(refPos, symbol);

                    renderer.drawResidue(expPos, symbol, alphabet, font, fg, bg, true);
                }
            }
        }


        // Circular end markers are drawn on every layer, after the residues.
        CircularEndsHelper.renderCircularEnds(renderer, session, insStart, insEnd);
        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderMissingData(SymbolTrackSessionRenderer renderer, boolean drawOutline,
                                              DrawingLayer drawingLayer, int insStart, int insEnd) {

        Font font = fontModel.getFont();
        // Every non-insertion position shows this most ambiguous symbol; no data iterator is
        // involved.
        byte unknown = alphabet.getMostAmbiguousSymbolIndex();

        for (int insPos = insStart; insPos < insEnd; insPos++) {
            if (insPoser.inInsertion(insPos)) {
                renderer.drawResidue(insPos, gapByte, alphabet, font, GAP_FOREGROUND_COLOR, GAP_BACKGROUND_COLOR, false);
            } else {
                Color fg = colorModel.getMissingDataForegroundColor(insPos, unknown);
                Color bg = colorModel.getMissingDataBackgroundColor(insPos, unknown);
                renderer.drawResidue(insPos, unknown, alphabet, font, fg, bg, false);
            }
        }

        return DrawingResult.NORMAL;
    }


}
