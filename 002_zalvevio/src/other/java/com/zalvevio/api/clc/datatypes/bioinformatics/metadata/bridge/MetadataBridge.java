package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Bridge to the Metadata tool components.
 *
 * <p>This bridge provides access to some functionality from the optional Metadata tool.
 *
 *<p>The singleton instance can be retrieved using the static method {@link MetadataBridge#instance()}.
 *
 * @see MetadataTableModel
 * @see MetadataTableObject
 */
public abstract class MetadataBridge
{
  /**
   * The implementation is loaded by name rather than referenced, so this class has no compile-time
   * dependency on it.
   */
  private static final String PROVIDER_IMPL = "com.zalvevio.datatypes.bioinformatics.metadata.bridge.MetadataBridgeImpl";

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, MetadataBridge.class);

  /**
   * Created once, during class initialisation. If loading fails this stays null for the life of
   * the class and is never retried.
   */
  private static final MetadataBridge SINGLETON_SCOPE = createSingleton();

  /**
   * A per-thread override that instance() consults before the singleton. It is empty until
   * setPerThreadInstance is called on that thread.
   */
  private static final ThreadLocal<MetadataBridge> THREAD_SCOPE = new ThreadLocal<>();

  /**
   * The implementation class needs an accessible no-argument constructor. An exception thrown by
   * that constructor is not caught here and fails class initialisation.
   */
  private static MetadataBridge createSingleton()
  {
    try
    {
      return (MetadataBridge)Class.forName(PROVIDER_IMPL).newInstance();
    }
    catch(InstantiationException | IllegalAccessException | ClassNotFoundException ex)
    {
      // The error is logged and swallowed, so callers see a null instance() rather than an
      // exception.
      LOGGER.error("Error instantiating '" + PROVIDER_IMPL +"'", ex);
    }
    return null;
  }

  /**
   * Returns the instance set for the current thread, or else the singleton instance.
   *
   * @return The MetadataBridge instance that gives access to the registered Metadata bridge provider.
   * <p/>
   * Returns <code>null</code> if no Metadata bridge provider is registered.
   *
   */
  public static MetadataBridge instance()
  {
    // A thread-scoped instance takes precedence. With neither a thread-scoped instance nor a
    // singleton, the result is null, so callers must check for it.
    return (MetadataBridge)Null.cond(THREAD_SCOPE.get(), SINGLETON_SCOPE);
  }

  /**
   * Creates a new Metadata table that can store table data created from scratch.
   *
   * @param suggestedTitle    A title suggested for the new metadata table. This value may be <code>null</code>.
   *
   * @return  A metadata data object that can be used to add data and table information.
   */
  public abstract MetadataTableObject createTableObject(String suggestedTitle);

  /**
   * Instantiates an object reference to the metadata table with the corresponding ID.
   *
   * @param objectId          The (unique) object ID.
   */
  public abstract MetadataTableReference tableReferenceFrom(PersistenceStructure objectId);

  /**
   * Retrieves the unique object ID of the given metadata object reference.
   *
   * @param reference          The metadata object reference.
   *
   * @return The metadata object Id.
   */
  public abstract String objectIdFrom(MetadataTableReference reference);

  /**
   * Retrieves the corresponding Persistence Structure id representation of the metadata table reference.
   *
   * @param tableReference  The MetadataTableReference
   *
   * @return The corresponding persistence structure.
   */
  @SuppressWarnings("JavaDoc")
  public abstract PersistenceStructure persistenceStructureFrom(MetadataTableReference tableReference, ApplicationContext appCtx);

  /**
   * Retrieves the corresponding table object.
   *
   * @param tableReference  The MetadataTableReference.
   *
   * @param appCtx          The ApplicationContext that the table is located in.
   *
   * @return A metadata table object for a given table object reference.
   */
  public abstract MetadataTableObject tableObjectFrom(MetadataTableReference tableReference, ApplicationContext appCtx);

  /**
   * Returns the given table as a MetadataTableModel.
   */
  public abstract MetadataTableModel asTableModel(MetadataTableObject table);

  /**
   * Exposes the columns of the table.
   *
   * @return A list of the <code>MetadataColumn</code>s in the given table.
   *
   * @param mTable The metadata table to base the result on.
   */
  public abstract List<MetadataColumn<?>> columnsOf(MetadataTableObject mTable);

  /**
   * Returns the key column of the given table.
   *
   * @param mTable The table to inspect.
   *
   * @return The <code>MetadataColumn</code> that is the key column of the given table or <code>null</code>.
   */
  public abstract MetadataColumn<?> keyColumnOf(MetadataTableObject mTable);

  /**
   * Returns a lookup-mapping of identifiers to row IDs.
   *
   * @param mTable The table to inspect.
   *
   * @return Lookup-mapping of identifiers to row IDs.
   */
  public abstract Map<Object, Long> keyMapOf(MetadataTableObject mTable);

  /**
   *
   * Adds the given number of columns to this table.
   *
   * @param numberOfColumns   The number of columns to add
   */
  public abstract List<MetadataColumn<String>> addUniquelyNamedColumns(MetadataTableObject mTable, int numberOfColumns, List<String> baseName);

  /**
   * Adds new columns at the end of this table.
   *
   * @param newColumns    The new columns to add.
   */
  public abstract void addColumns(MetadataTableObject mTable, List<? extends MetadataColumn<?>> newColumns);

  /**
   * Adds new columns to this table at the specified position.
   *
   * @param startIndex    The position at which to insert the columns.
   *
   * @param newColumns    The new columns to add.
   */
  public abstract void addColumns(MetadataTableObject mTable, int startIndex, List<? extends MetadataColumn<?>> newColumns);

  /**
   * Adds new rows at the end of this table.
   *
   * @param newRows  The new rows to add.
   */
  public abstract void addRows(MetadataTableObject mTable, List<MetadataRow> newRows);

  /**
   * Merges new rows into this table.
   *
   * @param newRows                  The new rows to add.
   */
  public abstract void mergeRows(MetadataTableObject mTable, List<MetadataRow> newRows);

  /**
   * Updates the values at the specified row.
   *
   * @param replacementRow      The updated row values.
   * @param rowId               Id of the row that gets replaced.
   */
  public abstract void updateRow(MetadataTableObject mTable, long rowId, MetadataRow replacementRow);

  /**
   * Checks whether the column with the given name can be a key column.
   *
   * @param mTable      The table to check columns in.
   *
   * @param name        The column name.
   *
   * @return True if 'name' is the name of a column that can be a key in the given table.
   */
  public abstract boolean isCandidateKeyColumn(MetadataTableObject mTable, String name);

  /**
   * Checks if there are any values in the column with the given name.
   *
   * @param mTable        The table to inspect.
   *
   * @param colName       The column name.
   *
   * @return If <code>true</code> there are values in the wanted column.
   */
  public abstract boolean hasValues(MetadataTableObject mTable, String colName);

  /** Checks if 'column' is possible to convert to 'toColumnType'
   *
   * @param mTable
   *
   * @param column
   *
   * @param toColumnType
   *
   * @param parameters
   */
  public abstract Optional<String> canConvertColumn(MetadataTableObject mTable, MetadataColumn<?> column, MetadataColumnType<?> toColumnType, MetadataColumnType.MetadataConversionParameter parameters);


  /**
   * Applies a column conversion. canConvertColumn takes the same parameter type and can be asked
   * first whether a target type is possible.
   */
  public abstract void updateColumn(MetadataTableObject mTable, MetadataColumn<?> column, MetadataColumnType.MetadataConversionParameter parameters);

  /**
   * Takes row IDs, as used by row and updateRow, not view row indexes. MetadataTableModel.toRowId
   * maps an index to an ID.
   */
  public abstract void removeRows(MetadataTableObject mTable, long[] rowIds);

  public abstract void removeColumn(MetadataTableObject mTable, String colName);


  /**
   * Exposes the column of the table.
   *
   * @return A column in the given table.
   *
   * @param mTable The metadata table to base the result on.
   *
   * @param colName Name of the column to retrieve data for.
   */
  public abstract MetadataColumn<?> column(MetadataTableObject mTable, String colName);

  /**
   * Exposes the row of the table.
   *
   * @return A row in the given table.
   *
   * @param mTable The metadata table to base the result on.
   *
   * @param rowid Id of the row to retrieve data for.
   */
  public abstract MetadataRow row(MetadataTableObject mTable, long rowid);

  /**
   * Creates a <code>MetadataTable</code> where only the given columns are present.
   *
   * @param mTable
   *
   * @param columns      The columns to include in the returned table.
   *
   * @return A sub-table consisting of only the given columns.
   */
  public abstract MetadataTable select(MetadataTableObject mTable, List<? extends MetadataColumn<?>> columns);

  /**
   * associate a metadata table to an object
   *
   * @param obj Object to associate the metadata table with
   * @param assoc metadata association
   */
  public abstract MetadataAssociation associate(ClcObject obj, MetadataAssociation assoc);

  /**
   * remove associations between an object and a metadata table
   *
   * @param obj Object to remove the association from
   * @param table metadata table
   */
  public abstract MetadataAssociation dissociate(ClcObject obj, MetadataTableReference table);

  /**
   * Get all associations for an object
   *
   * @param obj Object to retrieve all associations for
   *
   * @return metadata associations
   */
  public abstract MetadataAssociations associationsFor(ClcObject obj);

  /**
   * Check if an <code>ObjectEvent</code> is an association change.
   *
   * @param event <code>ObjectEvent</code> to be checked for change events
   *
   * @return True if the <code>event</code> is an association change event.
   */
  public abstract boolean isAssociationChangeEvent(ObjectEvent event);

  //Code below here is for internal use.

  /** Set a MetadataBridge instance for the current thread.
  */
  public static void setPerThreadInstance(MetadataBridge instance)
  {
    // A null instance is rejected with NullPointerException. clearPerThreadInstance is the way
    // back to the singleton.
    THREAD_SCOPE.set(Objects.requireNonNull(instance));
  }

  /** Remove any MetadataBridge instance for the current thread.
  */
  public static void clearPerThreadInstance()
  {
    // Call this on the same thread that set the instance. Otherwise a pooled thread keeps serving
    // the override to later work.
    THREAD_SCOPE.remove();
  }
}
