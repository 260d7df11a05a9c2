/*
 * Makes a read-only HTML text pane that opens each activated hyperlink in the browser through
 * BrowserLauncher and shows a hand cursor over links.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.util.BrowserLauncher;

import java.awt.Cursor;
import java.io.IOException;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import org.slf4j.Logger;

public final class HyperLinkTextArea extends JTextPane {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, HyperLinkTextArea.class
			.getSimpleName());
	private static final long serialVersionUID = -2060018330476782913L;

	public HyperLinkTextArea() {
		// A Swing editor pane fires hyperlink events only while it is not editable.
		setEditable(false);
		// Installs the HTML editor kit that the cast at the end of the constructor relies on.
		setContentType("text/html");
		addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				try {
					HyperlinkEvent.EventType type = e.getEventType();
					// Only clicks open a link; hover enter and exit events are ignored.
					if (type == HyperlinkEvent.EventType.ACTIVATED) {
						BrowserLauncher.openURL(e.getURL().toString());
					}
				} catch (IOException e1) {
					LOGGER.error("Problem opening link in browser: " + e.getURL(), e1);
				}
			}
		});
		((HTMLEditorKit) (this.getEditorKit())).setLinkCursor(new Cursor(Cursor.HAND_CURSOR));
	}
}
