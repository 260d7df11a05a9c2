/*
 * Callback for a double-click on file items, receiving the mouse event, the items, a read-only
 * flag and the workbench manager.
 */
package com.zalvevio.api.clc.gui.process;

import com.zalvevio.api.free.gui.components.fileselector.FileItem;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.util.List;

public interface FileItemDoubleClickHandler {
    void handleDoubleClickFor(MouseEvent evt, List<FileItem> fileItems, boolean readOnly, WorkbenchManager wbm);
}
