package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**

 General purpose multi-line text drawing node.  If a wrapping width of
 Float.POSITIVE_INFINITY is supplied, the text can contain tabs and newlines, and it will
 be drawn pre-formatted, without any wrapping. Otherwise, the text is split into
 paragraphs at newlines and each paragraph is wrapped to the wrapping width.

 */

public class TextNode extends ChildDrawingNode {

    /**
     * One laid-out line of a paragraph; x is the alignment offset and y is the baseline, already
     * moved down by the line's ascent.
     */
    public class LayoutWrapper {
        float x, y;
        TextLayout layout;

        LayoutWrapper( TextLayout layout, float x, float y ) {
            this.layout = layout;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The maximum number of paragraphs to layout in a list of
     * {@link LayoutWrapper}
     * objects. Drawing directly from this list avoids having to layout the text (lazily)
     * over and over again, which is expensive for long paragraphs.
     */
    private static final int STORE_LAYOUT_LIMIT = 5;

    public static final int ALIGN_LEFT   = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT  = 2;

    private Font font = new Font( "Helvetica", Font.PLAIN, 12 );
    private final FontRenderContext frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    private boolean preformatted;
    private float wrappingWidth;
    private float height;
    private int textAlign = ALIGN_LEFT;
    private Color color = Color.BLACK;
    private String text;  // The supplied text
    private String[] paragraphs;  // The supplied text, split into paragraphs

    // The primary purpose of the following lists are to avoid redoing the
    // layout calculation for long paragraphs every time an instance of this
    // class is re-drawn.
    private final java.util.List<LayoutWrapper> layoutWrappers = new ArrayList<LayoutWrapper>( STORE_LAYOUT_LIMIT );
    private float[] startYs;  // The starting y-positions of every paragraph

    private boolean isHighlighted;
    private GraphicsEditor editor;

    /**
     * The text is left aligned.
     *
     * @param text         The text.
     * @param wrappingWith The wrapping width, use Float.POSITIVE_INFINITY for pre-formatted text.
     */
    public TextNode(String text, float wrappingWith) {
        this(text, wrappingWith, new Font( "Helvetica", Font.PLAIN, 12 ), ALIGN_LEFT);
    }

    public TextNode(String text, float wrappingWith, int alignment) {
        this(text, wrappingWith, new Font( "Helvetica", Font.PLAIN, 12 ), alignment);
    }

    /**
     * Creates a node using the specified font.
     *
     * @param text         The text.
     * @param wrappingWith The wrapping width, use Float.POSITIVE_INFINITY for pre-formatted text.
     * @param font         The font.
     */
    public TextNode(String text, float wrappingWith, Font font) {
        this(text, wrappingWith, font, ALIGN_LEFT);
    }

    /**
     * Creates a node using same configuration as the text layout model.
     *
     * @param text The text.
     * @param model Text layout model.
     * @param alignment The text alignment.
     */
    public TextNode(String text, float wrappingWith, TextLayoutModel model, int alignment)
    {
        this(text, wrappingWith, model.getFont(), alignment);
        model.addSidePanelListener( new SidePanelListener() {
            @Override
            public void modelChanged( SidePanelModel model, SidePanelEvent event ) {
                if ( event instanceof SidePanelNoVisualChangeEvent )
                    return;
                // Refreshes the layout but does not repaint; events marked as having no visual
                // change are ignored.
                font = ((TextLayoutModel) model).getFont();
                refreshLayoutInfo();
            }
        } );
    }

    /**
     * @param text         The text.
     * @param wrappingWith The wrapping width, use Float.POSITIVE_INFINITY for pre-formatted text.
     * @param font         The font.
     * @param alignment    The text alignment.
     */
    public TextNode(String text, float wrappingWith, Font font, int alignment) {

        this.text = text;
        this.textAlign = alignment;
        this.font = font;
        wrappingWidth = wrappingWith;
        // Only exactly Float.POSITIVE_INFINITY selects pre-formatted drawing; any finite width,
        // however large, wraps.
        preformatted = wrappingWith == Float.POSITIVE_INFINITY;

        setParagraphs( text );
        refreshLayoutInfo();
    }

    /**
     * Must run before refreshLayoutInfo, because it resizes startYs, which the layout then fills.
     */
    private void setParagraphs(String str) {

        // Replace TABS with spaces.
        char[] spaces = new char[8];
        Arrays.fill( spaces, ' ' );
        // Every tab becomes eight spaces regardless of column, so "a\tb" turns into "a", eight
        // spaces, "b".
        str = str.replaceAll( "\t", String.valueOf( spaces ) );

        // split drops trailing empty strings, so "a\n\n" gives one paragraph and text made only of
        // newlines gives none (height 0); "" still gives one empty paragraph.
        paragraphs = str.split( "\n" );
        // If an empty string is input, it should still be visible. Empty strings
        // are not laid out, so if they are encountered, we just set them to
        // a single space.
        for ( int i = 0; i < paragraphs.length; i++ )
            if ( paragraphs[ i ].equals( "" ) )
                paragraphs[ i ] = " ";
        startYs = new float[ paragraphs.length ];
    }

    public double getWidth() {
        return wrappingWidth;
    }

    public double getHeight() {
        return height;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean parentSelected, DrawingLayer drawingLayer, double visibleMinX, double visibleMaxX, double visibleMinY, double visibleMaxY) {
        drawText( g, (float)visibleMinY, (float)visibleMaxY );
        return DrawingResult.NORMAL;
    }

    /**
     * @param g The graphics instance to draw into
     * @param top The top of the paragraphs to draw.
     * @param bottom The bottom of the paragraphs to draw.
     */
    private void drawText(Graphics2D g, float top, float bottom) {
        if (preformatted) {
            // Pre-formatted text is drawn line by line, without any wrapping
            float lineHeight = (float) font.createGlyphVector( g.getFontRenderContext(), "Xg" ).getLogicalBounds().getHeight();
            // Draws one extra line above and below the visible range, clamped to the valid
            // indices. With line height 15, top 40 and bottom 100, lines 1 to 7 are drawn,
            // starting at y 15.
            int firstLine = Math.max( 0, (int) (top / lineHeight) - 1 );
            int lastLine = Math.min( paragraphs.length-1, (int) (bottom / lineHeight) + 1 );
            float y = lineHeight * firstLine;
            for (int i = firstLine; i <= lastLine; i++) {
                GlyphVector vector = font.createGlyphVector( g.getFontRenderContext(), paragraphs[i] );
                g.drawGlyphVector( vector, 0, y );
                y += lineHeight;
            }
        } else {
            // refreshLayoutInfo keeps every line in layoutWrappers only while there are at most
            // STORE_LAYOUT_LIMIT paragraphs, so the cached list can be drawn as is.
            if (paragraphs.length <= STORE_LAYOUT_LIMIT && layoutWrappers.size() > 0 ) {
                // If the list of layoutWrappers covers all paragraphs, there is no
                // need to layout the text anymore
                drawWrapperList( g, layoutWrappers );
            } else {
                // This is reached when there are more paragraphs than the limit or no cached
                // lines; layout restarts from the paragraph before the visible top.
                int i = findStartParagraphIndex( top );
                if ( i >= startYs.length ) {
                    // Nothing to draw.
                    return;
                }
                layoutWrappers.clear();
                float y = startYs[i];
                while ( i < paragraphs.length && y < bottom ) {
                    // The list holds only the current paragraph's lines, so memory stays bounded
                    // for long texts.
                    layoutWrappers.clear();
                    y = createParagraphLayoutAndReturnNextStartY( layoutWrappers, paragraphs[i], y, frc );
                    drawWrapperList( g, layoutWrappers );
                    i++;
                }
                if ( paragraphs.length > STORE_LAYOUT_LIMIT ) {
                    // While paragraphs.length <= STORE_LAYOUT_LIMIT the caret routines
                    // can use the list of wrappers and only needs to do a draft layout
                    // when the text is edited so purging the list would cost more than
                    // it gains
                    layoutWrappers.clear();
                }
            }
        }
        if ( isHighlighted ) {
            // The highlight covers the whole node, not just the visible range.
            HighlightTools.highlight( g, new Rectangle2D.Double( 0, 0, getWidth(), getHeight() ) );
        }

    }

    private void drawWrapperList(Graphics2D g, java.util.List<LayoutWrapper> layoutWrappers) {
        g.setColor( color );
        for ( LayoutWrapper wrapper : layoutWrappers ) {
            wrapper.layout.draw( g, wrapper.x, wrapper.y );
        }
    }

    /**
     * Appends the wrapped lines of one paragraph and returns the y just below its last line
     * (descent plus leading). An empty paragraph yields no lines and returns startY unchanged,
     * which is why empty paragraphs become " ".
     */
    private float createParagraphLayoutAndReturnNextStartY(java.util.List<LayoutWrapper> layoutWrappers, String paragraph, float startY, FontRenderContext frc) {
        AttributedString attStr = new AttributedString( paragraph );
        attStr.addAttribute( TextAttribute.FONT, font );
        AttributedCharacterIterator text = attStr.getIterator();
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer( text, frc );
        float newY = startY;
        while ( lineMeasurer.getPosition() < paragraph.length() ) {
            TextLayout layout = lineMeasurer.nextLayout( wrappingWidth );
            newY += layout.getAscent();
            float x;
            if ( textAlign == ALIGN_CENTER ) {
                // For example, width 200 and visible advance 120 give x 40; a right-aligned line
                // would get x 80.
                x = (float) ((wrappingWidth - layout.getVisibleAdvance()) / 2);
            } else if ( textAlign == ALIGN_RIGHT ) {
                x = (float) ( wrappingWidth - layout.getVisibleAdvance() );
            } else {
                // textAlign = ALIGN_LEFT
                x = 0;
            }
            layoutWrappers.add( new LayoutWrapper( layout, x, newY ) );
            newY += layout.getDescent() + layout.getLeading();
        }
        return newY;
    }

    /**
     * Recomputes height, plus width when pre-formatted, and the per-paragraph start positions. It
     * does not repaint.
     */
    public void refreshLayoutInfo() {
        if (preformatted) {
            // The pre-formatted size assumes every character is as wide as "M". With 3 lines, the
            // longest 10 characters and "M" bounds of 8 by 15, the size is 80 by 45. wrappingWidth
            // is overwritten here, but preformatted keeps its value.
            GlyphVector gv = font.createGlyphVector( frc, "M" );
            Rectangle2D logicalBounds = gv.getLogicalBounds();
            height = (float) (paragraphs.length * logicalBounds.getHeight());
            int width = 0;
            for (int i = 0; i < paragraphs.length; i++) {
                width = Math.max( width, paragraphs[i].length() );
            }
            wrappingWidth = (float) (width * logicalBounds.getWidth());
        } else {
            layoutWrappers.clear();
            float newY = 0;
            for ( int i = 0; i < paragraphs.length; i++ ) {
                startYs[ i ] = newY;
                newY = createParagraphLayoutAndReturnNextStartY( layoutWrappers, paragraphs[ i ], newY, frc );
                // Above the limit, lines are discarded after measuring; only startYs is kept for
                // drawText.
                if ( paragraphs.length > STORE_LAYOUT_LIMIT ) {
                    layoutWrappers.clear();
                }
            }
            height = newY;
        }
    }

    /**
     * Returns the paragraph before the one containing start. This relies on startYs ascending.
     * With startYs {0, 20, 40}, start 25 gives 1, and an exact hit on 20 gives 0.
     */
    private int findStartParagraphIndex(float start) {
        int i = Arrays.binarySearch( startYs, start );
        if ( i < 0 ) {
            // -i-1 is the index of the first row
            // with a larger y value, so we want to start at
            // the previous row.
            i = -i-1;
        }
        return Math.max( 0, i-1 );
    }
    
    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        setFontNoRepaint( font );
        repaint();
    }

    public void setFontNoRepaint(Font font) {
        this.font = font;
        refreshLayoutInfo();
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor( Color color )
    {
        setColorNoRepaint( color );
        repaint();
    }

    public void setColorNoRepaint( Color color )
    {
        this.color = color;
    }

    public void setEditor(GraphicsEditor editor) {
        this.editor = editor;
    }

    /**
     * Repaints only on a real change and only when an editor has been set.
     */
    public void setHightlighted(boolean b) {
        if ( isHighlighted != b ) {
            isHighlighted = b;
            if ( editor != null )
                editor.repaint();
        }
    }

    public void setText( String str ) {
        this.text = str;
        setTextNoRefresh( str );
        repaint();
    }

    /**
     * Recomputes the layout without repainting.
     */
    public void setTextNoRefresh( String str ) {
        this.text = str;
        setParagraphs( str );
        refreshLayoutInfo();
    }

    /**
     * Values other than ALIGN_CENTER and ALIGN_RIGHT are drawn left aligned.
     */
    public void setAlignmentNoRefresh( int i ) {
        textAlign = i;
        refreshLayoutInfo();
    }

    public String getText() {
        return text;
    }
}
