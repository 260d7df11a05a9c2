/*
 * Represents a directory in the file-system persistence tree: both constructors pass the parent
 * container, the directory and an optional id to the abstract base class, and the class itself
 * adds only folder icons. The nested holder loads both icons the first time either getter runs,
 * and every instance then returns the same two Icon objects.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.FolderContainer;

import java.io.File;

import javax.swing.Icon;

public class FolderContainerImpl extends AbstractFileSystemPersistenceContainer implements FolderContainer {

    /**
     * Lazy initialization holder for the folder icons.
     */
    private static final class LazyInitialized {

        private static final Icon CLOSED_ICON = IconLoader.loadIcon("navigator/folder_closed_flat_16_n_p.png");

        private static final Icon OPEN_ICON = IconLoader.loadIcon("navigator/folder_open_flat_16_n_p.png");
    }

    public FolderContainerImpl(AbstractFileSystemPersistenceContainer parent, File dir) {
        super(parent, dir);
    }

    public FolderContainerImpl(AbstractFileSystemPersistenceContainer parent, File dir, String id) {
        super(parent, dir, id);
    }

    /**
     * @return the closedIcon
     */
    @Override
    public Icon getIcon() {
        return LazyInitialized.CLOSED_ICON;
    }

    /**
     * @return the openIcon
     */
    @Override
    public Icon getOpenIcon() {
        return LazyInitialized.OPEN_ICON;
    }

}
