package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Font;

public class ReportTextElementBuilder extends
		ReportElementBuilderBase<ReportTextElementBuilder> {

	private String content;
	/**
	 * BODY is used unless font() is called.
	 */
	private Font font = ReportTextElement.BODY;

	protected ReportTextElementBuilder(ReportElementConsumer parent) {
		super(parent);
	}

	/**
	 * Sets the text content of the text element
	 * 
	 * @param content
	 * @return
	 */
	public ReportTextElementBuilder content(String content) {
		this.content = content;
		return getThis();
	}

	/**
	 * Sets the font to be used for the text.
	 * 
	 * @param font
	 * @return
	 */
	public ReportTextElementBuilder font(Font font) {
		this.font = font;
		return getThis();
	}

	@Override
	protected ReportTextElementBuilder getThis() {
		return this;
	}

	/**
	 * Completes the text and hands it to the report builder.
	 */
	public void finishText() {
		doFinish();
	}

	@Override
	protected ReportElement createElement() {
		// Both checks run only at finish, so content(null) or font(null) is accepted by the
		// setters and fails here.
		if( content == null )
			throw new ReportBuilderException(
					"The text cannot be null");
		if( font == null )
			throw new ReportBuilderException(
					"The font cannot be null");
		return new ReportTextElement(identifier, content, font);

	}

}
