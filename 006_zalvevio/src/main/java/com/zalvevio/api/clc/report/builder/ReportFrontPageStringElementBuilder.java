package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Font;

/**
 * Builder for front page text
 * 
 * 
 */
public class ReportFrontPageStringElementBuilder extends ReportElementBuilderBase<ReportFrontPageStringElementBuilder> {

    private String content;
	/**
	 * The default font. Setting null is accepted here but rejected when finishing.
	 */
	private Font font = ReportFrontPageStringElement.DEFAULT_FONT;
	
	/**
	 * Takes only a ReportBuilder, so front page text cannot be placed inside composites.
	 */
	public ReportFrontPageStringElementBuilder(ReportBuilder reportBuilder) {
		super(reportBuilder);
        
	}
	
    /**
     * Set the content of the front page string.
     * @param content the string to display
     * @return this builder
     */
    public ReportFrontPageStringElementBuilder content(final String content) {
        this.content = content;
        return getThis();
    } 
    
    /**
     * Set the font of the text to display
     * @param font the font to use
     * @return this builder
     */
    public ReportFrontPageStringElementBuilder font(final Font font) {
        this.font = font;
        return getThis();
    }

    @Override
    protected ReportFrontPageStringElementBuilder getThis() {
        return this;
    }

	
    /**
     * Finish building the string and add it to the report
     */
    public void finishFrontPage() {
        // Throws if no content was set or the font is null. The builder then stays registered as
        // open.
        doFinish();
    }

    @Override
    protected ReportElement createElement() {
        if (this.content == null) {
            throw new ReportBuilderException("The content cannot be null");
        }
        if (this.font == null) {
            throw new ReportBuilderException("The font cannot be null");
        }
        return new ReportFrontPageStringElement(this.identifier, this.content, this.font);
    }

}
