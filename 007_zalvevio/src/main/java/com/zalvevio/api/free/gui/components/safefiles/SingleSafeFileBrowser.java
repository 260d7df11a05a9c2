package com.zalvevio.api.free.gui.components.safefiles;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import javax.swing.JComponent;

public interface SingleSafeFileBrowser
{
	public abstract JComponent getView();

	/**
	 * Returns the File as an {@link ClcUrlBean} objects currently selected in the
	 * FileBrowser.
	 *
	 * @return the file or null if no file is selected
	 */
	public abstract ClcUrlBean getSelectedFile();

	/**
	 * returns a parameter for the file currently selected
	 *
	 * @return a parameter reflecting the current selection state.
	 */
	public abstract ClcUrlParameter getSelectedFileParameters();

	/**
	 * Replaces the current selection with that described by file
	 *
	 * @param file parameter describing the new selection
	 */
	public void setSelectedFileParameter(ClcUrlParameter file);

	public abstract void setSelectionChangedListener(SelectionChangedListener _selectionChangedListener);

	/**
	 * Determine if the file browser can or cannot select only files, only directories or both
	 *
	 * @param _fileAcceptance the type of files accepted
	 */
	public void setFileAcceptance(FileAcceptor _fileAcceptance);


}
