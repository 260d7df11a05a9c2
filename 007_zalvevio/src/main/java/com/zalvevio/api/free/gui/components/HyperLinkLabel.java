/*
 * Makes a label that behaves like a hyperlink: blue HTML text, a hand cursor, and underlining
 * while the pointer is over it. One mouse listener decides whether a press and release count as a
 * click. The release must be less than 15 pixels from the press, and the pointer must still be
 * inside the label. A click runs the given action, or calls linkClicked with the stored link
 * object when there is no action. setValidity switches the colour and detaches or reattaches that
 * listener, so an invalid link ignores clicks and hover.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.gui.focus.ClcFocusLabel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class HyperLinkLabel extends ClcFocusLabel {

	private static final long serialVersionUID = -2463127337087638128L;
	public static final Color VALID_LINK_COLOR = Color.BLUE;
	public static final Color INVALID_LINK_COLOR = Color.RED;

	public static final int LINK_CURSER_CODE = Cursor.HAND_CURSOR;

	private MouseAdapter listener;
	private String linkText;
	private Object link;

	/**
	 * Passes a null action so that clicks go to linkClicked; the link is stored after the
	 * delegated constructor returns.
	 */
	protected HyperLinkLabel(Object link, String linkText) {
		this(linkText, (Runnable) null);
		this.link = link;
	}
	
	public HyperLinkLabel(String linkText, Runnable clickAction) {
		setForeground(VALID_LINK_COLOR);
		this.linkText = linkText;
		listener = new MouseAdapter() {
			private static final int DRAG_THRESHOLD = 15;
			private MouseEvent pressed;
			private boolean outside = true;

			@Override
			public final void mousePressed(MouseEvent e) {
				pressed = e;
			}

			@Override
			public final void mouseReleased(MouseEvent e) {
				if (pressed != null) {
					// dragDistance rounds down the straight-line distance between press and
					// release. For example, (100,100) to (110,110) gives sqrt(200)=14, which still
					// clicks, while (100,100) to (112,110) gives 15, which does not.
					if (dragDistance(e) < DRAG_THRESHOLD && !outside) {
						if(clickAction != null) {
							clickAction.run();
						} else {
							linkClicked(link);
						}
					}
					// Cleared after every release, so a release without a fresh press does
					// nothing.
					pressed = null;
				}
			}

			private int dragDistance(MouseEvent endEvent) {
				int x = Math.abs(pressed.getXOnScreen() - endEvent.getXOnScreen());
				int y = Math.abs(pressed.getYOnScreen() - endEvent.getYOnScreen());
				return (int) Math.sqrt(x * x + y * y);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (pressed != null) {
					if (dragDistance(e) < DRAG_THRESHOLD) {
						return;
					} else {
						// drag event, not click
						pressed = null;
					}
				}
				super.mouseDragged(e);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				outside = false;
				// Rebuilds from linkText rather than the current label text, so hovering never
				// nests HTML tags.
				setText("<html><u>" + HyperLinkLabel.this.linkText + "</u></html>");
			}

			@Override
			public void mouseExited(MouseEvent e) {
				outside = true;
				setText("<html>" + HyperLinkLabel.this.linkText + "</html>");
			}
		};
		addMouseListener(listener);
		setLinkText(linkText);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Override this method to implement custom behaviour when the link label is 'clicked'
	 * @param link
	 *            the link object of this label
	 */
	protected void linkClicked(Object link) {
	}

	public void setLink(Object link) {
		this.link = link;
	}

	public final void setLinkText(String text) {
		setText("<html>" + text + "</html>");
		linkText = text;
	}

	public final String getLinkText() {
		return linkText;
	}

	/**
	 * 
	 * @param valid
	 *            valid presence or absence of listener and color
	 */
	public final void setValidity(boolean valid) {
		if (valid) {
			setForeground(VALID_LINK_COLOR);
			// Removing before adding keeps the listener registered only once when validity is set
			// true repeatedly.
			removeMouseListener(listener);
			addMouseListener(listener);
		} else {
			setForeground(INVALID_LINK_COLOR);
			removeMouseListener(listener);
		}
	}
}
