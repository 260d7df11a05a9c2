/*
 * Menu action that shows a modal dialog with one labelled text field and passes the entered text
 * to the subclass's editText. The dialog closes on confirm only if editText returns true. execute
 * returns only after the dialog is closed, so a caller can read any result straight after it.
 */
package com.zalvevio.api.clc.editors.graphics.tree;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;

public abstract class EditTextAction extends ClcAction {

	private static final long serialVersionUID = 5572586505865890449L;
	
	private final String name;
	private final String labelText;
	private final String initialText;
	private final String confirmButtonTitle;

	public EditTextAction(String name, String labelText, String initialText, String confirmButtonTitle) {
		this.name = name;
		this.labelText = labelText;
		this.initialText = initialText;
		this.confirmButtonTitle = confirmButtonTitle;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.plugins.phylogeny.tree.editor.PhyloTreeTableModel.EditTextAction";
	}

	@Override
	public boolean appliesTo(Class<?>[] dataTypes) {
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

	public void execute(ActionEvent event) throws Exception {

		StandardLayout layout = new StandardLayout();
		try {
			layout.setLayout(new GridBagLayout());

			// A null label or initial text is shown as empty.
			final JLabel label = new JLabel(labelText == null ? "" : labelText);
			final JTextField textField = new JTextField(20);
			if (initialText != null) {
				textField.setText(initialText);
			}
			layout.addComps(label, textField);

			ClcDialog dialog = new ClcDialog(getManager().getCurrentMainFrame(), confirmButtonTitle, "Cancel", null) {
				private static final long serialVersionUID = -5548012599690419603L;

				@Override
				protected void confirmPressed() {
					// If editText returns false, the dialog stays open with the text intact.
					// Cancel never calls editText.
					if (editText(textField.getText())) {
						super.confirmPressed();
					}
				}
			};
			dialog.setTitle(getName());
			dialog.setModal(true);
			dialog.setComponent(layout);
			dialog.pack();
			dialog.setLocationRelativeTo(getManager().getCurrentMainFrame());
			// The dialog is modal, so setVisible blocks here until it closes; dispose runs
			// afterwards.
			dialog.setVisible(true);
			dialog.dispose();
		} catch (Exception ex) {
			throw ex;
		} 
	}

	protected abstract boolean editText(String text);
}
