/*
 * Draws a report string element as a single StringNode at the origin, using the element's content
 * and font. The node's bounds are set once, from the string's size at construction.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.graphics.components.StringNode;

import java.awt.Font;

/**
 * Graphics for a string element in a report.
 */
public class ReportStringNode extends ReportNode {

    protected StringNode sn;

    public ReportStringNode(ReportStringElement e) {
        super();
        String str = e.getContent();
        sn = new StringNode(str, 0, 0, e.getFont());
        addChild(sn);

        // Bounds are fixed here; setSize() is overridden as a no-op, so later font changes do not
        // resize them.
        setSize(0, sn.getWidth(), 0, sn.getHeight());
    }

    public double getWidth() {
        return sn.getWidth();
    }

    public double getHeight() {
        return sn.getHeight();
    }

    @Override
    public void setFont(Font f) {
        Font thisFont = sn.getFont();
        // Only the family and other attributes are taken from f; the current style and point size
        // are kept.
        Font thatFont = f.deriveFont(thisFont.getStyle(), thisFont.getSize());
        sn.setFont(thatFont);
    }

    @Override
    protected void setSize() {
        // Ignore
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The null check lets cleanup run more than once; afterwards getWidth and getHeight would
        // throw because sn is null.
        if (sn != null) {
            sn.cleanup();
        }
        sn = null;
    }
}
