package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Text node that opens an editor when clicked and highlights under the mouse.
 */
public class EditableTextNode extends TextNode {

	public interface EditableTextNodeEnvironment extends DrawingNodeEnvironment, TextNode.TextNodeEnvironment {

		/**
		 * @return true if the string is allowed to be changed, ie a title
		 */
		public boolean isEditEnabled();

		/**
		 * This method is used to fetch and save changes to plottitle and axistitle.
		 * This method implements the fetching and saving of changes to the title
		 * being performed by this node.
		 * @param string the title being changed
		 * @return the new title, or null if it was not changed
		 */
		public String editTextNode(String string);
	}

	protected final EditableTextNodeEnvironment editableTextNodeEnvironment;
	private MouseInputListener mouseListener = null;

	public EditableTextNode(String text, float height, final EditableTextNodeEnvironment environment, int style) {
		super(text, height, environment, style);
		this.editableTextNodeEnvironment = environment;
		setText(text);
		// The click listener is always installed. The environment is called on every non-popup
		// click without a null check, so it must be non-null.
		addMouseListener(new MouseAdapter() {

			private boolean isPopupEvent = false;

			public void mouseClicked(MouseEvent mouseEvent) {
				// The popup flag works as in EditableStringNode: a click ending a popup gesture
				// never edits.
				if (!isPopupEvent) {
					String str = getText();
					String newStr = environment.editTextNode(str);
					if (newStr != null) {
						setText(newStr);
						handleUpdate();
					}
				}
				isPopupEvent = false;
			}

			public void mousePressed(MouseEvent mouseEvent) {
				isPopupEvent |= mouseEvent.isPopupTrigger();
			}

			public void mouseReleased(MouseEvent mouseEvent) {
				isPopupEvent |= mouseEvent.isPopupTrigger();
			}
		});
	}

	/**
	 * Hook for subclasses, called only after the text was actually changed.
	 */
	public void handleUpdate() {
	}

	/**
	 * Adding any mouse listener also turns on hover highlighting.
	 */
	@Override
	public void addMouseListener(MouseListener mouseListener) {
		setActive(true);
		super.addMouseListener(mouseListener);
	}

	/**
	 * The hover listener is created once and kept. Deactivating removes it but keeps it for the
	 * next activation.
	 */
	public void setActive(boolean activ) {
		if (activ) {
			if (mouseListener == null) {
				mouseListener = new MouseInputAdapter() {

					@Override
					public void mouseEntered(MouseEvent e) {
						EditableTextNode.this.setHightlighted(true);
					}

					@Override
					public void mouseExited(MouseEvent e) {
						EditableTextNode.this.setHightlighted(false);
					}
				};
			}
			addMouseInputListener(mouseListener);
		} else {
			if (mouseListener != null) {
				removeMouseInputListener(mouseListener);
			}
		}

	}

	/**
	 * Strict bounds: points on the edge are not inside.
	 */
	@Override
	protected boolean isInside(double x, double y) {
		return x > 0 && x < getWidth() && y > 0 && y < getHeight();
	}

}
