package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

/**
 * Drawing callbacks for one amino acid track. initRendering must come before any draw call,
 * because drawing and registration use the provider it stores.
 */
public interface AminoAcidTrackSessionRenderer extends TrackSessionRenderer<AminoAcidTrackSessionRenderer> {

    /**
     * Inits the rendering.
     * @param insPoser the position provider of 'proteinPositionProvider'
     * @param highlight the highlight flag for 'drawAminoAcidSymbol', true if we only render a higlight of the sequence
     */
    void initRendering(InsertionPositionProvider insPoser, boolean highlight);

    /**
     * Draw a aminoacid symbol.
     * @param refStartPosition the reference start position
     * @param refEndPosition the reference end position
     * @param yPosition the y position. The interval along the y axis that the sequence should be drawn into.
     * @param symbol the aminoacid symbol data
     * @param direction the rendering direction
     * @param first if this contains the first amino acid
     * @param last true if this contains the last amino acid
     * @param intersectingInterval the interval in the last intersecting insertion. Used to draw the insertion
     * @param height height of aminoacid drawing
     * @param symbolgroupIdentity if the amino acids to be drawn as a single string, this should be the same within this group
     * @return the drawing result, may be null
     */
    AminoAcidDrawingResult drawAminoAcidSymbol(int refStartPosition, int refEndPosition, double yPosition, AminoAcidSymbolData symbol, RenderPosition.RenderPositionDirection direction, boolean first, boolean last, double height, Interval intersectingInterval, Object symbolgroupIdentity);

    /**
     * Draw background for variant
     * @param startPosition start reference position
     * @param endPosition end reference position
     * @param direction render direction. This can be either RenderPosition.DIRECTION_BACKWARD or RenderPosition.DIRECTION_FORWARD
     * @param yPosition y-position in canvas where we should draw
     * @param height height of background box
     * @param previousEndPosition end position of previous amino acid variant background. Used to draw arrow.
     */
    void drawBackground(final int startPosition, final int endPosition, final RenderPosition.RenderPositionDirection direction, final double yPosition, final double height, Integer previousEndPosition);


    /**
     * Highlight amino acid group.
     *
     * @param highlightedObject the highlighted object
     */
    void highlightAminoAcidGroup(AminoAcidHighlightGroupInfo highlightedObject);


    /**
     * True when the canvas x of the reference position, in the given direction, lies left of the
     * clip.
     */
    boolean isBeforeDisplayedArea(final int refPosition, RenderPosition.RenderPositionDirection direction);
    /**
     * True when that canvas x lies beyond the clip's width.
     */
    boolean isAfterDisplayedArea(final int refPosition, RenderPosition.RenderPositionDirection direction);

    /**
     * Sets the vertical extent of the track to the range 0 to height.
     */
    void setHeight(double height);

}
