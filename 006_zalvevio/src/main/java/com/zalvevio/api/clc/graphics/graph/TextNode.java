package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithFont;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironmentWithRepaint;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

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
 * G node for showing multi-line text.
 *
 * WARNING: This class presently contains a nested class ({@link LayoutWrapper})
 * which does not dispose/cleanup well (there is no way to destroy a TextLayout
 * the way one should for a BufferedImage, for example).
 * It means that removing lots of instances of TextNode from trees without cleaning them,
 * can lead to a memory leak. If in doubt, use the cleanup method before removing instances.
 *
 */
public class TextNode extends ChildDrawingNode {

    /**
     * Wrapping width setting that specifies that the text should be
     * drawn with no wrapping. New lines are created only where there
     * are line breaks in the text, and the rest is drawn to the right,
     * extending beyond the frame of the container window, which means
     * that the get*-methods will report a width that the window can
     * never show fully.
     */
    public static final float WRAPPING_WIDTH_PREFORMATTED = Float.POSITIVE_INFINITY;

    /**
     * Texts with at most this many paragraphs keep their line layouts between draws. Longer texts
     * are laid out again on every draw.
     */
    private static final int STORE_LAYOUT_LIMIT = 5;

    /** Text alignment for left-aligned text */
    public static final int ALIGN_LEFT = 0;

    /** Text alignment for centered text */
    public static final int ALIGN_CENTER = 1;

    /** Text alignment for right-aligned text */
    public static final int ALIGN_RIGHT = 2;

    public static final Font DEFAULT_FONT = new Font("Helvetica", Font.PLAIN, 12);

    private static final String TAB_REPLACEMENT = buildTabReplacement();

    /**
     * A tab always becomes exactly 8 spaces, with no alignment to tab stops.
     */
    private static String buildTabReplacement() {
        char[] charTab = new char[8];
        Arrays.fill(charTab, ' ');
        return String.valueOf(charTab);
    }

    private Font font = DEFAULT_FONT;
    /**
     * All layout and wrapping is measured with this approximate context, not the one used for
     * drawing.
     */
    private final FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    private final boolean preformatted;
    /**
     * In preformatted mode this is overwritten by refreshLayoutInfo with an estimated width of the
     * longest line.
     */
    private float wrappingWidth;
    private float height; // The height of the node, updated whenever the layout is updated.
    private int textAlign = ALIGN_LEFT;
    private Color color = Color.BLACK;

    private String text;
    private String[] paragraphs;
    protected TextNodeEnvironment textNodeEnvironment;

    /**
     * Only used for storing layout when there are short amount of text
     */
    private final List<LayoutWrapper> layoutWrappers =  new ArrayList<>(STORE_LAYOUT_LIMIT);
    /**
     * Ascending start y of each paragraph, filled by refreshLayoutInfo and searched by
     * findStartParagraphIndex.
     */
    private float[] startYs; // Y position for each paragraph start.
    private boolean isHighlighted;

    private TextNodeEnvironment environment;

    /**
     * Create a new TextNode with the specified text, wrapping width and
     * left alignment, ready to be added to a ChildNode.
     * @param text See the text property.
     * @param wrappingWidth The wrapping width to use, see wrappingWidth.
     */
    public TextNode(String text, float wrappingWidth) {
        this(text, wrappingWidth, DEFAULT_FONT, ALIGN_LEFT);
    }

    /**
     * Create a new TextNode with custom alignment, specified text and wrapping
     * width, ready to be added to a ChildNode.
     * @param text See the text property.
     * @param wrappingWidth The wrapping width to use, see wrappingWidth.
     * @param textAlign See the description of ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT.
     */
    public TextNode(String text, float wrappingWidth, int textAlign) {
        this(text, wrappingWidth, DEFAULT_FONT, textAlign);
    }

    /**
     * Create a new TextNode with the specified text, wrapping width and font,
     * ready to be added to a ChildNode.
     * @param text See the text property.
     * @param wrappingWidth The wrapping width to use, see wrappingWidth.
     * @param font The font to use
     */
    public TextNode(String text, float wrappingWidth, Font font) {
        this(text, wrappingWidth, font, ALIGN_LEFT);
    }

    /**
     * Create a new TextNode with the specified text, wrapping width and the
     * font of the environment, ready to be added to a ChildNode. The font
     * is refreshed when the environment reports changed layout settings.
     * @param text See the text property.
     * @param wrappingWidth The wrapping width to use, see wrappingWidth.
     * @param environment The environment to use
     * @param textAlign See the description of ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT.
     */
    public TextNode(String text, float wrappingWidth, TextNodeEnvironment environment, int textAlign) {
        this(text, wrappingWidth, environment.getFont(), textAlign);

        // update the font if the environment changed it:
        environment.addLayoutSettingListener(() -> {
            // The layout is refreshed, but no repaint is requested here.
            this.font = environment.getFont();
            refreshLayoutInfo();
        });

        this.textNodeEnvironment = environment;
    }

    /**
     * Create a new TextNode with the specified text, wrapping width and font,
     * ready to be added to a ChildNode.
     * @param text See the text property.
     * @param wrappingWidth The wrapping width to use, see wrappingWidth.
     * @param font The font to use
     * @param textAlign See the description of ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT.
     */
    public TextNode(String text, float wrappingWidth, Font font, int textAlign) {
        this.text = text;
        this.textAlign = textAlign;
        this.font = font;
        this.wrappingWidth = wrappingWidth;
        // Fixed at construction: the exact infinity value selects the line-by-line glyph drawing
        // path for the node's whole life.
        this.preformatted = wrappingWidth == WRAPPING_WIDTH_PREFORMATTED;

        setParagraphs(text);

        refreshLayoutInfo();
    }

    /**
     * Take the given text and put it in to the paragraphs array, replacing all tabs with spaces.
     * @param text
     */
    private void setParagraphs(final String text) {
        final String tmpText = text.replace("\t", TAB_REPLACEMENT);
        // split drops trailing empty strings, so trailing newlines add no lines. An empty text
        // yields one empty paragraph.
        paragraphs = tmpText.split("\n");
        // empty paragraphs are replaced by a space so they still get a line
        for (int i = 0; i < paragraphs.length; i++) {
            if (paragraphs[i].equals("")) {
                paragraphs[i] = " ";
            }
        }
        // Reallocated as all zeros. refreshLayoutInfo must run after this before drawing, or the
        // binary search sees wrong positions.
        startYs = new float[paragraphs.length];
    }

    /**
     * Get the wrapping width currently used, see the wrappingWidth property.
     * @return The wrapping width in GW units
     */
    public double getWidth() {
        // In preformatted mode this returns the computed width, not the width passed in.
        return wrappingWidth;
    }

    /**
     * Get the height of the text.
     * @return The text height in GW units
     */
    public double getHeight() {
        return height;
    }

    /**
     * Draw the text.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean isExcerpts, DrawingLayer drawLayer, double minX, double maxX, double minY, double maxY) {
        drawText(g2d, (float)minY, (float)maxY);
        return DrawingResult.NORMAL;
    }

    private void drawText(final Graphics2D g2d,
                          final float minY, final float maxY) {
        if (preformatted) {
            // Each line's baseline is placed at a multiple of this height. The "Xg" sample
            // includes a descender.
            final float lineHeight = (float)font.createGlyphVector(g2d.getFontRenderContext(), "Xg").getLogicalBounds().getHeight();
            // Only the visible lines, plus one extra on each side, are drawn. With lineHeight 15,
            // minY 100 and maxY 200, lines 5 through 14 are drawn, capped at the last paragraph.
            int firstParagraph = Math.max(0, (int)(minY / lineHeight) -1);
            int lastParagraph = Math.min(paragraphs.length - 1, (int)(maxY / lineHeight) +1);

            float y = lineHeight * firstParagraph;
            for (int i = firstParagraph; i <= lastParagraph; i++) {
                var gv = font.createGlyphVector(g2d.getFontRenderContext(), paragraphs[i]);
                g2d.drawGlyphVector(gv, 0f, y);
                y += lineHeight;
            }
        } else if (paragraphs.length <= STORE_LAYOUT_LIMIT && layoutWrappers.size() > 0) {
            drawWrapperList(g2d, layoutWrappers);
        } else {
            int i = findStartParagraphIndex(minY);
            if (i >= startYs.length) {
                return;
            }
            layoutWrappers.clear();
            float y = startYs[i];
            // Stops once a paragraph starts at or below maxY, so paragraphs below the visible area
            // are not laid out.
            while (i < paragraphs.length && y < maxY) {
                // Clear list before each paragraph to not make one even longer, but still saving layouts on each paragraph start
                layoutWrappers.clear();
                y = createParagraphLayoutAndReturnNextStartY(layoutWrappers, paragraphs[i], y, frc);
                drawWrapperList(g2d, layoutWrappers);
                i++;
            }

            // Long texts never keep layouts, so the cached branch above is never used for them.
            if (paragraphs.length > STORE_LAYOUT_LIMIT) {
                layoutWrappers.clear();
            }
        }
        if (isHighlighted) {
            // The highlight always covers the full wrapping width by the full height, not just the
            // drawn lines.
            HighlightTools.highlight(g2d, new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
        }
    }

    private void drawWrapperList(Graphics2D g2d, List<LayoutWrapper> wrappers) {
        g2d.setColor(color);

        for (LayoutWrapper wrapper : wrappers) {
            wrapper.layout.draw(g2d, wrapper.x, wrapper.y);
        }
    }

    /**
     * Lays out a paragraph from the given start y, adds its layouts to wrappers and
     * returns the start y of the next paragraph.
     */
    private float createParagraphLayoutAndReturnNextStartY(List<LayoutWrapper> wrappers, String paragraph, float startY, FontRenderContext frc) {
        float y = startY;
        TextLayout layout = null;
        // First we check if the whole paragraph, estimated with a third of the max char width per char, fits in a layout
        // as the LineBreakMeasure class is really slow
        final double bestGuessOnAvarageCharWidth = font.getMaxCharBounds(frc).getWidth() / 3.0;
        if (paragraph.length() * bestGuessOnAvarageCharWidth <= wrappingWidth) {
            layout = new TextLayout(paragraph, font, frc);
            // The single layout is kept only if its visible advance, which excludes trailing
            // whitespace, really fits. Otherwise it falls back to line breaking.
            if (layout.getVisibleAdvance() <= wrappingWidth) {
                y = addLayout(y, layout, wrappers);
            } else {
                layout = null;
            }
        }

        if (layout == null) { // But if the paragraph is too long or we aren't very sure, start the really slow LineBreakMeasurer
            AttributedString as = new AttributedString(paragraph);
            as.addAttribute(TextAttribute.FONT, font);
            AttributedCharacterIterator styledText = as.getIterator();
            LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, frc);
            // Each nextLayout call consumes one line no wider than wrappingWidth. The loop ends
            // when the whole paragraph is used.
            while (measurer.getPosition() < paragraph.length()) {
                layout = measurer.nextLayout(wrappingWidth);
                y = addLayout(y, layout, wrappers);
            }
        }
        return y;
    }

    private float addLayout(float startY, TextLayout layout, List<LayoutWrapper> wrappers) {
        float y = startY;
        // startY is the top of the line and the layout is drawn at its baseline. With ascent 12,
        // descent 3 and leading 1, the baseline is at startY + 12 and the next line starts at
        // startY + 16.
        y += layout.getAscent();

        float x;
        if (textAlign == ALIGN_CENTER) {
            // Example: wrappingWidth 200 and an advance of 120 give x = 40.
            x = (wrappingWidth - layout.getVisibleAdvance()) / 2f;
        } else if (textAlign == ALIGN_RIGHT) {
            x = wrappingWidth - layout.getVisibleAdvance();
        } else {
            x = 0;
        }
        wrappers.add(new LayoutWrapper(layout, x, y));

        y += layout.getDescent() + layout.getLeading();
        return y;
    }

    /**
     * Re-create the layout info. Requires that the wrapping width be correct.
     * Updates and sets height.
     */
    public void refreshLayoutInfo() {
        if (preformatted) {
            // Preformatted size is estimated from "M": height is lines × line height, and width is
            // the longest line's char count × M width. For example, 20 chars at 9 units each give
            // 180.
            final Rectangle2D bounds = font.createGlyphVector(frc, "M").getLogicalBounds();
            height = (float)(paragraphs.length * bounds.getHeight());

            // Now forget about wrapping width and set it to the longest text
            int maxWidth = 0;
            for (int i = 0; i < paragraphs.length; i++) {
                maxWidth = Math.max(maxWidth, paragraphs[i].length());
            }
            wrappingWidth = (float) (maxWidth * bounds.getWidth());
        } else {
            layoutWrappers.clear();
            float y = 0f;
            for (int i = 0; i < paragraphs.length; i++) {
                // Start positions increase with the index, which findStartParagraphIndex relies
                // on.
                startYs[i] = y;
                y = createParagraphLayoutAndReturnNextStartY(layoutWrappers, paragraphs[i], y, frc);
                // Clear the list for long text documents as we will not store the layouts anyway
                if (paragraphs.length > STORE_LAYOUT_LIMIT) {
                    layoutWrappers.clear();
                }
            }
            // The height ends below the last line's descent and leading.
            height = y;
        }
    }

    /**
     * Finds the paragraph to start drawing from for a given y, using a binary search over the
     * paragraph start positions.
     * @param startY y to find start Y for
     * @return index of the paragraph before the insertion point of startY
     */
    private int findStartParagraphIndex(float startY) {
        // An exact match also steps back one paragraph. For startYs {0, 16, 32}: y 20 returns 1, y
        // 16 returns 0, and a negative y returns 0.
        int index = Arrays.binarySearch(startYs, startY);
        if (index < 0) {
            // insertion index of a start Y if it wasn't a perfect match
            index = -index - 1;
        }
        // take the one before
        return Math.max(0, index - 1);
    }

    /**
     * A TextLayout does not store where it is placed, thus we need the x and y positions as well as the TextLayout
     */
    public static class LayoutWrapper {
        final float x, y;
        final TextLayout layout;
        LayoutWrapper(final TextLayout layout, float x, float y) {
            this.layout = layout;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Get the font to use for the text, see the font property.
     * @return The font
     */
    public Font getFont() {
        return font;
    }

    /**
     * Set the font to use for the text, see the font property.
     * @param font The new font
     */
    public void setFont(Font font) {
        setFontNoRepaint(font);
        this.repaint();
    }

    /**
     * Set the font to use for the text, see the font property.
     * Refreshes the layout info but does not repaint.
     * @param font The new font
     */
    public void setFontNoRepaint(Font font) {
        this.font = font;
        refreshLayoutInfo();
    }

    /**
     * Get the color to use for the text, see the color property.
     * @return The color
     */
    public Color getColor() {
        return color;
    }

    /**
     * Set the color to use for the text, see the color property.
     * @param color The new color
     */
    public void setColor(Color color) {
        setColorNoRepaint(color);
        this.repaint();
    }

    /**
     * Set the color to use for the text, see the color property. Does not repaint.
     * Useful if the node is part of a group in one of it's parents.
     * @param color The new color
     */
    public void setColorNoRepaint(Color color) {
        this.color = color;
    }

    /**
     * Don't forget to repaint your child after this click
     * @param isHighlighted if the node should be highlighted or state the default color
     */
    public void setHightlighted(boolean isHighlighted) {
        if (this.isHighlighted != isHighlighted) {
            this.isHighlighted = isHighlighted;
            if (environment != null) {
                environment.repaint();
            }
        }
    }

    /**
     * Sets text, this also repaints.
     * @param text
     */
    public void setText(String text) {
        this.text = text;
        this.setTextNoRefresh(text);
        this.repaint();
    }

    /**
     * Sets text using paragraph and refreshes layout info, but does not repaint.
     * @param text
     */
    public void setTextNoRefresh(String text) {
        this.text = text;
        this.setParagraphs(text);
        this.refreshLayoutInfo();
    }

    /**
     * Set the alignment of the text, see the textAlign property. This method does
     * not update instantly, it will wait for next repaint, but will re-create the layout info immediately.
     * @param textAlign The text alignment, see the documentation for the constants ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT.
     */
    public void setAlignmentNoRefresh(int textAlign) {
        // Alignment is baked into the x of each stored layout, so a change requires a full
        // relayout.
        this.textAlign = textAlign;
        refreshLayoutInfo();
    }

    /**
     * Get the text to be shown, see the text property.
     * @return The text
     */
    public String getText() {
        return text;
    }

    /**
     *
     * @return A BoundingBox of the layouts of this node. Note that the box may have infinite values if this node
     * has no stored layouts.
     */
    public BoundingBox getTextBoundingBox() {
        // Only stored layouts are measured. Texts longer than STORE_LAYOUT_LIMIT keep none after a
        // relayout.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        for (LayoutWrapper layoutWrapper : layoutWrappers) {
            final float startX = layoutWrapper.x;
            minX = Math.min(minX, startX);
            final TextLayout layout = layoutWrapper.layout;
            final float width = layout.getVisibleAdvance();
            final float endX = startX + width;
            maxX = Math.max(maxX, endX);
            final float startY = layout.getDescent();
            minY = Math.min(minY, startY);
        }

        final double maxY;
        // With no layouts, minY stays +∞ and the box is returned inverted, from +∞ to −∞ on both
        // axes.
        if (Double.isFinite(minY)) {
            maxY = minY + height;
        } else {
            maxY = Double.NEGATIVE_INFINITY;
        }
        return new BoundingBox(minX, maxX, minY, maxY);
    }
    /**
     * The expected environment for the TextNode class that can be replaced with a
     * lambda
     */
    public interface TextNodeEnvironment
    extends DrawingNodeEnvironment,
            DrawingNodeEnvironmentWithRepaint,
            DrawingNodeEnvironmentWithFont {
        /**
         * The default ignores the listener, so the font follows the environment only if this
         * method is overridden.
         */
        default void addLayoutSettingListener(final LayoutSettingListener listener) { }
    }

    public static class BoundingBox {
        private final double minX;
        private final double maxX;
        private final double minY;
        private final double maxY;

        public BoundingBox(double minX, double maxX, double minY, double maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }

        public double getMinX() {
            return minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxY() {
            return maxY;
        }
    }
}
