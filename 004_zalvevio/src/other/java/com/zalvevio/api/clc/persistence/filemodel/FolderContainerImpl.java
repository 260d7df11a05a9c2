/*
 * A plain folder container that adds nothing to the file-system container behaviour it extends
 * except its closed and open icons.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.FolderContainer;

import java.io.File;

import javax.swing.Icon;

/**
 * Implementation of a {@link com.zalvevio.api.base.persistence.model.FolderContainer}.
 */
public class FolderContainerImpl extends AbstractFileSystemPersistenceContainer implements FolderContainer
{
    /**
     * Holding the icons in a nested class defers loading them until getIcon or getOpenIcon first
     * runs.
     */
    private static final class LazyInitialized
    {
        private static final Icon CLOSED_ICON = IconLoader.loadIcon("navigator/folder_closed_flat_16_n_p.png");
        private static final Icon OPEN_ICON = IconLoader.loadIcon("navigator/folder_open_flat_16_n_p.png");
    }

    /**
     * Creates a new instance of FolderContainer
     */
    public FolderContainerImpl(AbstractFileSystemPersistenceContainer parent, java.io.File file)
    {
        super(parent, file);
    }

    @Override
    public Icon getIcon()
    {
        return LazyInitialized.CLOSED_ICON;
    }

    public Icon getOpenIcon()
    {
        return LazyInitialized.OPEN_ICON;
    }
}
