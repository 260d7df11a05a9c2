/*
 * Finds the stored objects associated with the rows of a single metadata table and groups them by
 * row id. findObjects builds a search expression for the table and walks every persistence model
 * the restrictor shows. Each hit that still exists and passes the restrictor is filed under the
 * row id taken from its metadata association. A TreeMap holds the groups, so rows come out in
 * ascending row id order. The callback is polled before each persistence structure, so a long scan
 * can be cancelled.
 */
package com.zalvevio.api.clc.gui.metadata;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.persistence.model.SearchResultMetadataAssociation;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.metadata.MetadataAssociationSearchTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjects;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsCallback;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsCancelledException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;

public class MetadataAssociatedObjectsCreator {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, MetadataAssociatedObjectsCreator.class);
    /**
     * An empty current selection is passed to canAddObject, so each object is judged as if it were
     * the first one picked.
     */
    private static final ClcObject[] EMPTY_SELECTION = {};

    /**
     * This is blocking (may take a while).
     */
    public static MetadataAssociatedObjects findObjects(List<ClcObject> folderOrElements, MultiSelectRestrictor restrictor, MetadataAssociatedObjectsCallback callback) throws PersistenceException, MetadataAssociatedObjectsCancelledException {
        // Guards against running this blocking scan on the event dispatch thread.
        Edt.assertOff();
        // Only a list holding exactly one MetadataTableObject is accepted; any other input, an
        // empty list included, falls through to the IllegalArgumentException below.
        if (folderOrElements.size() == 1 && folderOrElements.get(0) instanceof final MetadataTableObject tableObject) {
            ClcObject metadata = tableObject;
            String metadataTableId = metadata.getId();
            final String query = MetadataAssociationSearchTools.createSearchExpressionForTable(metadataTableId);

            final Iterator<PersistenceStructure> pmIt = PersistenceModelManager.getInstance().list();
            // referencedObjects wraps this map, so objects added through it land here and are read
            // back below in ascending row id order.
            SortedMap<Long,List<ClcObject>> innerReferencedObjects = new TreeMap<Long, List<ClcObject>>();
            MapOfLists<Long, ClcObject> referencedObjects = MapOfLists.createWrapping(innerReferencedObjects);

            while (pmIt.hasNext()) {
                // Cancellation is checked once per persistence structure, not once per search hit.
                callback.checkStop();
                final PersistenceStructure ps = pmIt.next();
                // Only persistence models the restrictor shows are searched; other structures are
                // skipped.
                if (ps instanceof PersistenceModel && restrictor.showContainer((PersistenceModel)ps)) {
                    PersistenceModel model = (PersistenceModel)ps;
                    // Asks for every hit: offset 0 and no practical limit.
                    Iterator<SearchResult> it = model.searchForProperties(query, 0, Integer.MAX_VALUE);
                    while (it.hasNext()) {
                        SearchResult res = it.next();

                        final String objectId = res.id;
                        // Hits whose object no longer exists in the model are skipped.
                        if (!model.exists(objectId)) {
                            continue;
                        }
                        try {
                            final ClcObject object = model.fetch(objectId).getObject();
                            if (restrictor.persistenceStructureSelected(object) && restrictor.canAddObject(EMPTY_SELECTION, object)) {
                                // Throws IllegalStateException if no association of this hit
                                // points at the table; the catch below does not handle it, so it
                                // ends the whole search.
                                MetadataRowReference rowRef = getMetadataRowReference(res.metadataAssociations, metadataTableId);
                                // Several objects may share a row id; each is appended to that
                                // row's list.
                                referencedObjects.add(rowRef.rowId(), object);
                            }
                        } catch (PersistenceExceptionUnchecked e) {
                            // fetching an object can throw exceptions for plugins not loaded
                            if (e.getCause() instanceof ClassNotFoundException) {
                                // A missing class is logged at info level and the object is
                                // skipped; any other unchecked persistence failure is logged as an
                                // error, and the scan goes on.
                                LOGGER.info("Skippings element from missing plugin", e);
                            } else {
                                LOGGER.error("", e);
                            }
                        }
                    }
                }
            }

            // One row is built per row id that got at least one object, in ascending row id order;
            // the lists are handed over as they are.
            List<MetadataAssociatedObjectsImpl.RowImpl> rows = new ArrayList<>(innerReferencedObjects.size());
            for (Map.Entry<Long, List<ClcObject>> entry : innerReferencedObjects.entrySet()) {
                rows.add(new MetadataAssociatedObjectsImpl.RowImpl(entry.getKey(), entry.getValue()));
            }
            return new MetadataAssociatedObjectsImpl(tableObject, rows);
        }
        throw new IllegalArgumentException("A single metadata table was expected. Got: " + folderOrElements);
    }

    /**
     * Parses each association string and returns the first row reference whose table reference
     * matches the given table id. Throws IllegalStateException when none matches, including when
     * the list is empty.
     */
    private static MetadataRowReference getMetadataRowReference(List<SearchResultMetadataAssociation> metadataAssociations, String metadataTableId) {
        MetadataTableReference expectedTableRef = MetadataTableReference.fromObjectId(metadataTableId);
        for (SearchResultMetadataAssociation association : metadataAssociations) {
            MetadataRowReference rowRef = MetadataRowReference.fromString(association.rowReference);
            if (rowRef.tableReference().equals(expectedTableRef)) {
                return rowRef;
            }
        }
        throw new IllegalStateException("Did not find expected metadata table reference");
    }

}
