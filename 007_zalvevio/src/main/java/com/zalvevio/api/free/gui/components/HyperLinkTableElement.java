/*
 * Makes a link label with no click action, so a click reaches linkClicked, which opens the link
 * object's text in the browser.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.free.util.BrowserLauncher;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * A hyperlink label that opens its link in the browser when clicked.
 * 
 */
public class HyperLinkTableElement extends HyperLinkLabel {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, HyperLinkTableElement.class
			.getSimpleName());
	private static final long serialVersionUID = -1810060480736817021L;

	public HyperLinkTableElement(Object link, String linkText) {
		super(link, linkText);
	}

	@Override
	protected void linkClicked(Object link) {
		try {
			// The link must be an HtmlString; an IOException from opening it is logged, not
			// rethrown.
			BrowserLauncher.openURL(((HtmlString) link).toString());
		} catch (IOException ioe) {
			LOGGER.error("problem opening link in browser: " + link, ioe);
		}
	}

}
