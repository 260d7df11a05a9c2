package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Font;

/**
 * Builder for strings
 */
public class ReportStringElementBuilder extends ReportElementBuilderBase<ReportStringElementBuilder> {
    private String content = null;
    /**
     * Body font by default. A null font passes the setter and is rejected only when finishing.
     */
    private Font font = ReportStringElement.BODY;
    private boolean onScreenVisibility = true;
    /**
     * A non-null URL makes createElement produce a ReportLinkElement instead of a plain string
     * element.
     */
    private String linkUrl = null;

    protected ReportStringElementBuilder(final ReportElementConsumer parentBuilder) {
        super(parentBuilder);
    }

    /**
     * Set the content of the string
     * @param content the string to display
     * @return this builder
     */
    public ReportStringElementBuilder content(final String content) {
        this.content = content;
        return getThis();
    }

    /**
     * Set the font of the text to display
     * @param font the font to use
     * @return this builder
     */
    public ReportStringElementBuilder font(final Font font) {
        this.font = font;
        return getThis();
    }

    /**
     * Set the on-screen visibility
     * @param onScreenVisibility whether the element should be visible on-screen
     * @return this builder
     */
    public ReportStringElementBuilder onScreenVisibility(final boolean onScreenVisibility) {
        this.onScreenVisibility = onScreenVisibility;
        return getThis();
    }

    /**
     * Setting a URL turns this element into a link. Passing null reverts it to plain text.
     */
    public ReportStringElementBuilder linkUrl(final String linkUrl) {
        this.linkUrl = linkUrl;
        return getThis();
    }

    @Override
    protected ReportStringElementBuilder getThis() {
        return this;
    }

    /**
     * Finish building the string and add it to the report
     */
    public void finishString() {
        doFinish();
    }

    @Override
    protected ReportElement createElement() {
        // content must be set before finishing. There is no default, unlike the font.
        if (this.content == null) {
            throw new ReportBuilderException("The content cannot be null");
        }
        if (this.font == null) {
            throw new ReportBuilderException("The font cannot be null");
        }
        // Identifier, font and visibility apply to both the link and the plain string element.
        if (linkUrl != null) {
            return new ReportLinkElement(this.identifier, this.content, this.font, this.onScreenVisibility, linkUrl);
        }
        return new ReportStringElement(this.identifier, this.content, this.font, this.onScreenVisibility);
    }
}
