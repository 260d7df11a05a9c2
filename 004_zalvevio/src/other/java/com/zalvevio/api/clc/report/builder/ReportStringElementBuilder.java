package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Font;

/**
 * <p>
 * A builder object for a {@link ReportStringElement}.
 * </p>
 * 
 */
public class ReportStringElementBuilder extends
		ReportElementBuilderBase<ReportStringElementBuilder> {
	// The content of the string element
	private String content = null;
	/**
	 * Defaults to the body font; setting null makes finishing throw.
	 */
	private Font font = ReportStringElement.BODY;

	// The details of final element collected
	private boolean onScreenVisibility = true;
	/**
	 * Null means a plain string element; any non-null value, even an empty string, produces a link
	 * element.
	 */
	private String linkUrl = null;
	
	protected ReportStringElementBuilder(ReportElementConsumer parentBuilder) {
		super(parentBuilder);
	}

	public ReportStringElementBuilder content(String content) {
		// Content is required; finishing without it throws.
		this.content = content;
		return getThis();
	}

	public ReportStringElementBuilder font(Font font) {
		this.font = font;
		return getThis();
	}

	public ReportStringElementBuilder onScreenVisibility(boolean onScreenVisibility) {
		// Passed to both the plain and the linked element.
		this.onScreenVisibility = onScreenVisibility;
		return getThis();
	}

	/**
	 * Sets the URL for the string element. When set, a link element is
	 * created instead of a plain string element.
	 * 
	 * @param linkUrl The URL of the link.
	 * @return Self reference
	 * 
	 * @see ReportLinkElement
	 */
	public ReportStringElementBuilder linkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
		return getThis();
	}

	@Override
	protected ReportStringElementBuilder getThis() {
		return this;
	}

	public void finishString() {
		// This builder has no discard method; once created, it must be finished for its container
		// to finish.
		doFinish();
	}

	@Override
	protected ReportElement createElement() {
		if (content == null) {
			// Content is checked before font, so with both missing the content error is reported.
			throw new ReportBuilderException("The content cannot be null");
		}

		if (font == null) {
			throw new ReportBuilderException("The font cannot be null");
		}

		// Linked or unlinked element
		if (linkUrl != null) {
			// The same content, font and visibility are used, with the URL added.
			return new ReportLinkElement(identifier, content, font, onScreenVisibility,
					linkUrl);
		} else {
			return new ReportStringElement(identifier, content, font, onScreenVisibility);
		}
	}
}
