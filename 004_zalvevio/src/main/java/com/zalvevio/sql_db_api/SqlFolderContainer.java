/*
 * A SQL-backed folder container that reports a closed-folder icon through getIcon and an
 * open-folder icon through getOpenIcon.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.FolderContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;

import javax.swing.Icon;

class  SqlFolderContainer extends AbstractSqlPersistenceContainer implements
        FolderContainer {
    /**
     * Holder class: neither icon is loaded until one of the getters first touches it, and the
     * JVM's class initialization then loads both exactly once.
     */
    private static final class LazyInitialized {
        private static final Icon openFolderIcon = IconLoader
                .loadIcon("navigator/folder_open_flat_16_n_p.png");
        private static final Icon closedFolderIcon = IconLoader
                .loadIcon("navigator/folder_closed_flat_16_n_p.png");
    }

    public SqlFolderContainer(PersistenceContainer parent, String id, String name) {
        super(parent, id, name);
    }

    @Override
    public Icon getIcon() {
        return LazyInitialized.closedFolderIcon;
    }

    public Icon getOpenIcon() {
        return LazyInitialized.openFolderIcon;
    }

}
