package com.zalvevio.api.free.gui.components.fileselector;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;

import java.util.List;

import javax.swing.JComponent;

/**
 * A component through which a file or multiple files may be selected.
 */
public interface FileSelector {

    /**
     * @return the component used to select files
     */
    public JComponent getView();

    public List<ClcUrlBean> getSelectedFiles();

    /**
     * @param notify true if listeners should be updated
     */
    public void setSelectedFiles(List<ClcUrlBean> files, boolean notify);

    public void addSelectionChangedListener(FileSelectionChangedListener listener);

    public void removeSelectionChangedListener(FileSelectionChangedListener listener);


    /**
     * @return a list of selected {@link FileItem}s, empty by default
     */
    default List<FileItem> getSelectedFileItems() {
        // List.of() is immutable, so callers must not add to the default result.
        return List.of();
    }
    
    /**
     * A selector is not in a server context unless an implementation overrides this.
     */
    default boolean isServerContext() {
        return false;
    }

}
