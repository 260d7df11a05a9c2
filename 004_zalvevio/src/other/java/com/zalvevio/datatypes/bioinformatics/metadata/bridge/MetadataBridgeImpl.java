/*
 * Links metadata tables to stored objects. A table reference is resolved by finding the
 * persistence model whose location prefix starts the reference id, then fetching inside an
 * authenticated session that is always closed afterwards. Most table, column and row operations
 * are forwarded to MetadataTableObjectImpl by casting, so every table object passed in must be
 * that class. Object-to-row associations are read and written through MetadataAssociationHelper.
 * After a transaction, updateMetadata finds objects whose associations name a changed table id and
 * repoints them to the table's new id.
 */
package com.zalvevio.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.AbstractPersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowExternalReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneEnabled;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.framework.searching.SearchDefinitions;
import com.zalvevio.api.free.framework.searching.SearchExpressionBuilder;
import com.zalvevio.api.free.framework.searching.SearchFactory;
import com.zalvevio.api.free.framework.searching.SearchValueComparator;
import com.zalvevio.data.Replacer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class MetadataBridgeImpl extends MetadataBridge {

    public static final int UNOBFUSCATED = 0;

    public static final Logger log = ClcLogger.getLogger(ClcLogger.Persistence, MetadataBridgeImpl.class);

    @Override
    public MetadataTableObject createTableObject(String name) {
        // A null name fails here with NullPointerException, before any table object is created.
        Objects.requireNonNull(name);
        MetadataTableObject tableObject = MetadataTableObjectImpl.newInstance();

        // Setting the name between the paired start and end calls keeps it out of undo history, so
        // a new table starts with nothing to undo. Both calls must stay balanced.
        tableObject.startNoUndoBlock();
        {
            tableObject.setName(name);
        }
        tableObject.endNoUndoBlock();

        return tableObject;
    }

    @Override
    public MetadataTableReference tableReferenceFrom(PersistenceStructure structure) {

        // Checks the structure's stored type, so a subtype of MetadataTableObject is accepted. Any
        // other type is rejected before a reference is built.
        if (!MetadataTableObject.class.isAssignableFrom(structure.getType())) {
            throw new IllegalArgumentException("Cannot create table reference to non-table object");
        }

        // The reference wraps the structure id; objectIdFrom and persistenceStructureFrom read it
        // back with asString.
        return MetadataTableReference.fromObjectId(structure.getId());
    }

    @Override
    public String objectIdFrom(MetadataTableReference reference) {
        return reference.asString();
    }

    @Override
    public PersistenceStructure persistenceStructureFrom(MetadataTableReference reference, ApplicationContext context) {
        // The context must be non-null here, even for models that have no authenticator and so
        // would never use it.
        Objects.requireNonNull(context);

        try {
            final String id = reference.asString();

            // A cache hit is returned at once, skipping the model search and authentication.
            Object cached = UsageCache.getInstance().getCached(id);

            if (cached != null) {
                return (PersistenceStructure) cached;
            }

            PersistenceModel owner = null;

            // Only entries that are PersistenceModel instances are tried. The first model whose
            // location prefix starts the id owns it, so when prefixes overlap, the listing order
            // decides the owner.
            Iterator<PersistenceStructure> models = PersistenceModelManager.getInstance().list();
            while (models.hasNext()) {
                PersistenceStructure aStruct = models.next();

                if (!(aStruct instanceof PersistenceModel)) {
                    continue;
                }

                PersistenceModel aModel = (PersistenceModel) aStruct;

                if (id.startsWith(PersistenceUtil.getLocationPrepend(aModel))) {
                    owner = aModel;
                    break;
                }
            }

            // No model claims the id, so the table cannot be located and the caller gets null.
            if (owner == null) {
                return null;
            }

            // An authentication failure is logged at info level and yields null, like a missing
            // table.
            try {
                beginSession(owner, context);
            } catch (AuthenticationFailureException exception) {
                log.info("Authentication failure getting metadata table", exception);
                return null;
            }

            // The finally block closes the session even when fetch throws, so a failed lookup does
            // not leave the session open.
            try {
                return owner.fetch(id);
            } finally {
                closeSession(owner);
            }

        } catch (PersistenceException exception) {
            log.debug("Persistence exception getting metadata table " + reference, exception);
        }

        return null;
    }

    /**
     * Ends the session opened by beginSession. Models without an authenticator have no session to
     * end.
     */
    private static void closeSession(PersistenceModel owner) {
        Authenticator authenticator = owner.getAuthenticator();
        if (authenticator != null) {
            authenticator.endSession();
        }
    }

    /**
     * Starts a session for the current user only when the model has an authenticator. A null
     * context is then reported as an authentication failure.
     */
    private static void beginSession(PersistenceModel owner, ApplicationContext context)
        throws AuthenticationFailureException {
        Authenticator authenticator = owner.getAuthenticator();
        if (authenticator != null) {

            if (context == null) {
                throw new AuthenticationFailureException("Cannot authenticate user with null ApplicationContext");
            }

            // A null password is sent as an empty string rather than null.
            char[] password = context.getUserContext().getPassword();

            String passwordString = "";
            if (password != null) {
                passwordString = new String(password);
            }

            authenticator.beginSession(context.getUserContext().getUsername(), passwordString);
        }
    }

    @Override
    public MetadataTableObject tableObjectFrom(MetadataTableReference reference, ApplicationContext context) {
        try {
            PersistenceStructure structure = persistenceStructureFrom(reference, context);

            if (structure == null) {
                return null;
            }
            return (MetadataTableObject) structure.getObject();

        } catch (PersistenceExceptionUnchecked exception) {

            log.debug("Could not resolve " + reference, exception);
        }

        return null;
    }

    @Override
    public MetadataTableModel asTableModel(MetadataTableObject tableObject) {
        // Returns the impl's getTableModel_2 result; the cast fails for any other
        // MetadataTableObject class.
        return ((MetadataTableObjectImpl) tableObject).getTableModel_2();
    }

    @Override
    public MetadataAssociation associate(ClcObject object, MetadataAssociation association) {
        MetadataAssociations associations = MetadataAssociationHelper.getAssociations(object);
        MetadataAssociation old = associations.findFor(association.tableReference());

        // When no association existed, old is null and equals returns false, so the new one is
        // written. An identical association causes no write, so nothing is stored for a no-op.
        if (!association.equals(old)) {
            MetadataAssociationHelper.setAssociations(object, MetadataAssociations.joined(association, associations));
        }
        return old;
    }

    @Override
    public MetadataAssociation dissociate(ClcObject object, MetadataTableReference tableReference) {
        MetadataAssociations associations = MetadataAssociationHelper.getAssociations(object);
        MetadataAssociation association = associations.findFor(tableReference);

        if (association != null) {
            MetadataAssociationHelper.setAssociations(object, MetadataAssociations.unjoined(association, associations));
        }
        return association;
    }

    @Override
    public boolean isAssociationChangeEvent(ObjectEvent event) {
        return MetadataAssociationHelper.isAssociationChangeEvent(event);
    }

    @Override
    public MetadataAssociations associationsFor(ClcObject object) {
        return MetadataAssociationHelper.getAssociations(object);
    }

    @Override
    public List<MetadataColumn<String>> addUniquelyNamedColumns(
        MetadataTableObject tableObject, int columnType, List<String> names) {

        return ((MetadataTableObjectImpl) tableObject).addUniquelyNamedColumns(columnType, names);
    }

    @Override
    public void addColumns(MetadataTableObject tableObject, List<? extends MetadataColumn<?>> columns) {

        ((MetadataTableObjectImpl) tableObject).addColumns(columns);
    }

    @Override
    public void addColumns(
        MetadataTableObject tableObject, int index, List<? extends MetadataColumn<?>> columns) {

        ((MetadataTableObjectImpl) tableObject).addColumns(index, columns);

    }

    @Override
    public void addRows(
        MetadataTableObject tableObject, List<MetadataRow> rows) {


        ((MetadataTableObjectImpl) tableObject).addRows(rows);
    }

    @Override
    public void mergeRows(
        MetadataTableObject tableObject, List<MetadataRow> rows) {

        ((MetadataTableObjectImpl) tableObject).mergeRows(rows);
    }

    @Override
    public void updateRow(
        MetadataTableObject tableObject, long oldKey, MetadataRow row) {


        ((MetadataTableObjectImpl) tableObject).updateRow(oldKey, row);
    }

    @Override
    public Optional<String> canConvertColumn(
        MetadataTableObject tableObject, MetadataColumn<?> column,
        MetadataColumnType<?> columnType, MetadataColumnType.MetadataConversionParameter parameter) {

        return ((MetadataTableObjectImpl) tableObject).canConvertColumn(column, columnType, parameter);
    }

    @Override
    public void updateColumn(
        MetadataTableObject tableObject, MetadataColumn<?> column,
        MetadataColumnType.MetadataConversionParameter parameter) {

        ((MetadataTableObjectImpl) tableObject).updateColumn(column, parameter);
    }

    @Override
    public boolean isCandidateKeyColumn(
        MetadataTableObject tableObject, String colName) {

        return ((MetadataTableObjectImpl) tableObject).isCandidateKeyColumn(colName);
    }

    @Override
    public boolean hasValues(
        MetadataTableObject tableObject, String colName) {

        return ((MetadataTableObjectImpl) tableObject).hasValues(colName);
    }

    @Override
    public void removeRows(MetadataTableObject tableObject, long[] longs) {

        ((MetadataTableObjectImpl) tableObject).removeRows(longs);
    }

    @Override
    public void removeColumn(MetadataTableObject tableObject, String colName) {

        ((MetadataTableObjectImpl) tableObject).removeColumn(colName);
    }

    @Override
    public List<MetadataColumn<?>> columnsOf(MetadataTableObject tableObject) {

        return ((MetadataTableObjectImpl) tableObject).columns();
    }

    @Override
    public MetadataColumn<?> keyColumnOf(MetadataTableObject tableObject) {

        return ((MetadataTableObjectImpl) tableObject).keyColumn();
    }

    @Override
    public Map<Object, Long> keyMapOf(MetadataTableObject tableObject) {

        return ((MetadataTableObjectImpl) tableObject).keyMap();
    }

    @Override
    public MetadataColumn<?> column(
        MetadataTableObject tableObject, String colName) {

        return ((MetadataTableObjectImpl) tableObject).column(colName);
    }

    @Override
    public MetadataRow row(
        MetadataTableObject tableObject, long rowIndex) {

        return ((MetadataTableObjectImpl) tableObject).row(rowIndex);
    }

    @Override
    public MetadataTable select(
        MetadataTableObject tableObject, List<? extends MetadataColumn<?>> projectedColumns) {

        return ((MetadataTableObjectImpl) tableObject).select(projectedColumns);
    }

    @Override
    public boolean hasExternalReferences(MetadataTableObject tableObject) {

        return ((MetadataTableObjectImpl) tableObject).hasExternalReferences();
    }

    @Override
    public List<MetadataRowExternalReference> getExternalReferences(
        Set<MetadataRowReference> rowReferences, ApplicationContext context) {

        // Stays null until the first row reference sets it. Each later reference is compared
        // against that first table.
        MetadataTableReference tableReference = null;

        long[] rowIds = new long[rowReferences.size()];

        int i = 0;
        for (MetadataRowReference rowReference : rowReferences) {
            // The first reference decides the table. Any later one naming a different table throws
            // IllegalStateException, even if earlier ids were already collected.
            if (tableReference == null) {
                tableReference = rowReference.tableReference();
            } else if (!tableReference.equals(rowReference.tableReference())) {
                throw new IllegalStateException("Rows must be from same table");
            }
            rowIds[i++] = rowReference.rowId();
        }

        MetadataTableObject tableObject = tableObjectFrom(tableReference, context);

        // The ids reach the table in ascending order whatever the set's iteration order, for
        // example {7, 2, 5} becomes [2, 5, 7].
        Arrays.sort(rowIds);

        return ((MetadataTableObjectImpl) tableObject).getExternalReferences(rowIds);
    }

    @Override
    public Map<MetadataRowReference, List<MetadataRowExternalReference>> getAllExternalReferences(
        MetadataTableReference tableReference, ApplicationContext context) {

        MetadataTableObject tableObject = tableObjectFrom(tableReference, context);
        // Keys are combined by MetadataRowReference.equals, and the LinkedHashMap keeps the order
        // in which rows first appear. For entries for rows 3, 1, 3, the keys are row 3 then row 1,
        // and row 3's list holds two entries.
        return ((MetadataTableObjectImpl) tableObject).getAllExternalReferences().stream()
            .collect(Collectors
                    .groupingBy((MetadataRowExternalReference rowExtReference) ->
                        rowReferenceFor(tableReference, rowExtReference),

                        LinkedHashMap::new,
                        Collectors.toList()));
    }

    private MetadataRowReference rowReferenceFor(MetadataTableReference tableReference,
                                                 MetadataRowExternalReference rowExternalReference) {
        return MetadataRowReference.newInstance(tableReference, rowExternalReference.getRowId());
    }

    /**
     * Exposes the table implementation's single replacer as a one-element list.
     */
    public static Iterable<Replacer<?>> replacers() {
        return CreateList.of(MetadataTableObjectImpl.REPLACER);
    }

    @Override
    public void updateMetadata(PersistenceTransactionImpl transaction, Activity activity)
        throws PersistenceException {

        // Each element is a Pair of old and new id for a changed MetadataTableObjectImpl.
        List changedTriplets = transaction.getChangedIds(MetadataTableObjectImpl.class.getName());

        if (changedTriplets.isEmpty()) {
            // There has been no changes to any metadata, so no update to do
            activity.setProgress(1.0);
            return;
        }

        // Old ids (left) and new ids (right) of every object changed in the transaction, not only
        // tables. The search loop below uses them to decide how to treat each hit.
        List changedIds = transaction.getAllChangedIds();
        Set<String> leftIds = (Set<String>) changedIds.stream().map(Pair::left).collect(Collectors.toSet());
        Set<String> rightIds = (Set<String>) changedIds.stream().map(Pair::right).collect(Collectors.toSet());
        // Equality comparator shared by every per-table search below.
        SearchValueComparator equals = SearchFactory.createSearchValueComparator(null, "=");

        // Waits for indexing in every Lucene-enabled structure before the searches below run. A
        // failure while waiting is logged and the update continues.
        Iterator<PersistenceStructure> it2 = PersistenceModelManager.getInstance().list();
        while (it2.hasNext()) {
            PersistenceStructure structure = it2.next();
            if (structure instanceof LuceneEnabled) {
                try {
                    ((LuceneEnabled) structure).waitForIndexThreadsToFinish();
                } catch (PersistenceException exception) {
                    log.info("", exception);
                }
            }
        }

        int count = 0;
        for (Pair changedTripple : (List<Pair>)changedTriplets) {
            String oldId = (String) changedTripple.left();
            String newId = (String) changedTripple.right();

            MetadataTableReference oldTable = MetadataTableReference.fromObjectId(oldId);
            MetadataTableReference newTable = MetadataTableReference.fromObjectId(newId);

            // Builds a query for objects whose metadata row attribute equals the old table id, and
            // turns it into the query string each model searches.
            SearchExpressionBuilder builder
                = SearchExpressionBuilder.createBuilder(SearchDefinitions.clcObjectSearchType, null);

            builder.addSearchDescriptor(SearchFactory.createSearchDescriptor(
                    SearchDefinitions.metadataRowAttribute, equals,
                    SearchFactory.createSearchValue(oldId, null)));
            String expression = AbstractPersistenceContainer.convertToQueryString(builder.getSearchExpression());

            Iterator<PersistenceStructure> it = PersistenceModelManager.getInstance().list();
            while (it.hasNext()) {
                PersistenceStructure structure = it.next();

                if (!(structure instanceof PersistenceModel)) {
                    continue;
                }

                PersistenceModel model = (PersistenceModel) structure;
                // Requests all matches, from offset 0 up to Integer.MAX_VALUE results, in one
                // call.
                Iterator<SearchResult> matches =
                        model.searchForProperties(expression, 0, Integer.MAX_VALUE);

                while (matches.hasNext()) {
                    SearchResult searchResult = matches.next();
                    String id = searchResult.id;

                    try {
                        // A hit that is a new id from this transaction is repointed and also loses
                        // its old-table association. A hit outside both id sets is repointed but
                        // keeps the old association. A hit that appears only among old ids is
                        // skipped.
                        if (rightIds.contains(id)) {
                            refreshAssociation(id, model, oldTable, newTable, true);
                        } else if (!leftIds.contains(id)) {
                            refreshAssociation(id, model, oldTable, newTable, false);
                        }
                    } catch (PersistenceException exception) {
                        throw exception;
                    }

                }
            }

            // Counts finished tables. For example, after 2 of 4 changes the activity shows half
            // done.
            count++;
            activity.setProgress(count, changedTriplets.size());
        }

        // Marks the activity complete once every changed table has been handled.
        activity.setProgress(1.0);
    }

    /**
     * Repoints one object's association from oldTable to newTable, keeping the row id and role.
     * The old association is first removed when unlinkOldTable is true. Ids that no longer exist
     * in the model are ignored.
     */
    private void refreshAssociation(final String id, final PersistenceModel model,
                                    final MetadataTableReference oldTable, final MetadataTableReference newTable,
                                    final boolean unlinkOldTable)
            throws PersistenceException {
        if (model.exists(id)) {
            ClcObject object = model.fetch(id).getObject();

            // Usage is raised before editing and lowered only after save, so the object stays in
            // use while it is changed.
            object.increaseUsage();
            MetadataAssociation oldAssociation = associationsFor(object).findFor(oldTable);
            // The new association copies the old association's row id and role; only the table
            // part of the row reference changes.
            MetadataAssociation newAssociation = MetadataAssociation.newInstance(
                    MetadataRowReference.newInstance(newTable, oldAssociation.rowId()),
                    oldAssociation.role());
            // Dissociating first drops the old-table entry. Associations are keyed by table, and
            // the new table differs, so associate then adds rather than replaces.
            if (unlinkOldTable) {
                dissociate(object, oldTable);
            }
            associate(object, newAssociation);
            // Persists the changed associations before releasing the usage taken above.
            object.save();
            object.decreaseUsage();
        }
    }

}
