package com.zalvevio.api.clc.editors.graphics.tree;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Action that opens a modal dialog with one labelled text field and passes the entered text to
 * editText. The dialog stays open until editText returns true or the user cancels.
 */
public abstract class EditTextAction extends ClcAction {

	private static final long serialVersionUID = 5572586505865890449L;
	
	private final String name;
	private final String labelText;
	private final String initialText;
	private final String confirmButtonTitle;
	
	/**
	 * Creates an edit text dialog action. 
	 * 
	 * Finish the edit text operation by implementing {@link #editText(String)}.
	 * 
	 * @param name The display name of the action. Will be used in the title of the dialog as well.
	 * @param labelText The label text that will label the text box.
	 * @param initialText The inital text in the text field.
	 * @param confirmButtonTitle The title of the confirm button on the dialog.
	 */
	public EditTextAction(final String name, final String labelText, final String initialText, final String confirmButtonTitle) {
		this.name = name;
		this.labelText = labelText;
		this.initialText = initialText;
		this.confirmButtonTitle = confirmButtonTitle;
	}

	/**
	 * Callback for performing the actual edit text operation. Implementing class is responsible for any undo and event blocks.
	 * @param text The text entered by the user in the text field
	 * @return True if the dialog should be closed
	 */
	protected abstract boolean editText(final String text);
	
	@Override
	public String getName() {
		return name;
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.phylogeny.tree.editor.PhyloTreeTableModel.EditTextAction";
	}

	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}

	@Override
	public int getPreferredMenuLocation() {
		return 9999;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	/**
	 * Blocks until the user confirms or cancels, because the dialog is modal. Callers can read
	 * whatever editText stored once this returns.
	 */
	public void execute(ActionEvent e) throws Exception {
		StandardLayout p = new StandardLayout();
		p.setLayout(new GridBagLayout());
		// A null label text is shown as an empty label.
		JLabel label = new JLabel(labelText == null ? "" : labelText);
		final JTextField textField = new JTextField(20);
		if (initialText != null) {
			textField.setText(initialText);
		}
		p.addComps(label, textField);
		ClcDialog dialog = new ClcDialog(getManager().getCurrentMainFrame(), confirmButtonTitle, "Cancel", null) {
			private static final long serialVersionUID = -5548012599690419603L;

			@Override
			protected void confirmPressed() {
				// Only a true result closes the dialog. False keeps it open so the user can change
				// the text.
				if (editText(textField.getText())) {
					super.confirmPressed();
				}
			}
		};
		dialog.setTitle(getName());
		// Modal must be set before setVisible so that setVisible waits, and dispose runs only
		// after the dialog has closed.
		dialog.setModal(true);
		dialog.setComponent(p);
		dialog.pack();
		dialog.setLocationRelativeTo(getManager().getCurrentMainFrame());
		dialog.setVisible(true);
		dialog.dispose();
	}
}
