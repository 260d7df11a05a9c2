/*
 * Splits text into paragraphs at newlines, wraps each paragraph to a width with left, center or
 * right alignment, and draws it. refreshLayoutInfo computes each paragraph's starting Y and the
 * total height with an approximate render context. The resulting line layouts are kept only when
 * there are at most STORE_LAYOUT_LIMIT paragraphs. With more paragraphs, drawing binary-searches
 * the start Ys and lays out again only the paragraphs from that point down to the visible bottom.
 * An infinite wrapping width selects preformatted mode, in which lines never wrap and the size is
 * estimated from the glyph "M".
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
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
 * A text drawing node supporting text wrapping.
 */
public class TextNode extends ChildDrawingNode {

    /**
     * Largest paragraph count for which line layouts are cached between layout and drawing.
     */
    private static final int STORE_LAYOUT_LIMIT = 5;

    public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;

    public static final Font DEFAULT_FONT = new Font("Helvetica", Font.PLAIN, 12);
    /**
     * Tabs are replaced by eight spaces before the text is split into paragraphs.
     */
    private static final String TAB_REPLACEMENT = buildTabReplacement();

    private static String buildTabReplacement() {
        char[] spaces = new char[8];
        Arrays.fill(spaces, ' ');
        return String.valueOf(spaces);
    }

    private Font font = DEFAULT_FONT;
    private final FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;

    private final boolean preformatted;
    /**
     * Width that lines are wrapped to; in preformatted mode, refreshLayoutInfo overwrites it with
     * the estimated width of the longest line.
     */
    private float wrappingWidth;
    private float height;
    private int textAlign = ALIGN_LEFT;

    private Color color = Color.BLACK;
    private String text;

    private String[] paragraphs;

    protected TextNodeEnvironment textNodeEnvironment;

    /**
     * Positioned line layouts; they are filled during layout and kept for drawing only when there
     * are few paragraphs.
     */
    private final List<LayoutWrapper> layoutWrappers = new ArrayList<LayoutWrapper>(STORE_LAYOUT_LIMIT);
    /**
     * Start Y coordinate of each paragraph.
     */
    private float[] startYs;

    private boolean isHighlighted;

    private TextNodeEnvironment environment = null;

    public TextNode(String text, float wrappingWidth) {
        this(text, wrappingWidth, DEFAULT_FONT, ALIGN_LEFT);
    }

    public TextNode(String text, float wrappingWidth, int textAlign) {
        this(text, wrappingWidth, DEFAULT_FONT, textAlign);
    }

    public TextNode(String text, float wrappingWidth, Font font) {
        this(text, wrappingWidth, font, ALIGN_LEFT);
    }

    public TextNode(String text, float wrappingWidth, TextNodeEnvironment textNodeEnvironment, int textAlign) {
        this(text, wrappingWidth, textNodeEnvironment.getFont(), textAlign);
        // When layout settings change, the node takes the environment's current font and lays
        // itself out again; no repaint is requested here.
        textNodeEnvironment.addLayoutSettingListener(() -> {
            font = textNodeEnvironment.getFont();
            refreshLayoutInfo();
        });
        this.textNodeEnvironment = textNodeEnvironment;
    }

    public TextNode(String text, float wrappingWidth, Font font, int textAlign) {
        this.text = text;
        this.textAlign = textAlign;
        this.font = font;

        this.wrappingWidth = wrappingWidth;
        // Only exactly positive infinity selects preformatted mode.
        preformatted = wrappingWidth == Float.POSITIVE_INFINITY;
        setParagraphs(text);
        refreshLayoutInfo();
    }

    private void setParagraphs(String text) {
        // String.split drops trailing empty strings, so "a\n" yields one paragraph. Empty inner
        // paragraphs become a single space, so "a\n\nb" gives "a", " ", "b": a blank line still
        // gets one line of height, and TextLayout is never given an empty string.
        paragraphs = text.replace("\t", TAB_REPLACEMENT).split("\n");
        for (int i = 0; i < paragraphs.length; i++) {
            if (paragraphs[i].equals("")) {
                paragraphs[i] = " ";
            }
        }
        // refreshLayoutInfo refills this array in ascending order, since each paragraph starts at
        // or below the one before; findStartParagraphIndex's binary search relies on that order.
        startYs = new float[paragraphs.length];
    }

    public double getWidth() {
        return wrappingWidth;
    }

    public double getHeight() {
        return height;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean requestedAntiAlias,
            DrawingLayer layer, double x, double y, double worldWindowWidth, double worldWindowHeight) {

        drawText(g2d, (float) worldWindowWidth, (float) worldWindowHeight);
        return DrawingResult.NORMAL;
    }

    private void drawText(Graphics2D g2d, float y, float worldWindowHeight) {
        if (preformatted) {
            // Line height is the logical height of "Xg", measured with the render context of the
            // graphics.
            float lineHeight = (float) font.createGlyphVector(g2d.getFontRenderContext(), "Xg").getLogicalBounds().getHeight();
            int from = Math.max(0, (int) (y / lineHeight) - 1);
            // Example: line height 15, y 100 and worldWindowHeight 200 draw paragraphs 5 through
            // 14 (clamped to the last paragraph), with one spare line on each side.
            int to = Math.min(paragraphs.length - 1, (int) (worldWindowHeight / lineHeight) + 1);
            float currentY = lineHeight * from;
            for (int i = from; i <= to; i++) {
                g2d.drawGlyphVector(font.createGlyphVector(g2d.getFontRenderContext(), paragraphs[i]), 0, currentY);
                currentY += lineHeight;
            }
        } else if (paragraphs.length <= STORE_LAYOUT_LIMIT && layoutWrappers.size() > 0) {
            // Since the layouts are stored, render them
            drawWrapperList(g2d, layoutWrappers);
        } else {
            // Find the first visible paragraph and lay out only the paragraphs that are needed
            int startParagraph = findStartParagraphIndex(y);
            // True only when there are no paragraphs, for example for the text "\n", which split
            // turns into an empty array; nothing is drawn then.
            if (startParagraph >= startYs.length) {
                return;
            }
            layoutWrappers.clear();

            float startY = startYs[startParagraph];
            // Stops once a paragraph starts at or below the visible bottom.
            for (int paragraphIndex = startParagraph; paragraphIndex < paragraphs.length && startY < worldWindowHeight; paragraphIndex++) {
                // Cleared for each paragraph, so each drawWrapperList call draws only that
                // paragraph's lines.
                layoutWrappers.clear();
                // Uses the same approximate render context as refreshLayoutInfo, so the line
                // breaks match the stored start Ys.
                startY = createParagraphLayoutAndReturnNextStartY(layoutWrappers, paragraphs[paragraphIndex], startY, frc);
                drawWrapperList(g2d, layoutWrappers);
            }

            // The layouts should not be stored because there are many of them
            if (paragraphs.length > STORE_LAYOUT_LIMIT) {
                layoutWrappers.clear();
            }
        }
        if(isHighlighted) {
            // The highlight covers the whole node box from the origin, not only the visible part.
            HighlightTools.highlight(g2d, new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
        }

    }

    private void drawWrapperList(Graphics2D g, List<LayoutWrapper> wrapperList) {
        // Do not assume the color has been set properly from last time we were drawn
        g.setColor(color);

        for (LayoutWrapper wrapper: wrapperList) {
            // Each layout's x is its alignment offset and its y is its baseline.
            wrapper.layout.draw(g, wrapper.x, wrapper.y);
        }
    }

    private float createParagraphLayoutAndReturnNextStartY(List<LayoutWrapper> layoutWrapperList, String paragraph, float startY, FontRenderContext frc) {
        float nextStartY = startY;
        
        TextLayout wholeParagraphLayout = null;
        // The simple case: the whole paragraph fits on one line.
        double aPrioriEstimateMaxAdvance = font.getMaxCharBounds(frc).getWidth() / 3;
        if ((aPrioriEstimateMaxAdvance * paragraph.length()) <= wrappingWidth) {
                wholeParagraphLayout = new TextLayout(paragraph, font, frc);
                if (wholeParagraphLayout.getVisibleAdvance() <= wrappingWidth) {
                    nextStartY = addLayout(startY, wholeParagraphLayout, layoutWrapperList);
                } else {
                    wholeParagraphLayout = null;
                }
        }
        
        if (wholeParagraphLayout == null) { // If the paragraph could not be created earlier
            // Break the paragraph into lines of the wrapping width
            AttributedString as = new AttributedString(paragraph);
            as.addAttribute(TextAttribute.FONT, font);
            AttributedCharacterIterator it = as.getIterator();
            // If the single-line layout was not used, the paragraph is broken into lines no wider
            // than wrappingWidth.
            LineBreakMeasurer m = new LineBreakMeasurer(it, frc);

            // Create a list of TextLayouts.
            while (m.getPosition() < paragraph.length()) {
                // Each call moves the measurer's position forward, which ends the loop at the end
                // of the paragraph.
                TextLayout currentLayout = m.nextLayout(wrappingWidth);

                nextStartY = addLayout(nextStartY, currentLayout, layoutWrapperList);
            }
        }
        return nextStartY;
    }

    private float addLayout(float startY, TextLayout currentLayout, List<LayoutWrapper> layoutWrapperList) {
        // The line's top is startY, and its baseline sits one ascent below that.
        float baseLineOffset = startY + currentLayout.getAscent();

        // Calculate the x offset from the text alignment.
        float xOffset;
        if (textAlign == ALIGN_CENTER) {
            // Example: width 200 and visible advance 120 give an offset of 40 when centered, or 80
            // when right-aligned.
            xOffset = (wrappingWidth - currentLayout.getVisibleAdvance()) / 2;
        } else if (textAlign == ALIGN_RIGHT) {
            xOffset = wrappingWidth - currentLayout.getVisibleAdvance();
        } else {
            xOffset = 0; // ALIGN_LEFT
        }
        // Store the line layout with its position.
        layoutWrapperList.add(new LayoutWrapper(currentLayout, xOffset, baseLineOffset));

        // The next line starts below this line's descent and leading.
        return baseLineOffset + (currentLayout.getDescent() + currentLayout.getLeading());
    }

    public void refreshLayoutInfo() {
        if (preformatted) {
            // Preformatted text takes whatever width is needed for its longest line
            Rectangle2D charBounds = font.createGlyphVector(frc, "M").getLogicalBounds();
            // Both sizes are estimates from the glyph "M": one "M" height per line, and one "M"
            // width per character of the longest line.
            height = (float) (paragraphs.length * charBounds.getHeight());
            int maxLength = 0;
            for (int i = 0; i < paragraphs.length; i++) {
                maxLength = Math.max(maxLength, paragraphs[i].length());
            }
            wrappingWidth = (float) (maxLength * charBounds.getWidth());
        } else {
            layoutWrappers.clear();

            // Temporarily compute all the text layouts, but only keep them if there are few paragraphs
            float currentY = 0f;
            for (int i = 0; i < paragraphs.length; i++) {
                // The start Y is recorded before the paragraph is laid out, so startYs[i] is the
                // top of paragraph i.
                startYs[i] = currentY;
                currentY = createParagraphLayoutAndReturnNextStartY(layoutWrappers, paragraphs[i], currentY, frc);
                if (paragraphs.length > STORE_LAYOUT_LIMIT) {
                    // With many paragraphs the layouts are discarded right after measuring, and
                    // only the height and the start Ys are kept.
                    layoutWrappers.clear();
                }
            }

            // Total height is the bottom of the last line.
            height = currentY;
        }
    }

    private int findStartParagraphIndex(float startY) {
        // Example: startYs {0, 15, 30, 45} and startY 20 give insertion point 2 and result 1, the
        // paragraph that starts at 15. An exact hit at 30 also steps back, to 1.
        int binarySearchIndex = Arrays.binarySearch(startYs, startY);
        if (binarySearchIndex < 0) {
            binarySearchIndex = -binarySearchIndex - 1;
        }
        // Step back one to the paragraph that may contain startY
        return Math.max(0, binarySearchIndex - 1);
    }

    public static class LayoutWrapper {
        float x, y;
        TextLayout layout;

        LayoutWrapper(TextLayout layout, float x, float y) {
            this.layout = layout;
            this.x = x;
            this.y = y;
        }
    }

    public interface TextNodeEnvironment extends DrawingNodeEnvironment {
        public void repaint();
        public Font getFont();
        public void addLayoutSettingListener(LayoutSettingListener listener);
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        setFontNoRepaint(font);
        repaint();
    }

    public void setFontNoRepaint(Font font) {
        this.font = font;
        refreshLayoutInfo();
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        setColorNoRepaint(color);
        repaint();
    }

    public void setColorNoRepaint(Color color) {
        this.color = color;
    }

    public void setHightlighted(boolean isHighlighted) {
        // A repaint is requested only when the flag actually changes and environment is set.
        if(this.isHighlighted != isHighlighted) {
            this.isHighlighted = isHighlighted;
            if(environment != null) {
                environment.repaint();
            }
        }
    }

    public void setText(String text) {
        this.text = text;
        setTextNoRefresh(text);
        repaint();
    }

    public void setTextNoRefresh(String text) {
        this.text = text;
        setParagraphs(text);
        // Splits the text again and lays it out again, without a repaint.
        refreshLayoutInfo();
    }

    public void setAlignmentNoRefresh(int textAlign) {
        this.textAlign=textAlign;
        // Lays the text out again because x offsets are fixed when the layouts are created; no
        // repaint is requested.
        refreshLayoutInfo();
    }

    public String getText() {
        return text;
    }
}
