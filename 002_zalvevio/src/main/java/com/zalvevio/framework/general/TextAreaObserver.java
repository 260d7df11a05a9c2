/*
 * Shows each text update from a TextObservable in a text area as " Converting: <text>...", running
 * the update directly on the event dispatch thread or posting it there.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.misc.ClcObservable;
import com.zalvevio.api.free.misc.ClcObserver;

import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class TextAreaObserver implements ClcObserver {
	final JTextArea textArea;

	TextAreaObserver(JTextArea textArea) {
		this.textArea = textArea;
	}

	@Override
	public void update(final ClcObservable observable) {
		if (SwingUtilities.isEventDispatchThread()) {
			showConvertingText(observable);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showConvertingText(observable);
				}
			});
		}
	}

	private void showConvertingText(ClcObservable observable) {
		textArea.setText(" Converting: " + ((TextObservable)observable).getText() + "...");
		// paintImmediately repaints the whole area at once rather than waiting for a queued
		// repaint; the cast above requires the observable to be a TextObservable.
		textArea.paintImmediately(new Rectangle(textArea.getWidth(), textArea.getHeight()));
	}
}
