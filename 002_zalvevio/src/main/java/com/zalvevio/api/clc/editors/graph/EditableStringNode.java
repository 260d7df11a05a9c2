package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.components.StringNode;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

/**
 * GraphicsNode for editing text
 */
public class EditableStringNode extends StringNode {

	/**
	 * Create a StringNode on a location in plot coordinates and bind it to
	 * a ClcScrollPane
	 * 
	 * @param string
	 *            The text of the StringNode
	 * @param x
	 *            X position in plot coordinates
	 * @param y
	 *            Y position in plot coordinates
	 * @param csp
	 *            The ClcScrollPane to bind the StringNode to
	 */
	public EditableStringNode(String string, double x, double y,
			final ClcScrollPane csp) {
		super(string, x, y);

		setString(string);

		// Without a scroll pane no listener is attached, so clicking never opens the edit dialog.
		if (csp != null) {
			this.addMouseListener(new MouseAdapter() {

				// Depending on the platform, a popup trigger may be reported on press or on
				// release. Both are recorded, and the click that follows is ignored. The flag is
				// cleared after every click.
				private boolean isPopupEvent = false;

				@Override
				public void mouseClicked(MouseEvent e) {
					if (!isPopupEvent) {
						showEditDialog(csp);
					}
					isPopupEvent = false;
				}

				@Override
				public void mousePressed(MouseEvent e) {
					isPopupEvent |= e.isPopupTrigger();
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					isPopupEvent |= e.isPopupTrigger();
				}
			});
		}
	}

	/**
	 * Create a StringNode on a location in plotpanel coordinates and bind
	 * it to a ClcScrollPane
	 * 
	 * @param string
	 *            The text of the StringNode
	 * @param x
	 *            X position in plotpanel coordinates
	 * @param y
	 *            Y position in plotpanel coordinates
	 * @param csp
	 *            The ClcScrollPane to bind the StringNode to
	 */
	public EditableStringNode(String string, double x, double y,
			final ClcScrollPane csp, TextLayoutModel tlm, GraphicsEditor editor) {
		super(string, x, y, tlm, editor);
		setString(string);
		// This constructor always attaches the listener, but it opens the dialog only when csp is
		// not null.
		this.addMouseListener(new MouseAdapter() {

			private boolean isPopupEvent = false;

			@Override
			public void mouseClicked(MouseEvent e) {
				if (!isPopupEvent) {
					if (csp != null) {
						showEditDialog(csp);
					}
				}
				isPopupEvent = false;
			}

			@Override
			public void mousePressed(MouseEvent e) {
				isPopupEvent |= e.isPopupTrigger();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				isPopupEvent |= e.isPopupTrigger();
			}
		});
	}

	/**
	 * Displays a dialog, when the user clicks on the StringNode, that
	 * allows the user to edit the text
	 * 
	 * @param csp
	 *            The ClcScrollPane the StringNode is bound to
	 */
	private void showEditDialog(ClcScrollPane csp) {

		// The column count follows the current text length, so the field starts as wide as the
		// text. Empty text gives 0 columns.
		final JTextField tf = new JTextField(getString());
		tf.setColumns(getString().length());

		// The cast requires the scroll pane's top-level ancestor to be a MainFrame.
		ClcDialog cd = new ClcDialog((MainFrame) csp.getTopLevelAncestor(),
				"OK", "Cancel", null) {
			private static final long serialVersionUID = 1785306896867680755L;

			@Override
			protected void confirmPressed() {
				// The text is set before handleUpdate runs, so subclasses see the new value.
				setString(tf.getText());
				dispose();
				handleUpdate();
			}

			@Override
			protected void cancelPressed() {
				super.cancelPressed();
			}
		};
		cd.setTitle("Change text");
		cd.setComponent(tf);
		cd.pack();
		cd.setLocationRelativeTo(csp.getTopLevelAncestor());
		// The dialog is modal, so setVisible blocks until OK or Cancel closes it.
		cd.setModal(true);
		cd.setVisible(true);

	}

	/**
	 * Subclasses can implement this method to act on updated values
	 */
	public void handleUpdate() {
	}

}
