/*
 * Collects text content and a font for a text report element, with the font defaulting to the body
 * font. finishText hands off to the base class's doFinish, and createElement rejects a null
 * content or font before building the element.
 */
package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Font;

public class ReportTextElementBuilder extends ReportElementBuilderBase<ReportTextElementBuilder> {
	
	// Fields
	private String content;
	private Font font;
	
	// ----------------- CONSTRUCTORS  -------------------

	protected ReportTextElementBuilder(ReportElementConsumer parentBuilder) {
		super(parentBuilder);
		// Callers need not call font(), but passing null to font() later is still rejected in
		// createElement.
		this.font = ReportTextElement.BODY;
	}

	// -------------- PUBLIC METHODS  -------------------
	
	public ReportTextElementBuilder content(String content) {
		this.content = content;
		return getThis();
	}
	
	public ReportTextElementBuilder font(Font font) {
		this.font = font;
		return getThis();
	}
	
	public void finishText() {
		doFinish();
	}

	// --------------- PROTECTED METHODS  -----------------

	@Override
	protected ReportTextElementBuilder getThis() {
		return this;
	}

	@Override
	protected ReportElement createElement() {
		// Content has no default, so content() must be called before finishing.
		if (content == null) {
			throw new ReportBuilderException("The text cannot be null");
		}
		if (font == null) {
			throw new ReportBuilderException("The font cannot be null");
		}
		return new ReportTextElement(identifier, content, font);
	}
	
}
