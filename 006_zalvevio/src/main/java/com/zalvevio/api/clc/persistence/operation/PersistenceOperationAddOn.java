package com.zalvevio.api.clc.persistence.operation;

/**
 * Add-on to be called when doing a copy/move/import operation to create objects in media. Register add-on using
 * {@link com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnRegistry#register(String, PersistenceOperationAddOn)}
 */
public interface PersistenceOperationAddOn {

    /**
     * Method called when doing a copy/move/import operation to create objects in media. Note that the add-on
     * only handles persistence objects. Copies of file objects (i.e. import) will be done through normal
     * copy/move copyContent mechanism.
     *
     * @param operation Data for the copy/move operation. Note that the old IDs are not necessarily
     *                  the actual Ids of the objects, but pseudo-Ids relevant for the copy/move operation.
     *                  Use {@link com.zalvevio.api.clc.persistence.operation.PersistenceCopyOrMoveOperation#getAllOldIds()} for actual Ids.
     * @throws PersistenceOperationAddOnException
     *          If anything goes wrong when performing copy/move.
     */
    void onCopyOrMove(PersistenceCopyOrMoveOperation operation) throws PersistenceOperationAddOnUserException, PersistenceOperationAddOnException;
}
