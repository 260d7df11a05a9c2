package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

/**
 * An extension of {@link TrackSessionRenderer} to provide a more concrete interface for the implementation of a match track session.
 *
 */
public interface MatchTrackSessionRenderer extends TrackSessionRenderer<MatchTrackSessionRenderer> {

    /**
     * Sets the layout to render the match track with.
     */
    void setLayout(double trackPadding, int rowCount, double rowHeight, double scrollScaleFactor, double verticalScrollScaleFactor);

    /**
     * 
     * @param font Font to render with
     * @param text Text to render
     * @param clip Whether to clip supplied text in the case it cannot fit into view
     */
    void drawCoverageMetadata(Font font, String text, boolean clip);

    /**
     * Draws a scrollbar from one value to the next
     * @param startRow Row to start drawing the scrollbar
     * @param endRow Row to end drawing the scrollbar
     * @param rows Rows in total
     */
    void drawScrollBar(int startRow, int endRow, int rows);

    /**
     * Unlike drawLineBelowRow, y is given directly rather than as a row.
     */
    void drawLine(Color color, Stroke stroke, int x, int y, double width);

    /**
     * Draws a line below the given row.
     * @param color Color of the line
     * @param stroke Stroke of the line
     * @param x X offset
     * @param row Row to draw below
     * @param width Width of the line
     */
    void drawLineBelowRow(Color color, Stroke stroke, int x, int row, double width);

    /**
     * Signals that a sequence with corresponding row has been clipped at the left edge of the assigned view model.
     * @param row Row containing a clipped sequence
     */
    void sequenceClippedAtLeftEdge(int row);

    /**
     * Signals that a sequence with corresponding row has been clipped at the right edge of the assigned view model.
     * @param row Row containing a clipped sequence
     */
    void sequenceClippedAtRightEdge(int row);

    /**
     * Takes the row where the wrapped circular sequence starts, not a clipped row.
     */
    void circularWrappedAtLeftEdge(int circularStartRow);

    /**
     * Right-edge counterpart of circularWrappedAtLeftEdge, with the same argument.
     */
    void circularWrappedAtRightEdge(int circularStartRow);

    void drawRectangle(Color color, int x, int y, double width);

    /**
     * 
     * @param row Row to render the residue at
     * @param symbol Symbol to render
     * @param symbolIsMismatch Whether or not the input symbol is a mismatch
     */
    void drawResidue(int row, byte symbol, boolean symbolIsMismatch, Alphabet symbolColorModel, Font font, Color selectionForegroundColor, Color selectionBackgroundColor, double x);

    /**
     * Positions are ints here, while drawRowSelection takes a double end position.
     */
    void drawRowHighlighting(int row, int startPosition, int endPosition, Color color);

    void drawRowSelection(int row, int startPosition, double endPosition, Color color);

    /**
     * Initializes a graph, starting from the leftmost point.
     */
    void graphInitialize(int initialPositionHeight, LineGraphRenderer.GraphTypeEnum lineGraph);

    /**
     * 
     * @param x X offset
     * @param y Y offset to draw to from the last offset
     */
    void graphDrawTo(int x, int y);

    /**
     * Ends the graph started by graphInitialize and extended by graphDrawTo.
     */
    void graphFinalize(Color color, Color color2, boolean isSelected);

    boolean canRenderSymbols();
    
    double getHeight();

	void drawHiddenInsertion(int insertionRow, double drawPositionX);

	/**
	 * Unlike drawRectangle, this takes an int width and an explicit height.
	 */
	void drawRectangleInCoverageGraph(Color color, int x, int y, int width, int height);

	/**
	 * Same argument layout as drawRectangleInCoverageGraph.
	 */
	void drawHiddenInsertionsInCoverageGraph(Color color, int x, int y,
			int width, int height);

	/**
	 * The message is the one held by the view model, by default from
	 * getDefaultStackRowLimitExceededMessage.
	 */
	void renderRowCountLimited(Font font, String stackRowLimitExceededMessage);
	
	void renderMissingData(int x, int y, String text, Font ambientFont, Color color);
}
