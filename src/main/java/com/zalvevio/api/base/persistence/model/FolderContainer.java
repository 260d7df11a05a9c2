package com.zalvevio.api.base.persistence.model;

/**
 * A container that is a folder, as opposed to a persistence model or a recycle bin.
 */
public interface FolderContainer extends PersistenceContainer {

}
