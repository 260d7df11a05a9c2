/*
 * Builds a file chooser for picking an import source, either a file or a directory. getInstance
 * sets the Swing "FileChooser.readOnly" flag around construction and puts the old value back
 * afterwards. If building with the platform file system view throws, it retries with
 * SimpleFileSystemView; on macOS it also hides the new-folder button. init lists one filter per
 * visible import plugin, sorted, and leaves the chooser's original default filter selected.
 */
package com.zalvevio.api.clc.plugins.actions.wizards;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.components.ClcFileChooser;
import com.zalvevio.api.free.gui.components.SimpleFileSystemView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class ClcFileImportChooser extends ClcFileChooser {

    private static final long serialVersionUID = 971045305394253380L;

    /**
     * Searches the component tree depth first and hides the first JButton whose text or tooltip
     * matches, then revalidates its parent. Returns false if no button matches. Because && binds
     * tighter than ||, a match on either text or tooltip is enough.
     */
    private static boolean hideButton(Container cont, String text, String tooltip) {
        for (Component c : cont.getComponents()) {
            if (c instanceof JButton) {
                JButton b = (JButton) c;
                if (b.getText() != null && b.getText().equals(text) || b.getToolTipText() != null && b.getToolTipText().equals(tooltip)) {
                    b.setVisible(false);
                    c.getParent().validate();
                    return true;
                }
            } else if (c instanceof Container && hideButton((Container) c, text, tooltip)) {
                return true;
            }
        }

        return false;
    }

    public static ClcFileImportChooser getInstance(WorkbenchManager manager, String title, String path) {
        // The current flag is saved so that it can be restored once the chooser is built; the UI
        // reads the flag during construction.
        Boolean readOnly = UIManager.getBoolean("FileChooser.readOnly");
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
        Object fileView = null;

        ClcFileImportChooser retObj;
        try {
            retObj = new ClcFileImportChooser(manager, title, path, FileSystemView.getFileSystemView());
            if (Platform.isMacOSX()) {
                hideButton(retObj, "New Folder", "Create New Folder");
            }
        } catch (Exception e) {
            // Any exception from the first attempt leads to a rebuild with the simpler view, and
            // the macOS button hiding is skipped.
            retObj = new ClcFileImportChooser(manager, title, path, new SimpleFileSystemView());
        }

        UIManager.put("FileChooser.readOnly", readOnly);
        return retObj;
    }

    private ClcFileImportChooser(WorkbenchManager manager, String title, String path, FileSystemView fileSystemView) {
        super(path, fileSystemView);
        this.setDialogTitle(title);
        this.init(manager);
    }

    private void init(WorkbenchManager manager) {
        // 2 is JFileChooser.FILES_AND_DIRECTORIES, so both files and folders can be chosen.
        this.setFileSelectionMode(2);
        this.setMultiSelectionEnabled(false);
        this.setApproveButtonText("Select");
        // addChoosableFileFilter also selects each filter it adds, so the default is captured here
        // and reselected at the end.
        FileFilter fallbackFilter = this.getFileFilter();
        List importPlugins = manager.getImportPluginManager().withoutHiddenImporters().getAllImportPlugins(manager);
        ArrayList ffs = new ArrayList();

        for (ImportPlugin plugin : (List<ImportPlugin>) importPlugins) {
            ffs.add(plugin.getImportFormat());
        }

        // Sorts by the filters' natural ordering, so the dropdown order does not depend on plugin
        // registration order.
        Collections.sort(ffs);

        for (ClcFileFilter ff : (List<ClcFileFilter>) ffs) {
            this.addChoosableFileFilter(ff);
        }

        this.setFileFilter(fallbackFilter);
    }
}
