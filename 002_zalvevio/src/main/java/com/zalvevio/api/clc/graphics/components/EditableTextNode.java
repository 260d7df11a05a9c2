/*
 * Text node that can be edited through a modal dialog and highlights itself while the mouse is
 * over it. The overridden addMouseListener turns on the hover listener, so registering the click
 * listener in a constructor also enables highlighting. A confirmed edit replaces the text and then
 * calls handleUpdate, which subclasses override to react.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class EditableTextNode extends TextNode {
	private MouseInputListener mouseListener = null;

	public EditableTextNode(String c, float scale, int align, final ClcScrollPane panel) {
		super(c, scale, align);
		setText(c);
		// Popup triggers are checked on both press and release because platforms report them on
		// different events. A click after a popup gesture opens no dialog, and the flag is reset
		// after every click.
		addMouseListener(new MouseAdapter() {
			private boolean isPopupEvent = false;
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!isPopupEvent) {
					showEditDialog(panel);
				}
				isPopupEvent = false;
			}
			@Override
			public void mousePressed(MouseEvent e) {
				isPopupEvent = isPopupEvent || e.isPopupTrigger();
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				isPopupEvent = isPopupEvent || e.isPopupTrigger();
			}
		});

	}

	public EditableTextNode(String c, float scale, int align,
			final ClcScrollPane panel, TextLayoutModel model) {
		super(c, scale, model, align);		
		setText(c);
		// With a null panel, this constructor adds no click listener and does not itself enable
		// hover highlighting.
		if(panel!=null)
		{
			addMouseListener(new MouseAdapter() {
				private boolean isPopupEvent = false;
				@Override
				public void mouseClicked(MouseEvent e) {
					if (!isPopupEvent) {
						showEditDialog(panel);
					}
					isPopupEvent = false;
				}
				@Override
				public void mousePressed(MouseEvent e) {
					isPopupEvent = isPopupEvent || e.isPopupTrigger();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					isPopupEvent = isPopupEvent || e.isPopupTrigger();
				}
			});
		}
	}

	/**
	 * The panel's top-level ancestor must be a MainFrame; any other window type makes the cast
	 * throw ClassCastException.
	 */
	private void showEditDialog(final ClcScrollPane panel) {
		final JTextField tf = new JTextField(getText());
		tf.setColumns(getText().length());
		ClcDialog dialog = new ClcDialog((MainFrame)panel.getTopLevelAncestor(), "OK", "Cancel", null) {
			private static final long serialVersionUID = -2508164285014947734L;

			@Override
			protected void confirmPressed() {
				// The text is set and the dialog disposed before handleUpdate runs, so an override
				// reads the new text.
				EditableTextNode.this.setText(tf.getText());
				dispose();
				EditableTextNode.this.handleUpdate();
			}

			@Override
			protected void cancelPressed() {
				super.cancelPressed();
			}
		};
		dialog.setTitle("Change text");
		dialog.setComponent(tf);
		dialog.pack();
		dialog.setLocationRelativeTo(panel.getTopLevelAncestor());
		// Modality must be set before setVisible, which then blocks until OK or Cancel closes the
		// dialog.
		dialog.setModal(true);
		dialog.setVisible(true);
	}

	public void handleUpdate() {
		// overwrite if needed
	}

	@Override
	public void addMouseListener(MouseListener l) {
		setActive(true);
		super.addMouseListener(l);
	}

	/**
	 * The hover adapter is created once and kept, so deactivating and reactivating reuse the same
	 * instance.
	 */
	public void setActive(boolean newValue) {
		if (newValue) {
			if (mouseListener == null) {
				mouseListener = new  MouseInputAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {
						setHightlighted(true);
					}
					@Override
					public void mouseExited(MouseEvent e) {
						setHightlighted(false);
					}
				};
			}

			addMouseInputListener(mouseListener);
		}
		else {
			if (mouseListener != null) {
				removeMouseInputListener(mouseListener);
			}
		}
	}
	
	/**
	 * Strict comparisons exclude the border. With a width of 50, x values of 0 and 50 are outside,
	 * while 0.5 to 49.9 are inside.
	 */
	@Override
	protected boolean isInside(double x, double y) {
        return x > 0 && x < getWidth() && y > 0 && y < getHeight();
    }
}
