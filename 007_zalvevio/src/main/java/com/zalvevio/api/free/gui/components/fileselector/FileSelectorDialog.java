package com.zalvevio.api.free.gui.components.fileselector;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.util.List;

/**
 * An encapsulation of a dialog for choosing files. This interface allows
 * the {@link FileSelector} to do further configuration after the creation of it.
 */
public interface FileSelectorDialog {
	
	/**
     * Shows the dialog in which the user browses for files.
     * <p>
     * <em>It is the caller's responsibility to add a file to the database</em>.
     *
     * @return the response of the user
	 */
	ClcDialog.UserResponse showBrowseDialog();

	/**
	 * 
	 * @return the {@link ClcUrlBean}s as selected by the user
	 */
    List<ClcUrlBean> getSelectedFiles();

}
