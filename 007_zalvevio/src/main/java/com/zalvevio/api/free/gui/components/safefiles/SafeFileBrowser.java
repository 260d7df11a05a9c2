package com.zalvevio.api.free.gui.components.safefiles;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.util.List;

import javax.swing.JComponent;

public interface SafeFileBrowser
{

	public abstract JComponent getView();

	/**
	 * Returns the number of available safe locations to choose files from.
	 * <p>
	 * If this returns 0, a limited view only showing the safe locations not containing any files are shown to the user.
	 * <p>
	 * If this method returns a value greater than 0, the safe file browser is shown in its full form.
	 *
	 * @return the number of safe locations available in the safe file browser.
	 */
	public int getNumberOfSafeLocations();

	/**
	 * Returns the files as {@link ClcUrlBean} objects currently selected in the
	 * FileBrowser. This is a view on the current selection contents and
	 * content can be added or removed from this list.
	 *
	 * @return a list of selected files
	 */
	public abstract List<ClcUrlBean> getSelectedFiles();

	/**
	 * returns a list of parameters corresponding to the selected files currently
	 * selected
	 *
	 * @return a list of parameters reflecting the current selection state.
	 */
	public abstract List<ClcUrlParameter> getSelectedFileParameters();

	/**
	 * Replaces the current selection with that described by list
	 *
	 * @param list parameters describing the new selection
	 */
	@Deprecated
	void setSelectedFileParameters(List<ClcUrlParameter> list);

	/**
	 * Replaces the current selection with that described by list, the second parameter controls if the view is scrolled so that the selection is visible
	 *
	 * @param list parameters describing the new selection
	 * @param scrollToFilesInLists whether or not to scroll to the selection
	 */
	void setSelectedFileParameters(List<ClcUrlParameter> list, boolean scrollToFilesInLists);

	public abstract void setSelectionChangedListener(SelectionChangedListener _selectionChangedListener);

	/**
	 * Gets the names of the nodes in tree in order to reach the selected element
	 * the nth element of the returned array will contain the nth node on the path to the current selected
	 * element
	 */
	public abstract List<String> getNamesPathToFirstSelectedElement();

	/**
	 * Select the elements described by path. These names are the same names as the names
	 * in the tree of safe files and folders
	 */
	public abstract void setSelectedElement(List<String> path);


	/**
     * Set the maximum number of files which the user is allowed to select
     *
     * @param _maximumNumberOfFiles can be equal to {@link Integer#MAX_VALUE}
     */
	public void setMaximumNumberOfFiles(int _maximumNumberOfFiles);

	/**
     * Determine if the file browser can or cannot select only files, only directories or both
     *
     * @param _fileAcceptance the type of files accepted
     */
	public void setFileAcceptance(FileAcceptor _fileAcceptance);


}
