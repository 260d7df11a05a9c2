/*
 * Wraps a FileSelector's view in a modal 800 by 600 OK/Cancel dialog. showBrowseDialog records
 * whether the selection started empty and enables OK from that. While the dialog is open it
 * listens for selection changes and re-evaluates the button on each one. getSelectedFiles gives
 * the selection only after the user confirmed.
 */
package com.zalvevio.framework.components.fileselector;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectionChangedListener;
import com.zalvevio.api.free.gui.components.fileselector.FileSelector;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorDialog;
import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;

/**
 * Dialog to select files from various sources
 */
public class FileSelectorDialogImpl extends ClcDialog implements FileSelectorDialog {

	private static final long serialVersionUID = 1L;
	private FileSelector browser;
	/**
	 * This is set only by showBrowseDialog, so updateButtonStatus reads a value from the current
	 * showing.
	 */
	private boolean initialSelectionEmpty;

	/**
	 * Normal Constructor
	 * @param parent Owner of this dialog, typically MainFrame or a ManagedDialog
	 * @param browser File selector shown in the dialog
	 * @param title Title of the dialog
	 */
	public FileSelectorDialogImpl(final Window parent, final FileSelector browser, final String title) {
		super(
				parent, 
				title, 
				"OK", 
				"Cancel", 
				null, 
				Dialog.DEFAULT_MODALITY_TYPE
				);

		this.browser = browser;
		JComponent component = browser.getView();
		this.setComponent(component);
		this.setSize(new Dimension(800, 600));
		
		
	}

	private void updateButtonStatus() {
		// If files were already selected when the dialog opened, OK stays enabled even when the
		// user clears them. If the selection started empty, OK needs at least one selected file.
		getConfirmButton().setEnabled(!initialSelectionEmpty || !browser.getSelectedFiles().isEmpty());
	}


	@Override
	public ClcDialog.UserResponse showBrowseDialog() {
		initialSelectionEmpty = browser.getSelectedFiles().isEmpty();
		updateButtonStatus();
		
		setLocationRelativeTo(this.getParent());
		
		FileSelectionChangedListener selectionListener = this::updateButtonStatus;
		browser.addSelectionChangedListener(selectionListener);

		// The dialog is modal, so setVisible blocks until it closes; the listener therefore lives
		// exactly as long as the dialog is shown.
		this.setVisible(true);

		browser.removeSelectionChangedListener(selectionListener);
		
		return getLastUserResponse();
	}

	@Override
	public List<ClcUrlBean> getSelectedFiles() {
		// Anything other than a confirmed response, such as Cancel or no showing yet, throws
		// instead of returning a partial selection.
		if (getLastUserResponse() != USER_CONFIRMED) {
			throw new IllegalStateException("Must only be called if user pressed OK");
		}
		
		return browser.getSelectedFiles();
	}
}
