/*
 * Draws a report text element as a TextNode laid out with the given font and maximum width. Bounds
 * are fixed at construction as the text's size plus 10 in each direction. setFont has no effect
 * unless setHasFixedFont(false) has been called first.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.graphics.components.TextNode;

import java.awt.Font;

/**
 * Graphics for a text element in a report.
 */
public class ReportTextNode extends ReportNode {

    private TextNode tn;
    private boolean hasFixedFont;

    public ReportTextNode(ReportTextElement e, Font f) {
        // With an infinite maximum width the text has no width limit.
        this(e, Float.POSITIVE_INFINITY, f);
    }

    public ReportTextNode(ReportTextElement e, float maxWidth, Font f) {
        super();
        // Starts fixed, so calls to setFont are ignored until setHasFixedFont(false) is called.
        this.hasFixedFont = true;

        String str = e.getContent();
        tn = new TextNode(str, maxWidth, f);
        tn.setScalableOffset(0.5, 0.5);
        addChild(tn);

        // For example, 100 by 20 of text gives bounds from 0 to 110 by 0 to 30; they never change,
        // because setSize() below does nothing.
        setSize(0, tn.getWidth() + 10, 0, tn.getHeight() + 10);
    }

    public double getWidth() {
        return tn.getWidth();
    }

    public double getHeight() {
        return tn.getHeight();
    }

    @Override
    public void setFont(Font f) {

        if (!hasFixedFont) {
            // Set font
            Font thisFont = tn.getFont();
            // Keeps the text's current style and point size and takes only the family and other
            // attributes from f.
            Font thatFont = f.deriveFont(thisFont.getStyle(), thisFont.getSize());
            tn.setFont(thatFont);
        }
    }

    public void setHasFixedFont(boolean fixedFont) {
        hasFixedFont = fixedFont;
    }

    @Override
    protected void setSize() {
        // Ignore
    }
}
