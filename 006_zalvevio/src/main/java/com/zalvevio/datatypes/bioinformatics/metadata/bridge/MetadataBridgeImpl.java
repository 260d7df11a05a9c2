/*
 * Gives the metadata API its persistence-side behaviour: table operations cast the
 * MetadataTableObject to MetadataTableObjectImpl and delegate to it, while associations are read
 * and written on data objects through MetadataAssociationTools. A table reference is resolved to a
 * stored object by checking the UsageCache first. If that misses, it scans the registered
 * persistence models for the one whose location prefix starts the reference string, then fetches
 * inside an authenticated session. Most resolution failures turn into a null result rather than an
 * exception. External-reference lookups resolve the table first and then ask the implementation
 * for row-level references.
 */
package com.zalvevio.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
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
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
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
  public static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, MetadataBridgeImpl.class);
  
  
  /**
   * Requires a non-null name, checked before any instance is created. The name is set between
   * startNoUndoBlock and endNoUndoBlock, so the new table starts with its name already applied.
   */
  @Override
  public MetadataTableObject createTableObject(String name) {
    Objects.requireNonNull(name);
    MetadataTableObject table = MetadataTableObjectImpl.newInstance();
    table.startNoUndoBlock();
    table.setName(name);
    table.endNoUndoBlock();
    return table;
  }
  
  @Override
  public MetadataTableReference tableReferenceFrom(PersistenceStructure ps) {
    // Uses isAssignableFrom, so any structure whose type is MetadataTableObject or a subtype
    // passes; anything else throws IllegalArgumentException instead of producing a reference.
    if (!MetadataTableObject.class.isAssignableFrom(ps.getType())) {
      throw new IllegalArgumentException("Cannot create table reference to non-table object");
    }
    return MetadataTableReference.fromObjectId(ps.getId());
  }
  
  /**
   * The object id is the reference's string form, the same string that persistenceStructureFrom
   * uses for cache and model lookup.
   */
  @Override
  public String objectIdFrom(MetadataTableReference tableReference) {
    return tableReference.asString();
  }
  
  @Override
  public PersistenceStructure persistenceStructureFrom(MetadataTableReference tableReference, ApplicationContext applicationContext) {
    // The context is required even when the answer comes from the cache, so a null context fails
    // here before any lookup.
    Objects.requireNonNull(applicationContext);
    try {
      final String id = tableReference.asString();
      final UsageCache usageCache = UsageCache.getInstance();
      // A cached object is returned directly, with no model scan and no session, so cache hits
      // never authenticate.
      final ClcObject cached = usageCache.getCached(id);
      if (cached != null) {
        return cached;
      }
      
      PersistenceModel pmFound = null;
      PersistenceModelManager pmm = PersistenceModelManager.getInstance();
      Iterator<PersistenceStructure> iterator = pmm.list();
      while (iterator.hasNext()) {
        PersistenceStructure ps = iterator.next();
        // The first model in the manager's listing whose location prefix begins the id wins. If
        // two models' prefixes both match, the one listed earlier is used.
        if (ps instanceof PersistenceModel && id.startsWith(PersistenceUtil.getLocationPrepend((PersistenceModel) ps))) {
          pmFound = (PersistenceModel) ps;
          break;
        }
      }
      // A reference that no registered model claims resolves to null.
      if (pmFound == null) {
        return null;
      }
      // An authentication failure is logged at info level and yields null. No session was opened,
      // so endSession is not reached on this path.
      try {
        beginSession(pmFound, applicationContext);
      } catch (AuthenticationFailureException e) {
        LOGGER.info("Authentication failure getting metadata table", e);
        return null;
      }
      // The session is ended in finally, so it is closed whether fetch returns or throws. A
      // PersistenceException from fetch then reaches the outer catch and becomes null.
      try {
        return pmFound.fetch(id);
      } finally {
        endSession(pmFound);
      }
    } catch (PersistenceException e) {
      LOGGER.debug("Persistence exception getting metadata table " + tableReference, e);
      return null;
    }
  }
  
  /**
   * Models without an authenticator need no session handling, so this does nothing for them.
   */
  private static void endSession(PersistenceModel pm) {
    Authenticator auth = pm.getAuthenticator();
    if (auth != null) {
      auth.endSession();
    }
  }
  
  /**
   * Authenticates only when the model has an authenticator. The context may then be null only for
   * models that need no login. A null password from the user context is sent as an empty string
   * rather than null.
   */
  private static void beginSession(PersistenceModel pm, ApplicationContext context) throws AuthenticationFailureException {
    Authenticator auth = pm.getAuthenticator();
    if (auth != null) {
      if (context == null) {
        throw new AuthenticationFailureException("Cannot authenticate user with null ApplicationContext");
      }
      char[] password = context.getUserContext().getPassword();
      String pwd = "";
      if (password != null) {
        pwd = new String(password);
      }
      auth.beginSession(context.getUserContext().getUsername(), pwd);
    }
  }
  
  /**
   * Returns null when the reference cannot be resolved or when getObject raises
   * PersistenceExceptionUnchecked. A resolved object that is not a MetadataTableObject still fails
   * at the cast.
   */
  @Override
  public MetadataTableObject tableObjectFrom(MetadataTableReference tableReference, ApplicationContext applicationContext) {
    try {
      PersistenceStructure ps = persistenceStructureFrom(tableReference, applicationContext);
      if (ps == null) {
        return null;
      } else {
        return (MetadataTableObject) ps.getObject();
      }
    } catch (PersistenceExceptionUnchecked e) {
      LOGGER.debug("Could not resolve " + tableReference, e);
      return null;
    }
  }
  
  @Override
  public MetadataTableModel asTableModel(MetadataTableObject o) {
    // Like every table operation below, this works only for MetadataTableObjectImpl instances; any
    // other implementation fails with ClassCastException.
    return ((MetadataTableObjectImpl) o).metadataTableModel();
  }
  
  /**
   * Looks up the association the object already holds for the same table. The stored set is
   * rewritten only when the new association differs, so re-associating an identical value changes
   * nothing.
   */
  @Override
  public MetadataAssociation associate(ClcObject dataObject, MetadataAssociation association) {
    MetadataAssociations original = MetadataAssociationTools.getAssociations(dataObject);
    MetadataAssociation toReplace = original.findFor(association.tableReference());
    if (!association.equals(toReplace)) {
      MetadataAssociationTools.setAssociations(dataObject, MetadataAssociations.joined(association, original));
    }
    // Returns the previous association for that table, whether or not a write happened, so callers
    // can see what was replaced.
    return toReplace;
  }
  
  @Override
  public MetadataAssociation dissociate(ClcObject dataObject, MetadataTableReference tableReference) {
    // Writes only when an association for the table exists; otherwise the object is left untouched
    // and the null lookup result is returned.
    MetadataAssociations original = MetadataAssociationTools.getAssociations(dataObject);
    MetadataAssociation toRemove = original.findFor(tableReference);
    if (toRemove != null) {
      MetadataAssociationTools.setAssociations(dataObject, MetadataAssociations.unjoined(toRemove, original));
    }
    return toRemove;
  }
  
  @Override
  public boolean isAssociationChangeEvent(ObjectEvent event) {
    return MetadataAssociationTools.isAssociationChangeEvent(event);
  }
  
  @Override
  public MetadataAssociations associationsFor(ClcObject dataObject) {
    return MetadataAssociationTools.getAssociations(dataObject);
  }
  
  // ---------------- DATA ------------------ //
  @Override
  public <T> List<MetadataColumn<T>> addUniquelyNamedColumns(MetadataTableObject o, int insertionPoint, List<String> suggestedNames,
                                                             MetadataColumnType<T> columnType) {
    return ((MetadataTableObjectImpl) o).addUniquelyNamedColumns(insertionPoint, suggestedNames, columnType);
  }
  
  @Override
  public List<MetadataColumn<String>> addUniquelyNamedColumns(MetadataTableObject o, int insertionPoint, List<String> suggestedNames) {
    // Columns created through this overload get MetadataColumnType.getDefault(), which is typed as
    // a String column type.
    return addUniquelyNamedColumns(o, insertionPoint, suggestedNames, MetadataColumnType.getDefault());
  }
  
  @Override
  public void addColumns(MetadataTableObject o, List<? extends MetadataColumn<?>> columns) {
    ((MetadataTableObjectImpl) o).addColumns(columns);
  }
  
  @Override
  public void addColumns(MetadataTableObject o, int index, List<? extends MetadataColumn<?>> columns) {
    ((MetadataTableObjectImpl) o).addColumns(index, columns);
  }
  
  @Override
  public void addRows(MetadataTableObject o, List<MetadataRow> rows) {
    ((MetadataTableObjectImpl) o).addRows(rows);
  }
  
  @Override
  public void mergeRows(MetadataTableObject o, List<MetadataRow> rows) {
    ((MetadataTableObjectImpl) o).mergeRows(rows);
  }
  
  @Override
  public void updateRow(MetadataTableObject o, long rowId, MetadataRow row) {
    ((MetadataTableObjectImpl) o).updateRow(rowId, row);
  }
  
  @Override
  public Optional<String> canConvertColumn(MetadataTableObject table, MetadataColumn<?> column, MetadataColumnType<?> candidateType,
                                           MetadataColumnType.MetadataConversionParameter conversionParameter) {
    return ((MetadataTableObjectImpl) table).canConvertColumn(column, candidateType, conversionParameter);
  }
  
  @Override
  public void updateColumn(MetadataTableObject o, MetadataColumn<?> updatedColumn,
                           MetadataColumnType.MetadataConversionParameter conversionParameter) {
    ((MetadataTableObjectImpl) o).updateColumn(updatedColumn, conversionParameter);
  }
  
  @Override
  public boolean isCandidateKeyColumn(MetadataTableObject o, String columnId) {
    return ((MetadataTableObjectImpl) o).isCandidateKeyColumn(columnId);
  }
  
  @Override
  public boolean hasValues(MetadataTableObject o, String columnId) {
    return ((MetadataTableObjectImpl) o).hasValues(columnId);
  }
  
  @Override
  public void removeRows(MetadataTableObject o, long[] rowIds) {
    ((MetadataTableObjectImpl) o).removeRows(rowIds);
  }
  
  @Override
  public void removeColumn(MetadataTableObject o, String columnId) {
    ((MetadataTableObjectImpl) o).removeColumn(columnId);
  }
  
  @Override
  public List<MetadataColumn<?>> columnsOf(MetadataTableObject o) {
    return ((MetadataTableObjectImpl) o).columns();
  }
  
  @Override
  public MetadataColumn<?> keyColumnOf(MetadataTableObject o) {
    return ((MetadataTableObjectImpl) o).keyColumn();
  }
  
  @Override
  public Map<Object, Long> keyMapOf(MetadataTableObject o) {
    return ((MetadataTableObjectImpl) o).keyMap();
  }
  
  @Override
  public MetadataColumn<?> column(MetadataTableObject o, String columnId) {
    return ((MetadataTableObjectImpl) o).column(columnId);
  }
  
  @Override
  public MetadataRow row(MetadataTableObject o, long rowId) {
    return ((MetadataTableObjectImpl) o).row(rowId);
  }
  
  @Override
  public MetadataTable select(MetadataTableObject o, List<? extends MetadataColumn<?>> columns) {
    return ((MetadataTableObjectImpl) o).select(columns);
  }
  
  @Override
  public boolean hasExternalReferences(MetadataTableObject o) {
    return ((MetadataTableObjectImpl) o).hasExternalReferences();
  }
  
  /**
   * All row references must name the same table; a second distinct table reference raises
   * IllegalStateException partway through the loop.
   */
  @Override
  public List<MetadataRowExternalReference> getExternalReferences(Set<MetadataRowReference> rowReferences, ApplicationContext context) {
    MetadataTableReference tableReference = null;
    long[] ids = new long[rowReferences.size()];
    int index = 0;
    for (MetadataRowReference rowRef : rowReferences) {
      if (tableReference == null) {
        tableReference = rowRef.tableReference();
      } else if (!tableReference.equals(rowRef.tableReference())) {
        throw new IllegalStateException("Rows must be from same table");
      }
      // Row ids are collected in set-iteration order into an array sized to the set.
      ids[index++] = rowRef.rowId();
    }
    // The table is resolved once with the context, using the reference taken from the first row.
    MetadataTableObject table = tableObjectFrom(tableReference, context);
    // Sorting puts the ids in ascending order before delegating, so references for rows 7, 2 and 5
    // are requested as [2, 5, 7] whatever order the set yields.
    Arrays.sort(ids);
    return ((MetadataTableObjectImpl) table).getExternalReferences(ids);
  }
  
  @Override
  public Map<MetadataRowReference, List<MetadataRowExternalReference>> getAllExternalReferences(MetadataTableReference tableReference,
                                                                                                ApplicationContext context) {
    MetadataTableObject table = tableObjectFrom(tableReference, context);
    // Groups every external reference of the table by the row it belongs to. LinkedHashMap keeps
    // rows in order of first appearance: references for rows 3, 1, 3 give keys row 3 then row 1,
    // with row 3's list holding both of its entries in order.
    Map<MetadataRowReference, List<MetadataRowExternalReference>> refsPerRow =
        ((MetadataTableObjectImpl) table).getAllExternalReferences().stream()
                                         .collect(
                                             Collectors.groupingBy(
                                                 externalRowRef -> getRowReference(tableReference, externalRowRef),
                                                 LinkedHashMap::new, Collectors.toList()));
    return refsPerRow;
  }
  
  /**
   * Builds a row reference from the table reference passed in plus the external reference's row
   * id, so all keys share that one table.
   */
  private MetadataRowReference getRowReference(MetadataTableReference tableReference, MetadataRowExternalReference externalRowRef) {
    return MetadataRowReference.newInstance(tableReference, externalRowRef.getRowId());
  }
  
  /**
   * Exposes the table implementation's replacer as a single-element list.
   */
  public static Iterable<Replacer<?>> replacers() {
    return CreateList.of(MetadataTableObjectImpl.REPLACER);
  }
}
