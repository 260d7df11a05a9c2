package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.graphics.graph.TextNode;

import java.awt.Font;

public class ReportTextNode extends ReportNode {
    private TextNode tn;
    /**
     * Starts as true, so setFont changes nothing until setHasFixedFont(false) is called.
     */
    private boolean hasFixedFont = true;

    public ReportTextNode(ReportTextElement re, Font font) {
        // An infinite wrapping width means the text is never wrapped.
        this(re, Float.POSITIVE_INFINITY, font);
    }

    public ReportTextNode(ReportTextElement re, float wrappingWidth, Font font) {

        String content = re.getContent();
        tn = new TextNode(content, wrappingWidth, font);
        tn.setScalableOffset(0.5, 0.5);
        addChild(tn);
        // The size is fixed here with 10 extra in width and height. The no-op setSize means a
        // later font change does not resize the node.
        setSize(0, tn.getWidth()+10, 0, tn.getHeight()+10);
    }

    public double getWidth() {
        return tn.getWidth();
    }

    public double getHeight() {
        return tn.getHeight();
    }

    /**
     * If not fixed:
     * The Font contains FontFamily, FontStyle, Antialiasing.
     * FontSize will be the size from the textnode.
     *
     * If fixed: The font will not be changed at all.
     */
    @Override
    public void setFont(Font font) {
        if (!hasFixedFont) {
            Font f1 = tn.getFont();
            // Only the family and other attributes change. The text keeps its own style and size.
            Font f2 = font.deriveFont(f1.getStyle(), f1.getSize());
            tn.setFont(f2);
        }
    }

    @Override
    protected void setSize() {
        // do nothing
    }

    /**
     * Sets a label font to be fixed: when the font is set, it can be specified to be of fixed font even when the font family setting
     * of text in the rest of the report is changed
     */
    @SuppressWarnings("WeakerAccess")
    public void setHasFixedFont(boolean hasFixedFont) {
        this.hasFixedFont = hasFixedFont;
    }
}
