package com.zalvevio.api.free.gui.components.fileselector;

import java.awt.Window;

/**
 * FileSelectorFactory creates instances by loading an implementation class by name.
 */
public interface MultiSourceFileSelector extends FileSelector {

    /**
     * This is used when the user wants to browse for a file.
     * 
     * @param parent the parent window
     */
    FileSelectorDialog createFileSelectorDialog(Window parent);
}
