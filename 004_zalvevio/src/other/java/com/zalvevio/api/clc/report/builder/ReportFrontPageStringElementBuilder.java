package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Font;

/**
 * <p>
 * A builder object for a {@link ReportFrontPageStringElement}.
 * </p>
 * 
 */
public class ReportFrontPageStringElementBuilder extends
		ReportElementBuilderBase<ReportFrontPageStringElementBuilder> {
	// The contents of the string element
	private String content;

	// The font of the string element
	private Font font = ReportFrontPageStringElement.DEFAULT_FONT;

	/**
	 * Takes a ReportBuilder rather than any consumer, so only the top-level report can hold front
	 * page strings. Constructing it registers it with that report.
	 */
	public ReportFrontPageStringElementBuilder(ReportBuilder parentBuilder) {
		super(parentBuilder);
	}

	/**
	 * Sets the content.
	 * 
	 * @param content
	 *            Content
	 * @return Self reference
	 */
	public ReportFrontPageStringElementBuilder content(String content) {
		this.content = content;
		// Content is required; finishing without it throws.
		return getThis();
	}

	/**
	 * Sets the font.
	 * 
	 * @param font
	 *            Font
	 * @return Self reference
	 */
	public ReportFrontPageStringElementBuilder font(Font font) {
		this.font = font;
		// The font starts at the front page default, but passing null here makes finishing throw.
		return getThis();
	}
	
	@Override
	protected ReportFrontPageStringElementBuilder getThis() {
		return this;
	}

	public void finishFrontPage() {
		// This builder has no discard method; once created, it can only leave the registry by
		// finishing.
		doFinish();
	}

	protected ReportElement createElement() {
		if (content == null) {
			// Content is checked before font, so with both missing the content error is reported.
			throw new ReportBuilderException("The content cannot be null");
		}

		if (font == null) {
			throw new ReportBuilderException("The font cannot be null");
		}

		return new ReportFrontPageStringElement(identifier, content, font);
	}
}
