/*
 * Presents a persistence transaction's id changes to a copy-or-move add-on as a mapping from old
 * ids to new ids, together with that add-on's activity and application context. The full mapping
 * is built from the transaction's changed-id pairs on first use and then cached. As a result,
 * getAllOldIds, getAllNewIds and getNewId do not see ids changed after that first call, while
 * getOldIdsOfType queries the transaction again on every call.
 */
package com.zalvevio.persistence.operation;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.persistence.operation.PersistenceCopyOrMoveOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistenceCopyOrMoveOperationImpl implements PersistenceCopyOrMoveOperation {

    private final PersistenceTransactionImpl transaction;
    private final ApplicationContext applicationContext;
    private final Activity activity;
    /**
     * Null until getOldToNewIds first runs; after that it holds the cached mapping.
     */
    private Map<String, String> oldToNewIds;

    public PersistenceCopyOrMoveOperationImpl(PersistenceTransactionImpl transaction, ApplicationContext applicationContext, Activity activity) {
        this.transaction = transaction;
        this.applicationContext = applicationContext;
        this.activity = activity;
    }

    @Override
    public Collection<String> getAllOldIds() {
        // This is the live key view of the map, so keys come out in the order of the transaction's
        // pairs.
        return getOldToNewIds().keySet();
    }

    @Override
    public Collection<String> getOldIdsOfType(String objectImplementationClass) {
        // Not cached: each call reads the transaction directly and keeps the left, old element of
        // each pair in order, duplicates included.
        List<Pair<String, String>> changedIds = transaction.getChangedIds(objectImplementationClass);
        Collection<String> result = new ArrayList<String>(changedIds.size());
        for (Iterator<Pair<String, String>> iterator = changedIds.iterator(); iterator.hasNext();) {
            Pair<String, String> each = iterator.next();
            result.add(each.left());
        }
        return result;
    }

    @Override
    public Collection<String> getAllNewIds() {
        // Values may repeat if two old ids map to the same new id.
        return getOldToNewIds().values();
    }

    @Override
    public String getNewId(String oldId) throws IllegalArgumentException {
        String newId = getOldToNewIds().get(oldId);
        // An old id with no entry, or one mapped to null, throws, and the message includes the
        // whole mapping.
        if (newId == null)
            throw new IllegalArgumentException("Had no new id for " + oldId + "; id mapping: " + getOldToNewIds());
        return newId;
    }

    private Map<String, String> getOldToNewIds() {
        if (oldToNewIds == null) {
            Map<String, String> result = new LinkedHashMap<String, String>();
            Collection<Pair<String, String>> changedIds = transaction.getAllChangedIds();
            for (Iterator<Pair<String, String>> iterator = changedIds.iterator(); iterator.hasNext();) {
                Pair<String, String> pair = iterator.next();
                // A later pair with the same old id replaces the new id but keeps the key's first
                // position in iteration order.
                result.put(pair.left(), pair.right());
            }
            oldToNewIds = result;
        }
        return oldToNewIds;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.COPY_OR_MOVE;
    }

}
