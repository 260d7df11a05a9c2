package com.zalvevio.api.clc.workbench;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.free.gui.components.fileselector.FileItem;

import java.util.List;

/**
 * Offer access to selected files when displaying File Selector.
 */
public interface HasAccessToExternalFiles {
    
    /**
     * The setter takes URLs while the getter returns FileItem objects, so the two sides use
     * different types.
     */
    public void setSelectedFiles(List<ClcFileUrl> clcFileUrlSelectedFilesList);
    
    public List<FileItem> getSelectedFileItems();
    
    public boolean isServerContext();
}
