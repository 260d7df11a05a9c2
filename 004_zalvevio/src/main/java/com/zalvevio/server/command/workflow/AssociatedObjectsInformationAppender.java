/*
 * Fills four descriptive columns of a metadata table with the paths, types, subtypes and role of
 * the objects associated with each row, then saves the table. addAssociatedObjectsInformation
 * makes sure the columns exist, finds each row's associated objects through ResultMetadataUtils,
 * and rewrites only the rows that have any. Each describe method turns the collection into one
 * string, joining entries with " // " in the collection's iteration order, so the four columns
 * line up entry by entry. Changes are made inside a no-undo block and persisted through the
 * WorkflowPersistenceInvoker.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.clc.base.workflow.metadata.ResultMetadataUtils;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

class AssociatedObjectsInformationAppender {
  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core,
      AssociatedObjectsInformationAppender.class);
  
  private final WorkflowPersistenceInvoker persistenceInvoker;
  private final MetadataBridge metadataBridge = MetadataBridge.instance();

  public AssociatedObjectsInformationAppender(WorkflowPersistenceInvoker workflowPersistenceInvoker) {
    this.persistenceInvoker = workflowPersistenceInvoker;

  }

  /**
   * For each row in tableObject, try to associate metadata rows with a result object.
   * @throws PersistenceException 
   */
  public void addAssociatedObjectsInformation(MetadataTableObject tableObject,
      PersistenceContainer serverContainer)
      throws PersistenceException {
    // The column additions and row updates below all happen inside this block, which is closed
    // before the save.
    tableObject.startNoUndoBlock();
    
    // add columns for information about data associated with metadata from the row
    MetadataColumn<?> pathColumn = findOrAddColumn(tableObject, "Relative path");
    MetadataColumn<?> typeColumn = findOrAddColumn(tableObject, "Object type");
    MetadataColumn<?> subTypeColumn = findOrAddColumn(tableObject, "Object subtype");
    MetadataColumn<?> associationColumn = findOrAddColumn(tableObject, "Association Role");
    
    MetadataTableReference metadataRef = metadataBridge.tableReferenceFrom(tableObject);
    MetadataTableModel ptm = metadataBridge.asTableModel(tableObject);

    // find associated object, if any, for each row, and store a result string in the new columns
    int numRows = ptm.getRowCount();
    // Shared across all rows and passed, together with the invoker, to the association lookup.
    PersistenceModel persistenceModel = tableObject.getPersistenceModel();
    
    for (int i = 0; i < numRows; i++){
      // get associated objects
      Collection<ClcObject> associatedObjects = ResultMetadataUtils.getAssociatedObjectsInRow(
          tableObject, metadataRef, ptm, i, persistenceModel, persistenceInvoker);
      // A row without associated objects is logged and left as it is; its four new cells are not
      // written.
      if (associatedObjects.isEmpty()) {
          logger.info("Failed to find associated objects for row " + i);
          continue;
      }
      
      // i is the row's position in the table model, while row and updateRow address the row by the
      // id from toRowId.
      long rowId = ptm.toRowId(i);
      // The builder starts from the row returned by metadataBridge.row, and only the four new
      // cells are put before updateRow stores it.
      MetadataRow.Builder rowBuilder = metadataBridge
              .row(tableObject, rowId).rebuild();
      
      String assocpaths = describePaths(associatedObjects, serverContainer);
      rowBuilder.put(pathColumn, assocpaths);
      rowBuilder.put(typeColumn, describeTypes(associatedObjects));
      rowBuilder.put(subTypeColumn, describeSubTypes(associatedObjects));
      rowBuilder.put(associationColumn, describeResults(associatedObjects));
      
      MetadataRow newRow = rowBuilder.done();
      metadataBridge.updateRow(tableObject, rowId, newRow);
    }
    
    tableObject.endNoUndoBlock();
    // Saves once for the whole table, through the persistence invoker, after the no-undo block is
    // closed.
    persistenceInvoker.withPersistenceDo(() -> tableObject.save());
  }
  
  /**
   * Returns the first column whose name matches exactly, case included. Otherwise it adds one at
   * index columns.size(), after the existing columns, and throws unless exactly one column came
   * back.
   */
  private MetadataColumn<?> findOrAddColumn(MetadataTableObject object, String columnName) {
      List<MetadataColumn<?>> columns = metadataBridge.columnsOf(object);
      for (MetadataColumn<?> column : columns) {
          if (columnName.equals(column.name())) {
              return column;
          }
      }
      
      List<MetadataColumn<String>> addedColumns = metadataBridge.addUniquelyNamedColumns(
              object, columns.size(), Collections.singletonList(columnName));
      
      if (addedColumns.size() != 1) {
          throw new IllegalStateException("Expected exactly one added column");
      }
      
      return addedColumns.iterator().next();
  }

  
  /**
   * Find relative paths of all associated objects in this row, relative to the given container.
   * 
   * @param serverContainer
   *          The table container to which rows and results are relative
   **/
  private String describePaths(Collection<ClcObject> associatedObjects,
      PersistenceContainer serverContainer) {
    // Walks from the object up through its parents, collecting names until it reaches
    // serverContainer (excluded) or runs out of parents, then reverses the list. Example: object
    // reads in folder B inside serverContainer A gives [reads, B], reversed to B/reads; two
    // objects give B/reads // C/x.
    Collection<String> resultDescriptions = new ArrayList<>(associatedObjects.size());
    
    for (ClcObject associatedObject : associatedObjects) {
      List<String> paths = new ArrayList<>();
      paths.add(associatedObject.getName()); 
      PersistenceContainer aoContainer = associatedObject.getParent();
      while (aoContainer != null && !aoContainer.equals(serverContainer)) {
          paths.add(aoContainer.getName());
          aoContainer = aoContainer.getParent();
      }
      Collections.reverse(paths);
      // A null container means serverContainer was not an ancestor, so the path runs up to the top
      // and is only logged, not rejected.
      if (aoContainer == null) {
          logger.info("Did not find " + serverContainer.getName() 
            + " when traversing ancestors of " + associatedObject.getName() 
            + "; got path " + paths);
      }
      String path = String.join("/", paths);
      resultDescriptions.add(path);
    }
    
    return joinDescriptions(resultDescriptions);
  }



  /**
   * Find types of the results associated with the row.
   **/
  private String describeTypes(Collection<ClcObject> associatedObjects) {
    Collection<String> resultTypes = new ArrayList<>(associatedObjects.size());
    for (ClcObject associatedObject : associatedObjects) {
      String aoTypeName = associatedObject.getType().getName();
      resultTypes.add(aoTypeName);
    }
      
    return joinDescriptions(resultTypes);
  }

  /**
   * Find subtypes for the results associated with the metadata row.
   */
  private String describeSubTypes(Collection<ClcObject> associatedObjects) {
    
    Collection<String> resultSubTypes = new ArrayList<>(associatedObjects.size());
    for (ClcObject associatedObject : associatedObjects) {
        // A missing subtype is written as "-", so every object still has an entry at its position.
        String aoSubType = associatedObject.getObjectHolder().getSubType();

        String subTypeName = aoSubType != null ? aoSubType : "-";
        resultSubTypes.add(subTypeName);
    }
      
    return joinDescriptions(resultSubTypes);
  }

  /**
   * Describe the association role of the objects associated with this metadata row;
   * returns the same "Result data" string for each associated object.
   */
  private String describeResults(Collection<ClcObject> associatedObjects) {
    // Example: two associated objects give Result data // Result data.
    Collection<String> resultDescriptions = new ArrayList<>(associatedObjects.size());
    for (int i = 0; i < associatedObjects.size(); i++) {
        resultDescriptions.add("Result data"); 
    }
    
    return joinDescriptions(resultDescriptions);
  }
  
  /**
   * Callers only reach here with at least one object, since empty rows are skipped earlier.
   */
  private static String joinDescriptions(Collection<String> resultDescriptions) {
      return String.join(" // ", resultDescriptions);
  }
}
