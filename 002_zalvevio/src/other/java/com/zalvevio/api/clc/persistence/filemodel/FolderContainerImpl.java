/*
 * Folder node of the file-system persistence model that adds only a closed and an open icon to the
 * inherited container behaviour. Both icons live in a nested holder class, so they are loaded
 * once, when getIcon or getOpenIcon first touches that class, and are then shared by every folder.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.FolderContainer;

import java.io.File;

import javax.swing.Icon;

public class FolderContainerImpl extends AbstractFileSystemPersistenceContainer implements FolderContainer {
    // icons are loaded on first use
    private static final class LazyInitialized {
        private static final Icon CLOSED_ICON = IconLoader.loadIcon("navigator/folder_closed_flat_16_n_p.png");
        private static final Icon OPEN_ICON = IconLoader.loadIcon("navigator/folder_open_flat_16_n_p.png");
    }

    public FolderContainerImpl(AbstractFileSystemPersistenceContainer container, File file) {
        super(container, file);
    }

    @Override
    public Icon getIcon() {
        return LazyInitialized.CLOSED_ICON;
    }

    @Override
    public Icon getOpenIcon() {
        return LazyInitialized.OPEN_ICON;
    }
}
