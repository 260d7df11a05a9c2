/*
 * Supplies menu items for a selection of file items, given a read-only flag and the workbench
 * manager.
 */
package com.zalvevio.api.clc.gui.process;

import com.zalvevio.api.free.gui.components.fileselector.FileItem;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;

import javax.swing.JMenuItem;

public interface FileItemMenuProvider {
    List<JMenuItem> createFileMenuItemsFor(List<FileItem> fileItems, boolean readOnly, WorkbenchManager wbm);
}
