package com.zalvevio.api.clc.persistence.operation;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;
import java.util.Collections;

/**
 * Describes one copy, move or import run for the add-ons in PersistenceOperationAddOnRegistry. Its
 * central job is mapping each old ID to the ID or IDs it now has. The old IDs handed to an add-on
 * may be pseudo-IDs for this operation. getAllOldIds() gives the actual ones.
 */
public interface PersistenceCopyOrMoveOperation {

    /**
     * Get all IDs of events for add-on to inspect.
     *
     * @return All old IDs. Never null or empty.
     */
    Collection<String> getAllOldIds();

    /**
     * Get all old IDs with a given type.
     * <p>
     * Note that only already persisted (so no newly created) objects can be accessed this way.
     *
     * @param objectType Object type for which to return Ids.
     * @return List of all IDs of the {@code objectType} being copied/moved.  Never null or empty.
     */
    Collection<String> getOldIdsOfType(String objectType);

    /**
     * Get all new IDs of this copy/move operation, that is, all objects that now are at
     * a new location/ID. Will return the large list over all objects.
     *
     * @return All new IDs. Never null or empty.
     */
    Collection<String> getAllNewIds();

    /**
     * Get the new ID of a persistence object that now is at new ID.
     *
     * @param oldId     Old ID for which to find corresponding id.
     * @return New ID corresponding to {@code oldId}. Never null or empty.
     * @throws IllegalArgumentException If {@code oldId} was not copied to any place.
     */
    String getNewId(final String oldId) throws IllegalArgumentException;

    /**
     * Get the new IDs of objects copied from given old ID. Throws an {@code IllegalArgumentException} if
     * {@code oldId} is not copied. The behavior of this method follows that of {@link #getNewId(String)}.
     *
     * @param oldId     Old ID for which to find corresponding new IDs.
     * @return New IDs corresponding to {@code oldId}. Never null, and never empty.
     * @throws IllegalArgumentException If {@code oldId} was not copied to any place.
     */
    default Collection<String> getNewIds(final String oldId) throws IllegalArgumentException {
        // Wraps getNewId in a one-element set, so an unknown oldId throws IllegalArgumentException
        // exactly as getNewId does. An implementation where one old ID yields several copies must
        // override this, or only one new ID is reported.
        return Collections.singleton(getNewId(oldId));
    }

    /**
     * Get type of operation. Normal copy/move or just import to new media for writing.
     *
     * @return Type of operation. Never null.
     */
    OperationType getOperationType();

    /**
     * Get shared context of application.
     *
     * @return Application context. Never null.
     */
    ApplicationContext getApplicationContext();

    /**
     * Get activity for the copy/move operation. Used for progress monitoring and cancel checking.
     *
     * @return Activity object. Never null.
     */
    Activity getActivity();


    /**
     * Enumeration for type of operation.
     */
    public enum OperationType{
        /**
         * Copy or move operation.
         */
        COPY_OR_MOVE,
        /**
         * Import operation. The objects are just imported to the media security context, nothing is being copied.
         */
        IMPORT
    }
}
